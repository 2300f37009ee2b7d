package app.notepad.listeners;

import android.os.Handler;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class SearchQueryPreferenceListener implements Preference.d {
    public final NotepadPrefsFragment settings;

    public SearchQueryPreferenceListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final void a(Preference preference, Object newValue) {
        // The pending flag is set before the backup place change; the follow-up runs later on this
        // thread's looper.
        settings.app.backupPathPending = Boolean.TRUE;
        settings.onBackupPlaceChanged(newValue.toString());
        new Handler().post(new androidx.activity.d(this, 4));
    }
}
