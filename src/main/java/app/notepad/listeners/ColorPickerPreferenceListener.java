package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemeSettingsFragment;

import helpers.FileUtils;

public final class ColorPickerPreferenceListener implements Preference.e_2 {
    public final ThemeSettingsFragment settings;

    public ColorPickerPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean a(Preference preference) {
        settings.primaryColorPicker.title = settings.H(R.string.select_primary_color);
        // Night mode gets 9 columns of colors, day mode 5.
        int columns = ThemeHelper.isNightMode(settings.v()) ? 9 : 5;
        settings.primaryColorPicker.setColors(FileUtils.getColors(columns));
        settings.primaryColorPicker.showPicker(settings.v());
        // The picker is shown, yet the click is reported as not handled.
        return false;
    }
}
