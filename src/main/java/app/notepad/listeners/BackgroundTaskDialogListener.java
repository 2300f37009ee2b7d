package app.notepad.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.SelectionActions;

public final class BackgroundTaskDialogListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final ArrayList list;
    public final SelectionActions callback;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Other buttons do nothing. The task runs on its own thread after the progress dialog
        // appears, keeping the UI thread free.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UiUtils.showProgressDialog(activity);
            new Thread(new EncryptTask(activity, list, callback)).start();
        }
    }

    public BackgroundTaskDialogListener(Activity activity, ArrayList list, SelectionActions callback) {
        this.activity = activity;
        this.list = list;
        this.callback = callback;
    }
}
