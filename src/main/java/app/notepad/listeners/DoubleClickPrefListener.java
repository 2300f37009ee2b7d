package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class DoubleClickPrefListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final NotepadPrefsFragment settings;

    public DoubleClickPrefListener(NotepadPrefsFragment frag, int kind) {
        this.kind = kind;
        this.settings = frag;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        Preference edit;
        // Kind 0 expects a Boolean and passes its negation to the dblClickEdit preference. Other
        // kinds show the value as the auto-delete trash summary.
        switch (kind) {
            case 0:
                edit = settings.findPreference("dblClickEdit");
                edit.setEnabled(!(Boolean) value);
                break;
            default:
                settings.updateListSummary(settings.autoDeleteTrashPref, value.toString());
                break;
        }
        return true;
    }
}
