/*
 * Handles a click on the backup-rotation preference by opening a numeric input dialog prefilled
 * from the "MaxStoredBackups" preference, then saves the entered text under that key and refreshes
 * the settings summary.
 */
package ru.mivevan.notepad;

import androidx.preference.Preference;

public final class BackupRotationClickListener implements Preference.OnPreferenceClickListener {

    public final NotepadPrefsFragment settings;

    public BackupRotationClickListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The stored string is parsed to get the dialog's starting value, and an unset key falls
        // back to "10", which gives 10.
        UiUtils.showInputDialog(settings.requireContext(), R.string.backup_rotation, R.string.max_stored_backup, 50,
                Integer.valueOf(this.settings.app.prefs.getString("MaxStoredBackups", "10")),
                new UiUtils.InputCallback() {
                    @Override
                    public final void onResult(String s) {
                        settings.app.prefs.edit().putString("MaxStoredBackups", s).apply();
                        settings.updateMaxBackupsSummary(s);
                    }
                });
        // Returning true marks the click as handled.
        return true;
    }
}
