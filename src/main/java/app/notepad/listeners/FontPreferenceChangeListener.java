/*
 * Keeps the list typeface preference's summary in step with a change. It shows the new value, or
 * the stored listTypeFace setting (default Sans) when the value string is null. It returns true so
 * the change is kept.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class FontPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final NotepadPrefsFragment fragment;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String typeface;
        String value = newValue.toString();
        if (value == null) {
            typeface = fragment.app.prefs.getString("listTypeFace", "Sans");
        } else {
            typeface = value;
        }
        fragment.listTypeFacePref.setSummary(typeface);
        return true;
    }

    public FontPreferenceChangeListener(NotepadPrefsFragment notepadPrefsFragment) {
        this.fragment = notepadPrefsFragment;
    }
}
