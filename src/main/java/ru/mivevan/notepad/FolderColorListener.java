/*
 * Handles a pick in the default folder color dialog by saving the index through
 * saveDefFolderColor, refreshing the preference summary and closing the dialog.
 */
package ru.mivevan.notepad;

public final class FolderColorListener implements ColorPickerDialog.ColorSelectListener {

	public final ThemeSettingsFragment settings;

	public FolderColorListener(ThemeSettingsFragment settings) {
		this.settings = settings;
	}

	@Override
	public final void onColorSelected(ColorPickerDialog dialog, int color, int index) {
		ThemeSettingsFragment.saveDefFolderColor(settings, index);

		settings.updateDefFolderColorSummary();
		dialog.dismiss();
	}
}
