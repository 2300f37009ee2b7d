package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class ClearSearchPreferenceListener implements Preference.e_2 {
    public final NotepadPrefsFragment settings;

    public ClearSearchPreferenceListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean a(Preference preference) {
        NotepadPrefsFragment s = this.settings;
        s.notePreviewSettings.z0(s.u, "");
        return true;
    }
}
