/*
 * Relays a dialog button press to its owning LabelsDialog, which then shows its add-label dialog.
 * Which button was pressed is ignored.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.LabelsDialog;

public final class ButtonCallbackListener implements DialogInterface.OnClickListener {

    public final LabelsDialog owner;

    public ButtonCallbackListener(LabelsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.showAddLabelDialog();
    }
}
