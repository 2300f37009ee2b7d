/*
 * Runnable that starts sync work when syncing is on for one folder and that folder's sync file
 * does not exist yet. Mode 1 checks dbFolder under the "syncNotes" key, and any other mode checks
 * backupFolder under "syncBackups".
 */
package app.notepad.listeners;

import java.io.File;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SyncWorker2;

import storage.Note;

public final class SyncCheckTask implements Runnable {
    public final int mode;
    public final App app;
    public final MainActivity activity;

    public SyncCheckTask(int mode, App app, MainActivity activity) {
        this.mode = mode;
        this.app = app;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Note dir = mode == 1 ? app.dbFolder : app.backupFolder;
        String key = (mode == 1) ? "syncNotes" : "syncBackups";
        // A missing key counts as off, so nothing starts until the preference is set.
        if (app.prefs.getBoolean(key, false)) {
            String outFilePath = SyncWorker2.getSyncFilePath(app, dir);
            File file = new File(outFilePath);
            if (!file.exists())
                SyncWorker2.startSyncWork(app, activity);
        }
    }
}
