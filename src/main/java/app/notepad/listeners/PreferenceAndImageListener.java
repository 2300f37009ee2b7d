/*
 * Combines two unrelated callbacks that share one fragment field. One handles a change of the
 * night mode preference in ThemeSettingsFragment; the other inserts an image chosen for a
 * NoteFragment. Each handler casts the field to the fragment type it needs.
 */
package app.notepad.listeners;

import android.text.Editable;

import androidx.preference.Preference;

import util.FileUtils;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemeSettingsFragment;

import storage.Note;

/**
 * Two-way listener: handles the night mode preference of ThemeSettingsFragment
 * and an image chosen for insertion into a NoteFragment.
 */
public final class PreferenceAndImageListener implements UiUtils.DialogActionCallback, Preference.OnPreferenceChangeListener {
    public final androidx.fragment.app.Fragment fragment;
    
    public PreferenceAndImageListener(androidx.fragment.app.Fragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ThemeSettingsFragment fragment = (ThemeSettingsFragment) this.fragment;
        // The fragment is updated with the new value before the comparison, so it is refreshed
        // even when the mode does not change.
        fragment.updateNightMode(newValue.toString());
        // The preference value is a string that holds an integer, and parseInt throws if it is not
        // numeric.
        int newMode = Integer.parseInt(newValue.toString());
        // Only a real change saves the mode, reloads display settings, requests a widget update
        // and recreates the activity, so picking the current mode causes no restart.
        if (ThemeHelper.nightMode != newMode) {
            fragment.app.prefs.edit().putString("ThemeNightMode", String.valueOf(newMode)).apply();
            ThemeHelper.setNightMode(newMode);
            fragment.app.loadDisplaySettings();
            WidgetUtils.requestWidgetUpdate(fragment.requireActivity());
            fragment.requireActivity().recreate();
        }
        // Returning true lets the preference keep the new value.
        return true;
    }
    
    @Override
    public void onFileChosen(androidx.appcompat.app.AlertDialog dialog, Note file) {
        NoteFragment fragment = (NoteFragment) this.fragment;
        // The extension is element 1 of getNameParts. A file that is not an image leaves the
        // dialog open and shows a warning instead.
        if (FileUtils.isImageExtension(FileUtils.getNameParts(file)[1])) {
            // Markdown mode is switched on first, then a ![](url) image link is inserted at the
            // caret, with spaces in the path escaped as %20.
            fragment.setMarkdownMode(true);
            String url = "file://" + FileUtils.getRelativePath(file, fragment.app.dbFolder);
            String url2 = url.replaceAll(" ", "%20");
            Editable text = fragment.noteEdit.getText();
            text.insert(fragment.noteEdit.getSelectionStart(), "![](" + url2 + ")");
            dialog.dismiss();
        } else {
            UiUtils.showWarning(fragment.requireContext(), R.string.check_image_warning);
        }
    }
}
