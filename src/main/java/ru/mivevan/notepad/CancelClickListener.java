/*
 * Closes the dialog it is attached to by cancelling it when a dialog button is clicked.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener() {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
