package toolbar;

import androidx.preference.Preference;

import ru.mivevan.notepad.NoteFragment;

/**
 * Change listener of the "useMDToolbar" setting: the editor shows its formatting toolbar for plain
 * text notes too while the flag is on.
 */
public final class ToolbarPreferences {
    public static final Preference.OnPreferenceChangeListener CHANGE_LISTENER = (preference, newValue) -> {
        NoteFragment.richTextEnabled = (Boolean) newValue;
        return true;
    };
}
