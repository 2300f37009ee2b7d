/*
 * Settings screen for the app theme. It inflates the theme preferences, wires each one to a
 * listener, and keeps three ColorPickerDialog instances whose selectedIndex values stand for the
 * saved primary, accent and default folder colors. onCreatePreferences must run before applyTheme,
 * since it creates those pickers and fills colorNames. The update methods refresh preference
 * summaries: given null they read the saved value, and updateCustomColorMode and
 * updateOpenFolderHighlight also push a new non-null value into a static runtime setting.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.notepad.listeners.AccentColorPreferenceListener;
import app.notepad.listeners.ColorPickerPreferenceListener;
import app.notepad.listeners.DefaultPreferenceListener;
import app.notepad.listeners.FolderColorPreferenceListener;
import app.notepad.listeners.PreferenceAndImageListener;
import app.notepad.listeners.SettingsPreferenceListener;
import app.notepad.listeners.ThemeSelectPreferenceListener;
import app.notepad.listeners.WidgetUtils;

import util.FileUtils;

public class ThemeSettingsFragment extends PreferenceFragmentCompat {

	public static final int DEFAULT_FLAG = 0;

	public App app;

	public CheckBoxPreference richThemePref;

	public ListPreference nightModePref;
	public Preference primaryColorPref;
	public Preference accentColorPref;
	/**
	 * The pickers' selectedIndex values are what applyTheme reads, not the stored preferences.
	 */
	public ColorPickerDialog primaryColorPicker;
	public ColorPickerDialog accentColorPicker;

	public Preference defFolderColorPref;
	public ColorPickerDialog defFolderColorPicker;

	public ListPreference customColorModePref;

	public ListPreference openFolderHighlightPref;

	/**
	 * Joins the lowercased names of the primary and accent picks into a key and saves it under
	 * AppThemeKey2. It then switches to the matching theme, refreshes widgets and reloads display
	 * settings.
	 */
	public static void applyTheme(ThemeSettingsFragment settings) {
		// For example, names Light Blue and Red would give the key lightblue_red.
		String themeKey = settings.colorNames[settings.primaryColorPicker.selectedIndex] + "_" +
				settings.colorNames[settings.accentColorPicker.selectedIndex];

		settings.app.prefs.edit()
				.putString("AppThemeKey2", themeKey)
				.apply();

		Activity activity = settings.requireActivity();
		ThemeHelper.ThemeEntry newTheme = ThemeHelper.findEntry(themeKey);

		// A key with no matching theme entry is still saved, but the theme stays as it is and the
		// activity is not recreated.
		if (newTheme != null) {
			ThemeHelper.selectedEntry = newTheme;
			ThemeHelper.themeId = ThemeHelper.selectedEntry.value;

			activity.recreate();
		}

		WidgetUtils.requestWidgetUpdate(settings.requireActivity());

		settings.app.loadDisplaySettings();
	}

	/**
	 * The summary uses the resource display names, indexed by the picker's selectedIndex.
	 */
	public final void updateDefFolderColorSummary() {
		String[] colorNames = getResources().getStringArray(R.array.colorNames);
		defFolderColorPref.setSummary(colorNames[defFolderColorPicker.selectedIndex]);
	}

	/**
	 * A null s reads the saved mode, defaulting to full, and only refreshes the summary. The mode
	 * must be one of the preference's values, because its index is used directly.
	 */
	public final void updateCustomColorMode(String s) {
		String mode;

		if (s == null)
			mode = app.prefs.getString("CustomColorMode", "full");
		else
			mode = s;

		int index = customColorModePref.findIndexOfValue(mode);
		String name = customColorModePref.getEntries()[index].toString();

		customColorModePref.setSummary(name);

		// Only a new value from the change listener updates ThumbnailLoader, and only the value
		// full turns fixed colors on.
		if (s != null)
			ThumbnailLoader.useFixedColors = mode.equals("full");
	}

	public final void updateNightMode(String s) {
		if (s == null)
			s = nightModePref.getValue();

		int index = nightModePref.findIndexOfValue(s);
		// An unknown value falls back to the summary of entry 1.
		if (index < 0)
			index = 1;

		String name = nightModePref.getEntries()[index].toString();

		nightModePref.setSummary(name);
	}

	public final void updateOpenFolderHighlight(String s) {
		String value = s;

		// The stored value is the entry index as a string, defaulting to the current
		// FileListFactory.infoMode; for example, "2" selects the third entry.
		if (value == null)
			value = app.prefs.getString("OpenFolderHighlight", Integer.toString(FileListFactory.infoMode));

		int index = Integer.parseInt(value);
		String name = openFolderHighlightPref.getEntries()[index].toString();

		openFolderHighlightPref.setSummary(name);

		if (s != null)
			FileListFactory.infoMode = index;
	}

	/**
	 * Holds 20 entries, filled in onCreatePreferences; picker indices must stay within 0 to 19.
	 */
	public String[] colorNames = new String[20];

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// app must be set first, because the pickers below read the saved colors from app.prefs.
		app = (App) requireActivity().getApplication();

		// prepare color names
		for (int i = 0; i <= 19; i++)
			colorNames[i] = FileUtils.colorNames[i].toLowerCase().replace(" ", "");

		addPreferencesFromResource(R.xml.pref_theme);

		NotepadPrefsFragment.tintPreferenceIcons(requireContext(), getPreferenceScreen());

		primaryColorPref = findPreference("ThemePrimaryColor");
		primaryColorPref.setOnPreferenceClickListener(new ColorPickerPreferenceListener(this));

		accentColorPref = findPreference("ThemeAccentColor");
		accentColorPref.setOnPreferenceClickListener(new AccentColorPreferenceListener(this));

		nightModePref = findPreference("ThemeNightMode");
		nightModePref.setOnPreferenceChangeListener(new PreferenceAndImageListener(this));
		updateNightMode(null);

		richThemePref = findPreference("RichTheme");
		richThemePref.setOnPreferenceClickListener(new ThemeSelectPreferenceListener(this));
		// The rich theme option is disabled while the night mode value is 1.
		richThemePref.setEnabled(!nightModePref.getValue().equals("1"));

		primaryColorPicker = new ColorPickerDialog();
		// Primary and accent default to index 0 when nothing has been saved.
		primaryColorPicker.selectedIndex = app.prefs.getInt("ThemePrimaryColor", 0);
		primaryColorPicker.selectListener = new PrimaryColorListener(this);

		accentColorPicker = new ColorPickerDialog();
		accentColorPicker.selectedIndex = app.prefs.getInt("ThemeAccentColor", 0);
		accentColorPicker.selectListener = new AccentColorListener(this);

		// This local array holds display names and hides the field colorNames, which holds the
		// lowercased theme-key names.
		String[] colorNames = getResources().getStringArray(R.array.colorNames);
		primaryColorPref.setSummary(colorNames[primaryColorPicker.selectedIndex]);
		accentColorPref.setSummary(colorNames[accentColorPicker.selectedIndex]);

		defFolderColorPref = findPreference("DefFolderColor");
		defFolderColorPref.setOnPreferenceClickListener(new FolderColorPreferenceListener(this));

		defFolderColorPicker = new ColorPickerDialog();
		// The default folder color defaults to index 13 when nothing has been saved.
		defFolderColorPicker.selectedIndex = app.prefs.getInt("DefFolderColor", 13);
		defFolderColorPicker.selectListener = new FolderColorListener(this);
		updateDefFolderColorSummary();

		customColorModePref = findPreference("CustomColorMode");
		customColorModePref.setOnPreferenceChangeListener(new SettingsPreferenceListener(this));
		updateCustomColorMode(null);

		openFolderHighlightPref = findPreference("OpenFolderHighlight");
		openFolderHighlightPref.setOnPreferenceChangeListener(new DefaultPreferenceListener(this));
		updateOpenFolderHighlight(null);
	}

	/**
	 * Saves the folder color, reloads display settings and drops the cached App.folderIcon.
	 */
	public static void saveDefFolderColor(ThemeSettingsFragment settings, int value) {
		settings.app.prefs.edit()
				.putInt("DefFolderColor", value)
				.apply();
		settings.app.loadDisplaySettings();

		App.folderIcon = null;
	}
}
