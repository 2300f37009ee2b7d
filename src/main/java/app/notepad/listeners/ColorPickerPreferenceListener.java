/*
 * Preference click listener that prepares the theme settings' primaryColorPicker, giving it a
 * title and a palette that depends on night mode, then opens it with the fragment's context.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemeSettingsFragment;

import util.FileUtils;

public final class ColorPickerPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemeSettingsFragment settings;

    public ColorPickerPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        settings.primaryColorPicker.title = settings.getString(R.string.select_primary_color);
        // Night mode passes 9 to FileUtils.getPalette and day mode passes 5.
        int columns = ThemeHelper.isNightMode(settings.requireContext()) ? 9 : 5;
        settings.primaryColorPicker.setColors(FileUtils.getPalette(columns));
        settings.primaryColorPicker.show(settings.requireContext());
        // Returning false leaves the click unhandled, so the Preference's default click handling
        // still runs after the picker opens.
        return false;
    }
}
