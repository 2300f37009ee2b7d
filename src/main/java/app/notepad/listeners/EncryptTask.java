/*
 * Background job that encrypts the listed notes with FileCrypto.encryptList and keeps the outcome
 * in success. It then hands itself to an EncryptResultTask on the UI thread, which reads success
 * to choose the message.
 */
package app.notepad.listeners;

import android.app.Activity;

import java.util.ArrayList;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.SelectionActions;

import storage.Note;

public final class EncryptTask implements Runnable {
    public final Activity activity;
    public final ArrayList<Note> files;
    public final SelectionActions callback;
    public boolean success;

    public EncryptTask(Activity activity, ArrayList<Note> files, SelectionActions callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            success = FileCrypto.encryptList(activity, files, true);
        } catch (RuntimeException e) {
            // success stays false, so the result reports the failure
            e.printStackTrace();
        } finally {
            // Posting from finally means the result task, and with it the hiding of the progress
            // indicator, runs even when encryption throws.
            activity.runOnUiThread(new EncryptResultTask(this, activity, callback));
        }
    }
}
