/*
 * Preference change listener that sets App.searchImmediate from the chosen value and stores it,
 * marks the database path pending, passes the value to onDatabasePlaceChanged and posts
 * updateDatabasePath to run later.
 */
package app.notepad.listeners;

import android.os.Handler;

import androidx.preference.Preference;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.NotepadPrefsFragment;

public final class SearchModePreferenceListener implements Preference.OnPreferenceChangeListener {
    public final NotepadPrefsFragment settings;

    public SearchModePreferenceListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any value other than "contentProvider" turns searchImmediate on.
        App.searchImmediate = !newValue.equals("contentProvider");
        // commit writes synchronously, so the flag is stored before the path update runs.
        settings.app.prefs.edit().putBoolean("search_immediate", App.searchImmediate).commit();
        settings.app.dbPathPending = Boolean.TRUE;
        settings.onDatabasePlaceChanged(newValue.toString());
        new Handler().post(settings::updateDatabasePath);
        return true;
    }
}
