/*
 * Answers device-feature questions from the PackageManager and caches each answer in a public
 * static Boolean that stays null until the first query. isCnGoogleDevice calls isWatch first, so a
 * call to it also fills watchCache. Cached values are never cleared, so later calls return the
 * first answer even with another Context.
 */
package app.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceFeatures {

    public static Boolean cnGoogleCache;

    /**
     * Returns true if the device is a watch.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context context) {
        PackageManager pm = context.getPackageManager();
        // Only the first call queries the feature; later calls return the cached value.
        if (watchCache == null) {
            watchCache = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        }
        return watchCache;
    }

    /**
     * Checks the "cn.google" system feature; a watch below API 24 always counts as such a device.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isCnGoogleDevice(Context context) {
        if (!isWatch(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (cnGoogleCache == null) {
                cnGoogleCache = context.getPackageManager().hasSystemFeature("cn.google");
            }
            // Returns false when the feature is missing, or when ApiLevel.isRecent() holds and the
            // SDK is below R (API 30); every other path ends in true.
            if (!cnGoogleCache || ApiLevel.isRecent() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return false;
            }
        }
        return true;
    }

    public static Boolean watchCache;

    public static Boolean systemFlagCacheD;
    public static Boolean systemFlagCacheC;

}
