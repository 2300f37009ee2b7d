/*
 * Copies the selected notes into a target folder off the UI thread. It then posts a
 * CopyResultRunnable with the outcome back to the UI thread, which updates the view and hides the
 * progress indicator.
 */
package app.notepad.listeners;

import android.app.Activity;

import java.util.ArrayList;

import storage.Note;

import ru.mivevan.notepad.FolderPagerFragment;

/** Action task for file copy */
public final class CopyTask implements Runnable {
    public final FolderPagerFragment fileManager;
    public final ArrayList<Note> files;
    public final Note target;
    public final Activity activity;
    
    public CopyTask(FolderPagerFragment fileManager, ArrayList<Note> files, Note target, Activity activity) {
        this.fileManager = fileManager;
        this.files = files;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean result;
        try {
            result = FolderPagerFragment.applyToFiles(fileManager, files, target);
        } catch (Throwable t) {
            activity.runOnUiThread(new CopyResultRunnable(this, false, activity, target, files));
            throw t;
        }
        activity.runOnUiThread(new CopyResultRunnable(this, result, activity, target, files));
    }
}
