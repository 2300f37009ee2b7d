/*
 * Holds no state and cancels the dialog for any button, so the single shared INSTANCE can serve
 * every dialog that needs it.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

public final class CancelOnlyClickListener implements DialogInterface.OnClickListener {
    public static final CancelOnlyClickListener INSTANCE = new CancelOnlyClickListener();

    public CancelOnlyClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
