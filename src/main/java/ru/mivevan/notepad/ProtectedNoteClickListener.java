package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.d;

import model.Note;

public final class ProtectedNoteClickListener implements DialogInterface.OnClickListener {
    public final ListView listView;
    public final Context context;
    public final UiUtils.DialogActionCallback callback;
    public final d dialog;

    public ProtectedNoteClickListener(ListView listView, Context context, UiUtils.DialogActionCallback callback, d dialog) {
        this.listView = listView;
        this.context = context;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The folder is read from the list at click time, and the adapter must be a
        // FolderBrowser.FileListAdapter or the cast throws.
        Note note = ((FolderBrowser.FileListAdapter) listView.getAdapter()).directory;
        // A locked note only shows a warning, and the callback never runs.
        if (App.isLocked(note)) {
            UiUtils.showMessage(context, R.string.check_protected_warning);
        } else {
            // This passes the stored dialog, not the one given to onClick.
            callback.onConfirm(this.dialog, note);
        }
    }
}
