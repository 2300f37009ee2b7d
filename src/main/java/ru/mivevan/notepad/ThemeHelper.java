/*
 * Holds process-wide theme state in static fields and applies it to activities and windows. Named
 * themes are registered with addTheme and looked up with findEntry. Night mode is either delegated
 * to the system configuration or taken from the stored AppCompat mode, and isNightMode is the
 * single check that the status bar, recreation test and callers rely on. recreateIfChanged
 * compares the stored theme id, night flag and contrast setting against current values and
 * restarts the activity when any differ.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;

public final class ThemeHelper {

    public static final class ThemeEntry {
        public final String name;
        public final int value;

        public ThemeEntry(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Registry filled by addTheme and searched in insertion order; duplicate names are kept, but
     * findEntry returns only the first.
     */
    public static final ArrayList<ThemeEntry> entries = new ArrayList<>();
    public static ThemeEntry selectedEntry = null;
    /**
     * Theme resource id that applyTheme sets; 0 means no theme is applied.
     */
    public static int themeId;
    public static int baseTheme = 0;
    public static int nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    public static boolean highContrast = false;

    /**
     * True only on API 29 or later with the follow-system mode; on older versions the stored mode
     * alone decides.
     */
    public static boolean isSystemNightDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    public static void addTheme(String name, int themeEnum) {
        entries.add(new ThemeEntry(name, themeEnum));
    }

    /**
     * The boolean parameter nightMode shadows the static int field here, so the comparison is
     * between the caller's flag and the current isNightMode result.
     */
    public static boolean recreateIfChanged(Activity activity, int theme, boolean nightMode, boolean highContrast) {
        if (themeId == theme && nightMode == isNightMode(activity) && ThemeHelper.highContrast == highContrast) {
            return false;
        }
        activity.recreate();
        return true;
    }

    /**
     * Matches names exactly and case-sensitively, returning null when none is registered.
     */
    public static ThemeEntry findEntry(String name) {
        for (ThemeEntry entry : entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    // Falls back to red when the attribute is not a color
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The attribute is resolved with references followed, so an attribute pointing at a colour
        // resource still yields its colour int.
        return (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) ? Color.RED : value.data;
    }

    /**
     * Outside the follow-system case, only MODE_NIGHT_YES counts as night; any other stored mode
     * is treated as day.
     */
    public static boolean isNightMode(Context context) {
        if (isSystemNightDefault()) {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } else {
            return nightMode == AppCompatDelegate.MODE_NIGHT_YES;
        }
    }

    // Stores the mode and pushes it to every live delegate when it is a known one
    public static void setNightMode(int mode) {
        // The field starts as MODE_NIGHT_FOLLOW_SYSTEM, so passing that value first changes
        // nothing and does not call setDefaultNightMode.
        if (mode != nightMode) {
            nightMode = mode;
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    /**
     * In high contrast the window background becomes black at night and white by day; the status
     * bar colour is always set from colorPrimaryVariant.
     */
    public static void applyStatusBar(Activity activity, boolean highContrast) {
        if (highContrast) {
            int color = isNightMode(activity) ? Color.BLACK : Color.WHITE;
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }

        int color = resolveColorAttr(activity, R.attr.colorPrimaryVariant);
        activity.getWindow().setStatusBarColor(color);
    }

    public static void applyNavigationBarStyle(Window window, boolean night) {
        // In night mode, or where the light navigation bar is unsupported, the window's navigation
        // bar is left unchanged.
        if (!night && UiUtils.supportsLightNavigationBar()) {
            // A near-white bar that matches the dark icons requested by the light flag.
            window.setNavigationBarColor(0xFFFAFAFA);

            int flags = window.getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    public static void setTaskLabel(Activity activity, CharSequence label) {
        // A null or empty label skips the task description entirely.
        if (!TextUtils.isEmpty(label)) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            int primary = resolveColorAttr(activity, R.attr.colorPrimary);
            activity.setTaskDescription(new ActivityManager.TaskDescription(label.toString(), icon, primary));
        }
    }

    public static void tintMenuIcons(Context context, Menu menu, Drawable overflow) {
        // Only API 24 and 25 get the manual tint with colorOnPrimary; other versions leave icons
        // untouched.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            int color = resolveColorAttr(context, R.attr.colorOnPrimary);
            if (overflow != null) {
                overflow.setTint(color);
            }
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.setTint(color);
                }
            }
        }
    }

    /**
     * The theme is set only when themeId is nonzero and differs from baseTheme; with both at 0
     * nothing is set. The id is returned either way.
     */
    public static int applyTheme(Context context) {
        int current = themeId;
        if (current != baseTheme && current != 0) {
            context.setTheme(current);
        }
        return themeId;
    }
}
