/*
 * Forwards the sort dialog's OK click to its dialogListener, passing the fragment's own Dialog
 * rather than d; without a listener the click does nothing more.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

public final class SortOkListener implements DialogInterface.OnClickListener {
    public final SortDialog dialog;

    public SortOkListener(SortDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        if (dialog.dialogListener != null)
            dialog.dialogListener.onClick(dialog.getDialog(), which);
    }
}
