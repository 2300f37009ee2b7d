/*
 * Swallows every preference click by returning true, so the Preference's default click handling
 * never runs.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

public final class ConsumePreferenceClickListener implements Preference.OnPreferenceClickListener {
    public ConsumePreferenceClickListener() {
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
