package app.notepad.listeners;

import android.app.Activity;

import java.util.ArrayList;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.SelectionActions;

import storage.Note;

/**
 * Color picker callback that passes the index, not the color, to setColor for each selected
 * note except "." and "..", then refreshes and flags a backup.
 */
public final class DeleteFilesConfirmListener implements ColorPickerDialog.ColorSelectListener {
    public final ArrayList<Note> files;
    public final Activity activity;
    public final SelectionActions callback;

    public DeleteFilesConfirmListener(ArrayList<Note> files, Activity activity, SelectionActions callback) {
        this.files = files;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dialog, int color, int index) {
        for (Note file : files) {
            if (!file.getName().equals(".") && !file.getName().equals("..")) FileUtils.setColor(activity, file, index);
        }
        dialog.dismiss();
        // callback may be null; when set it must be a FolderPagerFragment, or the cast throws.
        if (callback != null) ((FolderPagerFragment) callback).refreshCurrentTab();
        App.markBackupNeeded(activity);
    }
}
