package app.notepad.listeners;

import android.app.Activity;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.RestoreFragment;

/**
 * Meant to run off the UI thread; the outcome is always posted back to the UI thread through
 * BackupResultRunnable.
 */
public final class RestoreTask implements Runnable {
    public final RestoreFragment fragment;
    public final Activity activity;
    public final RestoreFragment host;

    public RestoreTask(RestoreFragment fragment, Activity activity, RestoreFragment host) {
        this.fragment = fragment;
        this.activity = activity;
        this.host = host;
    }

    @Override
    public final void run() {
        boolean success;
        try {
            App app = fragment.app;
            success = App.createBackup(activity,
                    app.dbFolder, app.backupFolder);
        } catch (Throwable e) {
            // Report the failure before passing the error on
            activity.runOnUiThread(new BackupResultRunnable(this, false));
            throw e;
        }
        // On a normal return, the result of createBackup decides which message shows.
        activity.runOnUiThread(new BackupResultRunnable(this, success));
    }
}
