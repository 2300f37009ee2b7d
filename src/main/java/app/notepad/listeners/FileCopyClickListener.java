package app.notepad.listeners;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.ReceiveFragment;

public final class FileCopyClickListener implements View.OnClickListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText input;

    public FileCopyClickListener(ReceiveFragment fragment, TextInputEditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        // Showing Folder Select Dialog
        // The picker is rooted at dbFolder and starts there. The chosen folder goes to
        // LinkOrFolderListener, which also gets the input field.
        FilePickerDialog dialog = new FilePickerDialog(
                fragment.requireContext(),
                fragment.app.dbFolder,
                fragment.app.dbFolder,
                null,
                null);
        dialog.setDirectoryTitle();
        dialog.setButtonText();
        dialog.listener = new LinkOrFolderListener(fragment, input);
        dialog.show();
    }
}
