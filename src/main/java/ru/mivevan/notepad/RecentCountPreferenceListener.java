/*
 * On click, opens an input dialog prefilled with MainActivity.recentCount. The entered text is
 * saved as "recent_count", parsed into that static field, and shown in the settings summary.
 */
package ru.mivevan.notepad;

import androidx.preference.Preference;

public final class RecentCountPreferenceListener implements Preference.OnPreferenceClickListener {

    public final NotepadPrefsFragment settings;

    public RecentCountPreferenceListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        UiUtils.showInputDialog(
                this.settings.requireContext(),
                R.string.recent_count,
                R.string.recent_count_summary,
                15,
                MainActivity.recentCount,
                new UiUtils.InputCallback() {
                    @Override
                    public final void onResult(String s) {
                        settings.app.prefs.edit().putString("recent_count", s).apply();
                        // Setting the static field directly means code that reads
                        // MainActivity.recentCount gets the new count without rereading
                        // preferences; the text is saved before it is parsed.
                        MainActivity.recentCount = Integer.valueOf(s);
                        settings.updateRecentCountSummary(s);
                    }
                }
        );
        // Returning true marks the click as handled.
        return true;
    }
}
