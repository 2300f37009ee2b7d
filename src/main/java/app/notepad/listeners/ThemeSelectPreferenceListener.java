package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemeSettingsFragment;

/**
 * Listener that copies the state of the theme preference into ThemeHelper
 * and applies the theme.
 */
public final class ThemeSelectPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemeSettingsFragment settings;
    
    public ThemeSelectPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Copied before applyTheme, so the theme is applied with the current preference state.
        ThemeHelper.highContrast = settings.richThemePref.isChecked();
        ThemeSettingsFragment.applyTheme(settings);
        // Returning true marks the click as handled.
        return true;
    }
}
