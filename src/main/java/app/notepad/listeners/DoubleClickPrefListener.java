package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class DoubleClickPrefListener implements Preference.d {
    public final int kind;
    public final NotepadPrefsFragment settings;

    public DoubleClickPrefListener(NotepadPrefsFragment frag, int kind) {
        this.kind = kind;
        this.settings = frag;
    }

    @Override
    public final void a(Preference preference, Object value) {
        Preference edit;
        // Kind 0 expects a Boolean and passes its negation to the dblClickEdit preference. Other
        // kinds show the value as the auto-delete trash summary.
        switch (kind) {
            case 0:
                edit = settings.k("dblClickEdit");
                edit.B(!(Boolean) value);
                break;
            default:
                settings.updateListSummary(settings.autoDeleteTrashPref, value.toString());
                break;
        }
    }
}
