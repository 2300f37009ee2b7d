/*
 * Reacts to a change of one of two settings chosen by kind: kind 0 enables the dblClickEdit
 * preference only while the new flag is false, any other kind updates the auto-delete-trash list
 * summary.
 */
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
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Preference edit;
        switch (kind) {
            case 0:
                edit = settings.findPreference("dblClickEdit");
                edit.setEnabled(!(Boolean) newValue);
                break;
            default:
                settings.updateListSummary(settings.autoDeleteTrashPref, newValue.toString());
                break;
        }
        // Returning true lets the preference keep the new value.
        return true;
    }
}
