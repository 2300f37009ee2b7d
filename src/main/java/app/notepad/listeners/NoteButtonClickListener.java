/*
 * Opens the note's label dialog when the attached view is clicked.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class NoteButtonClickListener implements View.OnClickListener {
    public final NoteFragment fragment;

    public NoteButtonClickListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.showLabelDialog();
    }
}
