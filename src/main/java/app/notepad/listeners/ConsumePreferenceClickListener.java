package app.notepad.listeners;

import androidx.preference.Preference;

public final class ConsumePreferenceClickListener implements Preference.e_2 {
    public ConsumePreferenceClickListener() {
    }

    @Override
    public final boolean a(Preference preference) {
        return true;
    }
}
