/*
 * Records the note editor as the last focused view of the fragment each time the watched view
 * gains focus.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class NoteFocusListener implements View.OnFocusChangeListener {
    public final NoteFragment fragment;

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Losing focus leaves lastFocusedView unchanged.
        if (hasFocus)
            fragment.lastFocusedView = fragment.noteEdit;
    }

    public NoteFocusListener(NoteFragment fragment) {
        this.fragment = fragment;
    }
}
