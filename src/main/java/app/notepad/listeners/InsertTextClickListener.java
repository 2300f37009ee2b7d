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
    public final void onClick(DialogInterface dialogInterface, int button_index) {
        EditText editText = this.editText;
        DateFormatDialogFragment host = this.host;
        // button_index is the chosen list position and indexes host.items. Text goes in at the
        // selection start without replacing a selection.
        editText.getText().insert(editText.getSelectionStart(), host.items.get(button_index));
    }
}
