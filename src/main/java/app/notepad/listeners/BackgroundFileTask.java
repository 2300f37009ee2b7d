package app.notepad.listeners;

import android.app.Activity;

import java.util.ArrayList;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.SelectionActions;

import storage.Note;

/**
 * Background task that processes a list of files and then notifies the caller
 * on the UI thread.
 */
public final class BackgroundFileTask implements Runnable {
    public final Activity activity;
    public final ArrayList<Note> files;
    public final SelectionActions callback;
    /**
     * Set by decryptList on the worker thread; stays false if that call throws.
     */
    public boolean result;
    
    public BackgroundFileTask(Activity activity, ArrayList<Note> files, SelectionActions callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        // The finally block posts the callback to the UI thread even when decryption throws.
        try {
            result = FileCrypto.decryptList(this.activity, this.files, null);
        } finally {
            // Notify on UI thread
            EncryptResultTask done = new EncryptResultTask(null, activity, callback);
            done.decryptTask = this;
            activity.runOnUiThread(done);
        }
    }
}
