/*
 * Passes a tap in the date-format dialog on to the owning fragment's clickListener, together with
 * the fragment's own dialog.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

public final class DateFormatClickListener implements DialogInterface.OnClickListener {
    public final DateFormatDialogFragment owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DateFormatDialogFragment dateFormatDialogFragment = this.owner;
        DialogInterface.OnClickListener onClickListener = dateFormatDialogFragment.clickListener;
        // Nothing happens when the owner has no clickListener set, so a tap with no listener is
        // dropped.
        if (onClickListener != null)
            onClickListener.onClick(dateFormatDialogFragment.getDialog(), which);
    }

    public DateFormatClickListener(DateFormatDialogFragment dateFormatDialogFragment) {
        this.owner = dateFormatDialogFragment;
    }
}
