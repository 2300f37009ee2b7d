package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeSettingsFragment;

public final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final ThemeSettingsFragment settings;

    public SettingsPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }

    /**
     * Passes the new value as text to updateCustomColorMode; a null value would throw at toString.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        ThemeSettingsFragment settings = this.settings;
        String str = object.toString();
        int i = ThemeSettingsFragment.DEFAULT_FLAG;
        settings.updateCustomColorMode(str);
        return true;
    }
}
