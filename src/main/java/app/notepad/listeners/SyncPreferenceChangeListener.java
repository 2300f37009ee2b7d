/*
 * Preference change listener for the notes and backup sync switches. It stores the state in the
 * matching SyncWorker2 flag, clears that folder's sync state when off, and sets NeedSync while
 * either flag is on. It also marks the account as changed and enables the dependent preferences
 * only while a flag is on.
 */
package app.notepad.listeners;

import android.app.Activity;

import androidx.preference.Preference;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DriveHelper;
import ru.mivevan.notepad.SyncWorker2;

public final class SyncPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final Activity activity;
    public final App app;

    public SyncPreferenceChangeListener(Activity activity, App app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        GoogleSignInAccount account = DriveHelper.signedInAccount;
        // Without a signed-in account the result is off even when switched on, e.g. a null account
        // with newValue true gives false.
        boolean enabled = (account != null) && (boolean) newValue;
        if (preference == SyncWorker2.notesSyncPreference) {
            SyncWorker2.notesSyncEnabled = enabled;
            if (!enabled)
                SyncWorker2.deleteSyncState(activity, app.dbFolder);
        } else if (preference == SyncWorker2.backupSyncPreference) {
            SyncWorker2.backupSyncEnabled = enabled;
            if (!enabled)
                SyncWorker2.deleteSyncState(activity, app.backupFolder);
        }
        if (SyncWorker2.notesSyncEnabled || SyncWorker2.backupSyncEnabled)
            app.prefs.edit().putBoolean("NeedSync", true).apply();
        SyncWorker2.accountChanged = true;
        SyncWorker2.syncModePreference.setEnabled(SyncWorker2.notesSyncEnabled || SyncWorker2.backupSyncEnabled);
        SyncWorker2.disableSwipePreference.setEnabled(SyncWorker2.notesSyncEnabled || SyncWorker2.backupSyncEnabled);
        // Returning true lets the preference keep newValue even when the flag was forced off.
        return true;
    }
}
