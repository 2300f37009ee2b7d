/*
 * Opens the default folder color picker from the theme settings. Before showing the picker, it
 * loads a palette chosen by whether night mode is on.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import util.FileUtils;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemeSettingsFragment;

/**
 * Listener that shows the default folder color picker dialog when
 * the preference is tapped.
 */
public final class FolderColorPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ThemeSettingsFragment settings;
    
    public FolderColorPreferenceListener(ThemeSettingsFragment settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        settings.defFolderColorPicker.title = settings.getString(R.string.def_folder_color);
        // Palette 9 is used in night mode and palette 5 otherwise; the number is passed straight
        // to FileUtils.getPalette.
        int index;
        if (ThemeHelper.isNightMode(settings.requireContext())) {
            index = 9;
        } else {
            index = 5;
        }
        // The dialog belongs to the settings fragment and is reused, so its title and colors are
        // set again on every tap.
        final ColorPickerDialog picker = settings.defFolderColorPicker;
        picker.setColors(FileUtils.getPalette(index));
        settings.defFolderColorPicker.show(settings.requireContext());
        // Returning true marks the click as handled.
        return true;
    }
}
