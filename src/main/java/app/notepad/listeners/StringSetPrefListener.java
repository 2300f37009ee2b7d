/*
 * Updates the auto-URL summary from the newly chosen string set; the value is cast unchecked to
 * Set<String>, and returning true lets the preference keep it.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import java.util.Set;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class StringSetPrefListener implements Preference.OnPreferenceChangeListener {
    public final NotepadPrefsFragment settings;

    public StringSetPrefListener(NotepadPrefsFragment frag) {
        this.settings = frag;
    }

    @Override
    public final boolean onPreferenceChange(
            Preference preference, Object newValue) {
        settings.updateAutoUrlSummary((Set<String>) newValue);
        return true;
    }
}
