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
    public final Activity a;
    public final Note newf;
    public final ArrayList<Note> files;

    public CopyResultRunnable(CopyTask task, boolean success, Activity a, Note newf, ArrayList<Note> files) {
        this.task = task;
        this.success = success;
        this.a = a;
        this.newf = newf;
        this.files = files;
    }
    
    @Override
    public void run() {
        // Runs on the UI thread after CopyTask, once per copy, whatever the outcome.
        CopyTask self = task;
        boolean success = this.success;
        Activity a = this.a;
        Note newf = this.newf;  // destination folder
        ArrayList<Note> files = this.files;
        if (success) {
            App.markBackupNeeded(a);
            
            // Refresh the tab containing the destination folder
            self.fileManager.refreshTab(self.fileManager.getFileList().indexOf(newf));
            
            Context ctx = self.fileManager.requireContext();
            Note dbFolder = self.fileManager.app.dbFolder;
            // The message is singular for one file, plural otherwise, and its format takes the
            // decoded folder name.
            int fmt = files.size() == 1 ? R.string.file_copied_to_folder : R.string.files_copied_to_folder;
            String desc = FileCrypto.decodeName(newf.getName(), true);
            String desc2 = ctx.getString(fmt);
            UiUtils.showToast(ctx, String.format(desc2, desc), Toast.LENGTH_SHORT);
        } else {
            UiUtils.showWarning(self.fileManager.requireActivity(), R.string.operation_failed);
        }
        
        // Runs on both outcomes, so the progress dialog shown before copying is always hidden
        // here.
        self.fileManager.removeHiddenFiles();
        UiUtils.hideProgress();
    }
}
