/*
 * Passes the new value of a preference, as a string, to the theme settings so they update the
 * open-folder highlight.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeSettingsFragment;

public final class DefaultPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final ThemeSettingsFragment settings;

    public DefaultPreferenceListener(ThemeSettingsFragment themeSettingsFragment) {
        this.settings = themeSettingsFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        settings.updateOpenFolderHighlight(newValue.toString());
        // Returning true accepts the change, so the preference stores the new value.
        return true;
    }
}
