/*
 * Finishes the PhotoViewActivity it was built with when the view it is attached to is clicked.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.PhotoViewActivity;

public final class CloseActivityClickListener implements View.OnClickListener {
    public final PhotoViewActivity activity;

    public CloseActivityClickListener(PhotoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
