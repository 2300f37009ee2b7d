/*
 * Passes a click on the sync preference to SyncWorker2.toggleSignIn with the app and activity
 * given at construction, and returns true to mark it handled.
 */
package app.notepad.listeners;

import android.app.Activity;

import androidx.preference.Preference;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.SyncWorker2;

public final class SyncPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final App app;
    public final Activity activity;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SyncWorker2.toggleSignIn(app, activity);
        return true;
    }

    public SyncPreferenceClickListener(App app, Activity activity) {
        this.app = app;
        this.activity = activity;
    }
}
