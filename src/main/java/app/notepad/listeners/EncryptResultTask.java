/*
 * UI-thread follow-up that shows the result of an EncryptTask, or of decryptTask when task is
 * null. It then refreshes the folder pager and the main file list, marks a backup as needed and
 * hides the progress indicator. EncryptTask posts it from a finally block, so it also runs after a
 * failed encryption.
 */
package app.notepad.listeners;

import android.app.Activity;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.SelectionActions;

public final class EncryptResultTask implements Runnable {
    public final EncryptTask task;
    public final Activity activity;
    public final SelectionActions callback;
    /** Set, with task null, for BackgroundFileTask's unlocking, which reports only a failure. */
    public BackgroundFileTask decryptTask;

    public EncryptResultTask(EncryptTask task, Activity activity, SelectionActions callback) {
        this.task = task;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // When task is null, decryptTask must be set or reading its result throws; a successful
        // decrypt shows no message.
        if (task != null)
            UiUtils.showMessage(activity, activity.getString(task.success ? R.string.encrypt_success : R.string.operation_failed), 0);
        else if (!decryptTask.result)
            UiUtils.showMessage(activity, R.string.operation_failed);
        if (callback != null) {
            // The callback must be a FolderPagerFragment or the cast throws; hidden files are
            // removed before the tab is refreshed.
            FolderPagerFragment f = (FolderPagerFragment) callback;
            f.removeHiddenFiles();
            f.refreshCurrentTab();
        }
        if (activity instanceof MainActivity)
            ((MainActivity) activity).refreshFileList();
        App.markBackupNeeded(activity);
        UiUtils.hideProgress();
    }
}
