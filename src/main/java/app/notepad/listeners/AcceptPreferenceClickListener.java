package app.notepad.listeners;

import androidx.preference.Preference;

public final class AcceptPreferenceClickListener implements Preference.e_2 {
    public AcceptPreferenceClickListener() {
    }

    @Override
    public final boolean a(Preference preference) {
        return true;
    }
}
