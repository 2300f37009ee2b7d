/*
 * Touch listener for the note editor. On finger lift it stores the character offset under the
 * touch in the fragment's cursorPosition, and while noteEdit carries a tag it also feeds events to
 * the fragment's gesture detector.
 */
package app.notepad.listeners;

import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import ru.mivevan.notepad.NoteFragment;

public final class EditorTouchListener implements View.OnTouchListener {
    public final NoteFragment fragment;

    public EditorTouchListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            Layout layout = fragment.noteEdit.getLayout();
            // The y coordinate selects the layout line, and x then selects the nearest character
            // offset on that line.
            int line = layout.getLineForVertical((int) y);
            int offset = layout.getOffsetForHorizontal(line, x);
            if (offset >= 0) {
                fragment.cursorPosition = offset;
            }
        }
        if (fragment.noteEdit.getTag() != null) {
            fragment.gestureDetector.onTouchEvent(event);
            // Returning pendingDoubleTap consumes the event only while the fragment flags a double
            // tap, leaving normal touches to the editor.
            return fragment.pendingDoubleTap;
        }
        return false;
    }
}
