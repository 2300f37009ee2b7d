/*
 * Runs on the UI thread after a backup attempt: shows a success or error toast, refreshes the host
 * fragment's current tab only on success, and always hides the progress indicator.
 */
package app.notepad.listeners;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.R;

public final class BackupResultRunnable implements Runnable {
    public final RestoreTask task;
    public final boolean success;

    public BackupResultRunnable(RestoreTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public final void run() {
        int msg = success
                ? R.string.backup_successfully
                : R.string.backup_error;
        UiUtils.showToast(task.activity, msg);
        if (success) {
            task.host.refreshCurrentTab();
        }
        UiUtils.hideProgress();
    }
}
