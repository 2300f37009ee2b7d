/*
 * Reacts to a change of one of two appearance settings chosen by kind: kind 0 shows the new
 * typeface name as its summary; any other kind updates the locale summary, marks the app for
 * restart, applies the new locale and recreates the activity.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class ThemePrefListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final NotepadPrefsFragment settings;

    public ThemePrefListener(NotepadPrefsFragment frag, int kind) {
        this.kind = kind;
        this.settings = frag;
    }

    @Override
    public final boolean onPreferenceChange(
            Preference preference, Object newValue) {
        switch (kind) {
            case 0:
                String typeFace = newValue.toString();
                if (typeFace == null)
                    typeFace = settings.app.prefs.getString("noteTypeFace", "Sans");
                settings.noteTypeFacePref.setSummary(typeFace);
                break;
            default:
                settings.updateListSummary(settings.localePref, newValue.toString());
                settings.app.needsRestart = true;
                // The locale is applied before recreate, so the recreated activity is built with
                // it.
                settings.app.applyLocale(settings.requireActivity(), newValue.toString());
                settings.requireActivity().recreate();
        }
        return true;
    }
}
