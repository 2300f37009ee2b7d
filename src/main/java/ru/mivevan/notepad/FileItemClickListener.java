/*
 * Handles taps in a file chooser list. A folder tap replaces the list's adapter with
 * FileListFactory.buildSimpleList for that folder, so this same listener keeps browsing. A file
 * tap hands the file and the dialog to actionHandler.onFileChosen, unless App.isLocked reports it,
 * in which case a warning is shown instead. The fields are fixed at construction and passed along
 * unchanged.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Comparator;

import storage.Note;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final ListView listView;
    public final Context context;
    public final Note currentFolder;
    public final Comparator comparator;
    public final UiUtils.DialogActionCallback actionHandler;
    public final androidx.appcompat.app.AlertDialog dialog;

    public FileItemClickListener(ListView listView, Context context, Note currentFolder, Comparator comparator, UiUtils.DialogActionCallback actionHandler, androidx.appcompat.app.AlertDialog dialog) {
        this.listView = listView;
        this.context = context;
        this.currentFolder = currentFolder;
        this.comparator = comparator;
        this.actionHandler = actionHandler;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the list's current adapter, which changes as folders are opened.
        FileListFactory.FileEntry item = (FileListFactory.FileEntry) listView.getAdapter().getItem(position);

        if (item.file.isDirectory()) {
            // The starting folder and comparator stay the same on every level.
            listView.setAdapter(FileListFactory.buildSimpleList(context, currentFolder, item.file, comparator, 0));
        } else {
            if (App.isLocked(item.file)) {
                UiUtils.showWarning(context, R.string.check_protected_warning);
                return;
            }
            actionHandler.onFileChosen(dialog, item.file);
        }
    }
}
