/*
 * Marks every preference click as handled by returning true, so the Preference's default click
 * handling does not run.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

public final class AcceptPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public AcceptPreferenceClickListener() {
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
