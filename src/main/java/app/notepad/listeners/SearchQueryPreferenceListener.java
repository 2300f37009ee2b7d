/*
 * Preference change listener that marks the backup path as pending, passes the chosen value to
 * onBackupPlaceChanged, and posts updateBackupPath to the current thread's looper so it runs after
 * this callback returns.
 */
package app.notepad.listeners;

import android.os.Handler;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class SearchQueryPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final NotepadPrefsFragment settings;

    public SearchQueryPreferenceListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        settings.app.backupPathPending = Boolean.TRUE;
        settings.onBackupPlaceChanged(newValue.toString());
        new Handler().post(settings::updateBackupPath);
        return true;
    }
}
