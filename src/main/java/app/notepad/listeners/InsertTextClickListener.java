package app.notepad.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

public final class InsertTextClickListener implements DialogInterface.OnClickListener {

    public final EditText editText;
    public final DateFormatDialogFragment host;

    public InsertTextClickListener(EditText editText, DateFormatDialogFragment host) {
        this.editText = editText;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the chosen list position and indexes host.items. Text goes in at the
        // selection start without replacing a selection.
        editText.getText().insert(editText.getSelectionStart(), host.items.get(which));
    }
}
