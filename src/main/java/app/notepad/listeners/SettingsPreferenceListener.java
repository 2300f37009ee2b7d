/*
 * Passes the new value of a preference, as a string, to the theme settings to update the custom
 * color mode.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeSettingsFragment;

public final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final ThemeSettingsFragment settings;

    public SettingsPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        settings.updateCustomColorMode(newValue.toString());
        // Returning true accepts the change, so the preference keeps the new value.
        return true;
    }
}
