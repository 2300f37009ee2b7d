package app.notepad.listeners;

import android.content.Context;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.R;

/**
 * Posted to the UI thread by FileMoveTask. Success marks a backup as needed, refreshes the tab and
 * toasts the moved files. Failure shows an error. removeHiddenFiles and hideProgress run in both
 * cases.
 */
public final class FileMoveCompletion implements Runnable {
    public final FileMoveTask task;
    public final boolean success;

    public FileMoveCompletion(FileMoveTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        if (this.success) {
            App.markBackupNeeded(this.task.activity);
            this.task.fragment.refreshCurrentTab();
            Context context = this.task.fragment.requireContext();
            FileMoveTask move = this.task;
            FolderPagerFragment.showMovedToast(
                    context,
                    move.files,
                    move.target);
        } else {
            UiUtils.showToast(
                    this.task.fragment.requireActivity(),
                    R.string.can_not_move_file
            );
        }
        this.task.fragment.removeHiddenFiles();
        UiUtils.hideProgress();
    }
}
