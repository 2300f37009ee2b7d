/*
 * Handles OK in the labels dialog by notifying the dialog's change listener, if one is set;
 * closing is left to the AlertDialog's own button handling.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class LabelsDialogOkListener implements DialogInterface.OnClickListener {

    public final LabelsDialog dialog;

    public LabelsDialogOkListener(LabelsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onLabelsChanged();
        }
    }
}
