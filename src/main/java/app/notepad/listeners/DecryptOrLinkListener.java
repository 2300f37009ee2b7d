/*
 * One dialog-button listener that does two jobs, picked by kind. Kind 0 reads its three arguments
 * as an activity, a list of notes and a selection callback. On the positive button it shows a
 * progress dialog and runs a BackgroundFileTask on a new thread. Any other kind reads them as an
 * input callback and two text fields, and reports a Markdown-style link.
 */
package app.notepad.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.SelectionActions;

import storage.Note;

public final class DecryptOrLinkListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any kind other than 0 takes the link branch, so the argument types must match the kind
        // or the casts throw.
        switch (this.kind) {
            case 0 -> {
                Activity activity = (Activity) this.arg1;
                ArrayList<Note> files = (ArrayList<Note>) this.arg2;
                SelectionActions callback = (SelectionActions) this.arg3;
                // Buttons other than the positive one start nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    UiUtils.showProgressDialog(activity);
                    new Thread(new BackgroundFileTask(activity, files, callback)).start();
                }
            }
            default -> {
                UiUtils.InputCallback callback = (UiUtils.InputCallback) this.arg1;
                EditText nameEdit = (EditText) this.arg2;
                EditText linkEdit = (EditText) this.arg3;
                if (callback != null) {
                    // Built on any button, not only the positive one. For name "docs" and link
                    // "a.md" the callback gets [docs](a.md).
                    callback.onResult(new StringBuilder().append("[").append(nameEdit.getText().toString()).append("](").append(linkEdit.getText()).append(")").toString());
                }
            }
        }
    }

    public DecryptOrLinkListener(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
}
