/*
 * Dialog button listener that passes -1 to FileUtils.setColor for each listed note except ones
 * named "." and "..". It then dismisses the dialog, refreshes the folder pager's current tab and
 * marks a backup as needed, and it does not check which button was pressed.
 */
package app.notepad.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.SelectionActions;

import storage.Note;

public final class DeleteFilesListener implements DialogInterface.OnClickListener {
    public final ArrayList<Note> files;
    public final Activity activity;
    public final SelectionActions callback;

    public DeleteFilesListener(ArrayList<Note> files, Activity activity, SelectionActions callback) {
        this.files = files;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        for (Note file : files) {
            if (!file.getName().equals(".") && !file.getName().equals("..")) FileUtils.setColor(activity, file, -1);
        }
        dialog.dismiss();
        // The callback must be a FolderPagerFragment or the cast throws; a null callback just
        // skips the refresh.
        if (callback != null) ((FolderPagerFragment) callback).refreshCurrentTab();
        App.markBackupNeeded(activity);
    }
}
