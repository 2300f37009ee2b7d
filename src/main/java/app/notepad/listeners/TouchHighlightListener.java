/*
 * Records which view of a ColorPickerDialog is being touched, and redraws that view when the touch
 * starts and when it ends.
 */
package app.notepad.listeners;

import android.view.MotionEvent;
import android.view.View;

import ru.mivevan.notepad.ColorPickerDialog;

public final class TouchHighlightListener implements View.OnTouchListener {

    public final ColorPickerDialog owner;

    public TouchHighlightListener(ColorPickerDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN): {
                owner.selectedView = view;
                if (owner.selectedView == null) {
                    return false;
                }
                break;
            }
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_CANCEL): {
                // On release or cancel, the view stored at touch-down is redrawn rather than the
                // event's view, and the record is cleared.
                view = owner.selectedView;
                owner.selectedView = null;
                if (view == null) {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }
        view.invalidate();
        // Always returns false, so the touch is never consumed and clicks still reach the view.
        return false;
    }
}
