/*
 * Serves two separate callbacks, depending on how it was constructed. Given a NoteFragment and an
 * App, it inserts a Markdown link to the chosen file at the caret. Given a ReceiveFragment and a
 * text field, it saves the chosen folder's relative path as a preference and reloads the field.
 * Each callback casts both fields without checking, so only the one that matches the construction
 * may fire.
 */
package app.notepad.listeners;

import android.text.Editable;

import com.google.android.material.textfield.TextInputEditText;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.ReceiveFragment;

import storage.Note;

/**
 * Two-way listener: inserts a link to a chosen file into a NoteFragment,
 * or stores the folder chosen in a ReceiveFragment.
 */
public final class LinkOrFolderListener implements UiUtils.DialogActionCallback, FilePickerDialog.FolderSelectListener {
    public final androidx.fragment.app.Fragment fragment;
    /**
     * Holds an App for file links or a TextInputEditText for folder selection.
     */
    public final Object target;
    
    public LinkOrFolderListener(androidx.fragment.app.Fragment fragment, Object target) {
        this.fragment = fragment;
        this.target = target;
    }

    @Override
    public void onFileChosen(androidx.appcompat.app.AlertDialog dialog, Note file) {
        NoteFragment f = (NoteFragment) fragment;
        App app = (App) target;
        String name = file.getName();
        // path relative to the notes folder
        String url = "file://" + FileUtils.getRelativePath(file, app.dbFolder);
        url = url.replaceAll(" ", "%20");
            Editable text = f.noteEdit.getText();
            int position = f.noteEdit.getSelectionStart();
        // Inserts [name](url) at the selection start without replacing any selected range.
        text.insert(position, "[" + name + "](" + url + ")");
        dialog.dismiss();
    }

    @Override
    public void onFolderSelected(Note folder) {
        ReceiveFragment f = (ReceiveFragment) fragment;
        TextInputEditText field = (TextInputEditText) target;
            // Save selected folder in shared preferences
        f.app.prefs.edit()
            .putString("SAVE_AS_FLD_FOLDER",
                FileUtils.getRelativePath(folder, f.app.dbFolder))
            .apply();
            // apply() updates the in-memory preferences at once, so the reload already sees the
            // new folder.
            f.loadFolderSetting(field);
    }
}
