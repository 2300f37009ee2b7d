/*
 * Receives the note file picked in a ReceiveFragment's chooser and makes it the fragment's stored
 * save target.
 */
package app.notepad.listeners;

import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ReceiveFragment;

import storage.Note;
import util.FileUtils;

public final class FileNameChooserCallback implements UiUtils.DialogActionCallback {

    public final ReceiveFragment fragment;
    public final TextInputEditText input;
    public final Button button;

    public FileNameChooserCallback(ReceiveFragment fragment, TextInputEditText input, Button button) {
        this.fragment = fragment;
        this.input = input;
        this.button = button;
    }

    @Override
    public void onFileChosen(androidx.appcompat.app.AlertDialog dialog, Note file) {
        String fileName = file.getName();

        // Only names ending in .md or .txt are accepted. For any other pick a warning toast
        // appears and the chooser stays open, so another file can be chosen.
        if (!fileName.endsWith(".md") && !fileName.endsWith(".txt")) {
            UiUtils.showToast(
                    fragment.requireActivity(),
                    R.string.check_note_warning
            );
        } else {
            // The path is stored relative to dbFolder. loadNoteSetting then reads it back into the
            // input field and button before the chooser is dismissed.
            fragment.app.prefs.edit().putString(
                    "SAVE_AS_FLD_NOTE",
                    FileUtils.getRelativePath(
                            file,
                            fragment.app.dbFolder)
            ).apply();
            fragment.loadNoteSetting(input, button);
            dialog.dismiss();
        }
    }
}
