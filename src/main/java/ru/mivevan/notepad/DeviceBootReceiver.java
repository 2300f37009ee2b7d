package ru.mivevan.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so the daily auto backup is armed again once the device has
 * booted. App.scheduleAutoBackup enables this receiver only while the alarm is in use.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            App.scheduleAutoBackup(context, true);
        }
    }
}
