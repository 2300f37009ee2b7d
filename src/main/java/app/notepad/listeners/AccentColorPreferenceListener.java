/*
 * Opens the shared accent color picker from the theme settings screen. It fills the picker with
 * sixteen colors taken from one column of the static palette, and the column depends on whether
 * night mode is on.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import util.FileUtils;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemeSettingsFragment;

/**
 * Listener that shows the accent color picker when the accent color
 * preference is tapped.
 */
public final class AccentColorPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemeSettingsFragment settings;
    
    public AccentColorPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        settings.accentColorPicker.title = settings.getString(R.string.select_accent_color);
        // Night mode reads column 3 of each palette row, otherwise column 1. The same dialog
        // instance is reused, so its title and colors are set again on every tap.
        int index = (ThemeHelper.isNightMode(settings.requireContext())) ? 3 : 1;
        final ColorPickerDialog picker = settings.accentColorPicker;
        final int[] colors = new int[16];
        // Copies rows 0 through 15, so the palette needs at least 16 rows and, for night mode, at
        // least 4 columns per row.
        for (int i = 0; i <= 15; ++i)
            colors[i] = FileUtils.colorPalette[i][index];
        picker.setColors(colors);
        settings.accentColorPicker.show(settings.requireContext());
        // Returning true marks the click as handled.
        return true;
    }
}
