/*
 * Dialog click listener whose mode chooses the job and how target and data are cast. Mode 0
 * deletes notes for a FolderPagerFragment, and 1 reopens a NoteFragment's file in a charset picked
 * from a CharsetDialogFragment. Mode 2, or any other value, hands a NumberPicker's value to an
 * input callback.
 */
package app.notepad.listeners;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;

import util.FileUtils;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.R;

import storage.Note;

public final class MultiChoiceDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object data;

    public MultiChoiceDialogListener(Object target, Object data, int mode) {
        this.mode = mode;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                FolderPagerFragment f = (FolderPagerFragment) target;
                ArrayList<Note> paths = (ArrayList<Note>) data;
                // Only the positive button deletes; any other button leaves the files untouched.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Note file;
                    try {
                        for (int i = 0; i < paths.size(); i++) {
                            // the related file goes together with the selected one
                            file = FileUtils.getPropertiesFile(paths.get(i), false);
                            // A missing properties file is skipped, and the note itself is deleted
                            // either way.
                            if (file != null)
                                file.delete();
                            paths.get(i).delete();
                        }
                        // An exception stops the loop, leaving earlier notes deleted and skipping
                        // the refreshes; a host that is not a MainActivity also ends in the
                        // failure toast.
                        f.refreshCurrentTab();
                        f.removeHiddenFiles();
                        ((MainActivity) f.requireActivity()).refreshFileList();
                        // Exactly one path picks the singular message; any other count, including
                        // an empty list, picks the plural.
                        int msg = (paths.size() == 1) ? R.string.file_deleted : R.string.files_deleted;
                        UiUtils.showToast(f.requireActivity(), msg);
                    } catch (Exception ex) {
                        UiUtils.showToast(f.requireActivity(), R.string.operation_failed);
                    }
                }
                break;
            }
            case 1: {
                NoteFragment f = (NoteFragment) target;
                CharsetDialogFragment d = (CharsetDialogFragment) data;
                String charset = d.charsetNames.get(which).toString();
                // The file is reopened in the new charset before the confirm dialog appears, and
                // the dialog's answer goes to DialogConfirmListener with mode 1.
                f.openFile(f.currentFile, charset);
                String question = f.getResources().getString(R.string.charset_query, charset);
                UiUtils.showConfirmDialog(f.requireContext(), f.getString(R.string.continue_query), question, new DialogConfirmListener(f, 1));
                break;
            }
            case 2:
            default: {
                UiUtils.InputCallback callback = (UiUtils.InputCallback) target;
                NumberPicker fontPicker = (NumberPicker) data;
                // A null callback drops the value; otherwise it gets the picker value as a decimal
                // string, e.g. 14 becomes "14".
                if (callback != null)
                    callback.onResult(Integer.toString(fontPicker.getValue()));
                break;
            }
        }
    }
}
