/*
 * Preference change listener that passes the chosen value as text to SyncWorker2.setSyncMode,
 * marks the account as changed and accepts every change.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.SyncWorker2;

public final class TextPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public TextPreferenceChangeListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SyncWorker2.setSyncMode(newValue.toString());
        SyncWorker2.accountChanged = true;
        return true;
    }
}
