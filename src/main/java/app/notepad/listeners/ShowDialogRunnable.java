package app.notepad.listeners;

import android.app.Dialog;

import ru.mivevan.notepad.UiUtils;

/**
 * Runnable used to show the progress dialog on the UI thread.
 */
public final class ShowDialogRunnable implements Runnable {
    @Override
    public void run() {
        Dialog dialog = UiUtils.progressDialog;
        // Does nothing while no progress dialog is set.
        if (dialog != null)
            dialog.show();
    }
}
