/*
 * Dialog button listener that cancels its dialog whatever button was pressed; the two shared
 * instances carry modes 0 and 1.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener CANCEL = new CancelClickListener(0);
    public static final CancelClickListener CANCEL_ALT = new CancelClickListener(1);
    public final int mode;

    public CancelClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only case 0 is named, so mode 1 and any other value fall to default and cancel the same
        // way.
        switch (mode) {
            case 0:
            default:
                dialog.cancel();
                break;
        }
    }
}
