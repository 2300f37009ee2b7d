/*
 * Preference click listener that shows the settings fragment's noteFontSizeDialog through its
 * parent fragment manager.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;

public final class ClearSearchPreferenceListener implements Preference.OnPreferenceClickListener {
    public final NotepadPrefsFragment settings;

    public ClearSearchPreferenceListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        NotepadPrefsFragment s = this.settings;
        s.noteFontSizeDialog.show(s.getParentFragmentManager(), "");
        // Returning true marks the click handled, so the Preference's default click handling does
        // not run.
        return true;
    }
}
