/*
 * Input callback that takes the text entered in a dialog and hands it, with the stored context,
 * note and selection listener, to App.renameItem as the note's new name.
 */
package ru.mivevan.notepad;

import android.content.Context;
import storage.Note;

public final class NoteCallbackListener implements UiUtils.InputCallback {
    public final Context context;
    public final Note note;
    public final SelectionActions listener;

    public NoteCallbackListener(Context context, Note note, SelectionActions listener) {
        this.context = context;
        this.note = note;
        this.listener = listener;
    }

    @Override
    public void onResult(String text) {
        App.renameItem(context, note, text, listener);
    }
}
