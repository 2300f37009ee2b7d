package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class ClearTextPreferenceListener implements Preference.e_2 {

    public final NotepadPrefsFragment fragment;

    @Override
    public final boolean a(Preference preference) {
        // Resets the stored value to an empty string. Returning true reports the click as handled.
        fragment.listPreviewSettings.setValue(fragment.encryptedPassword, "");
        return true;
    }

    public ClearTextPreferenceListener(NotepadPrefsFragment notepadPrefsFragment) {
        this.fragment = notepadPrefsFragment;
    }
}
