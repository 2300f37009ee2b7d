/*
 * Handles the folder picked in a FilePickerDialog for a batch of notes. Mode 0 copies the notes
 * into that folder on a background CopyTask. Any other mode treats the fragment as a TrashFragment
 * and moves the notes there with a TrashMoveTask. Each path checks access first and shows the
 * progress dialog before it starts the worker thread; for copies, CopyResultRunnable hides that
 * dialog again.
 */
package app.notepad.listeners;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.TrashFragment;

import util.FileUtils;

import storage.Note;

/**
 * Listener for FilePickerDialog that handles file operations on the chosen folder.
 * Receives files as a list; the mode flag determines the operation to perform.
 */
public final class FileActionListener implements FilePickerDialog.FolderSelectListener {
    public final FolderPagerFragment fragment;
    public final ArrayList<Note> files;
    public final int mode;
    
    public FileActionListener(FolderPagerFragment f, ArrayList<Note> files, int mode) {
        this.fragment = f;
        this.files = files;
        this.mode = mode;
    }
    
    @Override
    public void onFolderSelected(final Note folder) {
        switch (mode) {
            case 0:
                // Copy mode
                FolderPagerFragment f = this.fragment;
                // Only the first selected note is tested against the target folder, so files must
                // not be empty or get(0) throws.
                if (FileUtils.isInside(folder, files.get(0)))
                    UiUtils.showWarning(f.requireActivity(), R.string.can_not_copy_file);
                else {
                    FragmentActivity activity = f.requireActivity();
                    // When the access check denies the folder, the method returns before any
                    // progress dialog or thread is started.
                    if (FileCrypto.checkAccessDenied(activity, folder))
                        return;
                    UiUtils.showProgressDialog(f.requireActivity());
                    new Thread(new CopyTask(f, files, folder, activity)).start();
                }
                return;
            default:
                // TrashFragment
                TrashFragment fTrash = (TrashFragment) fragment;
                FragmentActivity act = fTrash.requireActivity();
                if (FileCrypto.checkAccessDenied(act, folder))
                    return;
                // While locked, every note and its children must pass the access check, and the
                // first denial aborts the whole move.
                if (FileCrypto.isLocked()) {
                    for (int i = 0; i < files.size(); i++) {
                        if (FileCrypto.checkAccessDenied(act, files.get(i)) || FileCrypto.checkChildAccessDenied(act, files.get(i)))
                            return;
                    }
                }
                UiUtils.showProgressDialog(act);
                new Thread(new TrashMoveTask(fTrash, files, act, folder)).start();
                return;
        }
    }
}
