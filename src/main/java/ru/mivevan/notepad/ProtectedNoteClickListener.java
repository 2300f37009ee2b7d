/*
 * Dialog button handler that confirms the folder currently shown in a list. On click it reads the
 * folder from the list's adapter and refuses locked folders with a warning message; otherwise it
 * reports the folder through the callback.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import storage.Note;

public final class ProtectedNoteClickListener implements DialogInterface.OnClickListener {
    public final ListView listView;
    public final Context context;
    public final UiUtils.DialogActionCallback callback;
    public final AlertDialog dialog;

    public ProtectedNoteClickListener(ListView listView, Context context, UiUtils.DialogActionCallback callback, AlertDialog dialog) {
        this.listView = listView;
        this.context = context;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The folder is read from the list at click time, and the adapter must be a
        // FileListFactory.FileListAdapter or the cast throws.
        Note note = ((FileListFactory.FileListAdapter) listView.getAdapter()).directory;
        // A locked folder only produces the warning, and the callback is not invoked.
        if (App.isLocked(note)) {
            UiUtils.showMessage(context, R.string.check_protected_warning);
        } else {
            // Passes the AlertDialog stored at construction, not the DialogInterface this click
            // came from.
            callback.onFileChosen(this.dialog, note);
        }
    }
}
