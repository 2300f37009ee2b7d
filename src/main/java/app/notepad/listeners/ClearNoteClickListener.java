/*
 * Clears the open note on a click. It blanks the title and body fields of the activity's note
 * fragment, sets the fragment's dirty flag to false and then finishes the activity.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.SecondActivity;

public final class ClearNoteClickListener implements View.OnClickListener {

    public final SecondActivity activity;

    @Override
    public final void onClick(View view) {
        NoteFragment noteFragment = this.activity.noteFragment;
        noteFragment.titleEdit.setText("");
        noteFragment.noteEdit.setText("");
        noteFragment.setDirty(false);
        activity.finish();
    }

    public ClearNoteClickListener(SecondActivity secondActivity) {
        this.activity = secondActivity;
    }
}
