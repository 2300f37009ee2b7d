/*
 * Focus listener that stores the fragment's titleEdit as lastFocusedView whenever the watched view
 * gains focus, regardless of which view fired; losing focus changes nothing.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class EditorFocusListener implements View.OnFocusChangeListener {
    public final NoteFragment fragment;

    public EditorFocusListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) fragment.lastFocusedView = fragment.titleEdit;
    }
}
