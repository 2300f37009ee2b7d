/*
 * Marks a note as changed on every text edit, unless it is read-only, and rechecks the title after
 * each edit.
 */
package app.notepad.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import ru.mivevan.notepad.NoteFragment;

public final class NoteSaveWatcher implements TextWatcher {
    public final NoteFragment fragment;

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passes !readOnly, so a read-only note never becomes dirty through this watcher.
        fragment.setDirty(!fragment.readOnly);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        fragment.checkTitleMatches();
    }

    public NoteSaveWatcher(NoteFragment fragment) {
        this.fragment = fragment;
    }
}
