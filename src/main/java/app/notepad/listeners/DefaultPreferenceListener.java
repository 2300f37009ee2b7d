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
        ThemeSettingsFragment themeSettingsFragment = this.settings;
        String str = newValue.toString();
        int i = ThemeSettingsFragment.DEFAULT_FLAG;
        themeSettingsFragment.updateOpenFolderHighlight(str);
        return true;
    }
}
