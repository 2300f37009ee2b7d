package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class ClearTextPreferenceListener implements Preference.OnPreferenceClickListener {

    public final NotepadPrefsFragment fragment;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Shows the list font size dialog. Returning true reports the click as handled.
        fragment.listFontSizeDialog.show(fragment.getParentFragmentManager(), "");
        return true;
    }

    public ClearTextPreferenceListener(NotepadPrefsFragment notepadPrefsFragment) {
        this.fragment = notepadPrefsFragment;
    }
}
