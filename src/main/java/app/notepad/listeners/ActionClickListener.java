/*
 * Handles one button click in two modes chosen by kind. In mode 0 it asks the user of a
 * FilePickerDialog for a new folder name. In any other mode it writes a shared note into one or
 * more target notes, reports the outcome and closes the activity.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ReceiveFragment;

import storage.Note;

/**
 * kind 0: target is a FilePickerDialog, and a click creates a folder. Any other kind: target is
 * a ReceiveFragment, and a click saves the received note, then finishes the activity.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                //Create Folder
                FilePickerDialog dialog = (FilePickerDialog) target;
                // The name prompt opens only when FileCrypto.checkAccessDenied returns false for
                // the selected folder. The folder itself is created later, in
                // FolderNameConfirmCallback.onResult, which receives this same dialog.
                if (!FileCrypto.checkAccessDenied(dialog.context, dialog.selectedFolder)) {
                    UiUtils.showInputDialog(
                            dialog.context,
                            R.string.new_folder,
                            "",
                            new FolderNameConfirmCallback(dialog)
                    );
                }
                break;
            }
            default: {
                ReceiveFragment fragment = (ReceiveFragment) target;
                int message;
                // The three cases are checked in order. A single target note takes priority over
                // selectedFiles. When both are null, the shared subject and text go through
                // saveToFile, and this method shows no toast.
                if(fragment.singleFile != null) {
                    if(ReceiveFragment.saveNoteToFile(fragment.requireContext(),
                                    fragment.singleFile,
                                    fragment.note,
                                    fragment.insertToStart,
                                    fragment.insertDate,
                                    fragment.dateFormat)) {
                        message = R.string.operation_complete;
                    } else {
                        message = R.string.operation_failed;
                    }
                    UiUtils.showToast(fragment.requireContext(), message);
                } else if(fragment.selectedFiles != null) {
                    // allSaved starts true, and any one failed save turns it false. The loop still
                    // writes every remaining note, and an empty list reports completion.
                    boolean allSaved = true;
                    for(Note file : fragment.selectedFiles) {
                        if(!ReceiveFragment.saveNoteToFile(fragment.requireContext(),
                                file,
                                fragment.note,
                                fragment.insertToStart,
                                fragment.insertDate,
                                fragment.dateFormat)) allSaved = false;
                    }
                    message = allSaved ? R.string.operation_complete : R.string.operation_failed;
                    UiUtils.showToast(fragment.requireContext(), message);
                } else {
                    ReceiveFragment.saveToFile(
                            fragment.requireContext(),
                            fragment.subject,
                            fragment.text,
                            fragment.note,
                            fragment.insertToStart,
                            fragment.insertDate,
                            fragment.dateFormat);
                }

                // Reached in every non-zero mode, whether the saves succeeded or failed.
                fragment.requireActivity().finish();
            }
        }
    }
}
