/*
 * Reacts to a change of one of two settings chosen by kind: kind 0 requests a widget update and
 * stores the new flag in App.hideTitle, any other kind refreshes the date-format list summary.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.NotepadPrefsFragment;

public final class BooleanPrefListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final NotepadPrefsFragment settings;

    public BooleanPrefListener(NotepadPrefsFragment frag, int kind) {
        this.kind = kind;
        this.settings = frag;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0:
                WidgetUtils.requestWidgetUpdate(settings.requireActivity());
                App.hideTitle = (Boolean) newValue;
                break;
            default:
                settings.updateListSummary(settings.dateFormatPref, newValue.toString());
                break;
        }
        // Returning true lets the preference keep the new value.
        return true;
    }
}
