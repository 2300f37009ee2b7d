/*
 * Holds no state and cancels the dialog for any button, so the single shared INSTANCE can be
 * reused by any dialog.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

public final class DismissOnlyClickListener implements DialogInterface.OnClickListener {
    public static final DismissOnlyClickListener INSTANCE = new DismissOnlyClickListener();

    public DismissOnlyClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
