package ru.mivevan.notepad;

import android.content.pm.ApplicationInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import javax.inject.Named;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.config.ConfigurationStrategy.Configuration;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host as a device starts the app: the content providers of the merged manifest (androidx.startup's,
 * which starts WorkManager, and the app's) are installed before App.onCreate, and each test is a new
 * process, so androidx.startup's and WorkManager's instances go with their test. Registered for Robolectric in META-INF/services.
 */
public class HostEnvironment extends AndroidTestEnvironment {
    public HostEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
            ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
        super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        setInstallContentProviders(true);
    }

    /** Android names the app's process after its package when the manifest names none (WorkManager checks it). */
    @Override
    public void setUpApplicationState(String tmpDirName, Configuration config, AndroidManifest appManifest) {
        super.setUpApplicationState(tmpDirName, config, appManifest);
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        if (info.processName == null) info.processName = info.packageName;
    }

    /** The test's process ends: the work it started runs out, and the next test starts its own WorkManager. */
    @Override
    public void resetState() {
        WorkManagerImpl workManager = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
        if (workManager != null) {
            ThreadPoolExecutor work = (ThreadPoolExecutor) workManager.getConfiguration().getExecutor();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) workManager.getConfiguration().getTaskExecutor();
            for (int i = 0; i < 2000 && (work.getActiveCount() + tasks.getActiveCount() + work.getQueue().size() + tasks.getQueue().size() > 0); i++)
                LockSupport.parkNanos(10_000_000); // real time: Robolectric's SystemClock.sleep only moves its clock
            work.shutdown();
            tasks.shutdown();
        }
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        super.resetState();
    }

    public static class Spec extends AndroidSandbox.TestEnvironmentSpec {
        public Spec() {
            super(HostEnvironment.class);
        }
    }
}
