/*
 * Runs on the UI thread after a TrashMoveTask and reports its result. It hides the progress
 * indicator in both outcomes.
 */
package app.notepad.listeners;

import android.content.Context;

import java.util.ArrayList;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.R;

public final class TrashMoveFinishRunnable implements Runnable {
    @Override
    public final void run() {
        // success is true if at least one item moved.
        if (success) {
            // Backup is marked needed before the refresh, and only when something moved.
            App.markBackupNeeded(task.fragment.requireActivity());
            task.fragment.refreshCurrentTab();
            task.fragment.removeHiddenFiles();
            Context context = task.fragment.requireContext();
            ArrayList items = task.items;
            FolderPagerFragment.showMovedToast(context, items, task.target);
        } else {
            // Failure shows a message in the task's activity and leaves the tab as it was.
            UiUtils.showMessage(task.activity, R.string.can_not_move_file);
        }
        UiUtils.hideProgress();
    }

    public TrashMoveFinishRunnable(TrashMoveTask moveTask, boolean success) {
        this.task = moveTask;
        this.success = success;
    }

    public final TrashMoveTask task;
    public final boolean success;
}
