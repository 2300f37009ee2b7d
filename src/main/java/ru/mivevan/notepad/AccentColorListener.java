/*
 * Handles a pick in the accent color dialog. It stores the chosen palette index under
 * ThemeAccentColor, rebuilds the theme through ThemeSettingsFragment.applyTheme, and then closes
 * the dialog.
 */
package ru.mivevan.notepad;

public final class AccentColorListener implements ColorPickerDialog.ColorSelectListener {

	public final ThemeSettingsFragment settings;

	public AccentColorListener(ThemeSettingsFragment settings) {
		this.settings = settings;
	}

	@Override
	public final void onColorSelected(ColorPickerDialog dialog, int color, int index) {
		settings.app.prefs.edit()
				.putInt("ThemeAccentColor", index)
				.apply();
		ThemeSettingsFragment.applyTheme(settings);
		dialog.dismiss();
	}
}
