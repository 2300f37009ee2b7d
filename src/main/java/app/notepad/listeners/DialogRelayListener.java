/*
 * Forwards a button press to the owning ListViewModeDialog's clickListener, passing that dialog
 * and always 0 as the button. It does nothing when no clickListener is set.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

public final class DialogRelayListener implements DialogInterface.OnClickListener {

    public final ListViewModeDialog owner;

    public DialogRelayListener(ListViewModeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.clickListener != null) {
            owner.clickListener.onClick(owner.getDialog(), 0);
        }
    }
}
