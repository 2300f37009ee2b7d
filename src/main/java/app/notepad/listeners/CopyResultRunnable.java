/*
 * Finishes a background copy on the UI thread. On success it flags that a backup is needed,
 * refreshes the pager tab for the destination folder and shows a toast naming that folder; on
 * failure it shows a warning. In both cases it then removes hidden files from the file manager and
 * hides the progress indicator shown before the copy began.
 */
package app.notepad.listeners;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.R;

import storage.Note;

/** Runnable to finalize the copy operation on the UI thread */
public final class CopyResultRunnable implements Runnable {
    public final CopyTask task;
    public final boolean success;
    public final Activity activity;
    public final Note destination;
    public final ArrayList<Note> files;

    public CopyResultRunnable(CopyTask task, boolean success, Activity activity, Note destination, ArrayList<Note> files) {
        this.task = task;
        this.success = success;
        this.activity = activity;
        this.destination = destination;
        this.files = files;
    }
    
    @Override
    public void run() {
        if (success) {
            App.markBackupNeeded(activity);
            
            // Refresh the tab containing the destination folder
            task.fileManager.refreshTab(task.fileManager.getFileList().indexOf(destination));
            
            Context ctx = task.fileManager.requireContext();
            // The singular message is used for exactly one file and the plural one for any other
            // count, including zero.
            int fmt = files.size() == 1 ? R.string.file_copied_to_folder : R.string.files_copied_to_folder;
            // The stored folder name goes through FileCrypto.decodeName before it is formatted
            // into the message.
            String folderName = FileCrypto.decodeName(destination.getName(), true);
            UiUtils.showToast(ctx, String.format(ctx.getString(fmt), folderName), Toast.LENGTH_SHORT);
        } else {
            UiUtils.showWarning(task.fileManager.requireActivity(), R.string.operation_failed);
        }
        
        task.fileManager.removeHiddenFiles();
        UiUtils.hideProgress();
    }
}
