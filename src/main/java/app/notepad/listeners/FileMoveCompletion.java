package app.notepad.listeners;

import android.content.Context;

import java.util.ArrayList;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.R;

import files.Note;

/**
 * Posted to the UI thread by FileMoveTask. Success marks a backup as needed, refreshes the tab and
 * toasts the moved files. Failure shows an error. onMoveFinished and hideProgress run in both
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
            Context context = this.task.fragment.v();
            FileMoveTask move = this.task;
            ArrayList files = move.files;
            Note dbFolder = move.fragment.app.dbFolder;
            FolderPagerFragment.showMovedToast(
                    context,
                    files,
                    move.target);
        } else {
            DialogUtils.showToast(
                    this.task.fragment.s(),
                    R.string.can_not_move_file
            );
        }
        this.task.fragment.onMoveFinished();
        DialogUtils.hideProgress();
    }
}
