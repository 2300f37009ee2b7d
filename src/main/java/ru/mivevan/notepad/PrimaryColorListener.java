/*
 * Handles a pick in the primary color dialog. It moves the default folder color along when that
 * color matched the old primary color, stores the new index under ThemePrimaryColor and rebuilds
 * the theme.
 */
package ru.mivevan.notepad;

public final class PrimaryColorListener implements ColorPickerDialog.ColorSelectListener {

	public final ThemeSettingsFragment settings;

	public PrimaryColorListener(ThemeSettingsFragment settings) {
		this.settings = settings;
	}

	@Override
	public final void onColorSelected(ColorPickerDialog dialog, int color, int index) {
		// If no primary color is stored, the default is the new index itself. The folder color
		// then follows only when it already equals the pick, so picking 4 with a folder color of 4
		// rewrites 4.
		int oldPrimaryColor = settings.app.prefs.getInt("ThemePrimaryColor", index);

		// the default folder color follows the primary color while both are the same
		if (settings.defFolderColorPicker.selectedIndex == oldPrimaryColor) {
			ThemeSettingsFragment.saveDefFolderColor(settings, index);

			settings.updateDefFolderColorSummary();
		}

		// The new primary color is stored only after the comparison above, because that comparison
		// needs the old value.
		settings.app.prefs.edit()
				.putInt("ThemePrimaryColor", index)
				.apply();
		ThemeSettingsFragment.applyTheme(settings);
		dialog.dismiss();
	}
}
