package app.notepad.listeners;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import ru.mivevan.notepad.FolderPickerDialog;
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
        ReceiveFragment fragment = this.fragment;
        // Showing Folder Select Dialog
        TextInputEditText input = this.input;
        // The picker is rooted at dbFolder and starts there. The chosen folder goes to
        // FolderChosenListener, which also gets the input field.
        FolderPickerDialog dialog = new FolderPickerDialog(
                fragment.v(),
                fragment.app.dbFolder,
                fragment.app.dbFolder,
                null,
                null);
        dialog.setDirectoryTitle();
        dialog.setButtonText();
        dialog.listener = new FolderChosenListener(fragment, input);
        dialog.show();
    }
}
