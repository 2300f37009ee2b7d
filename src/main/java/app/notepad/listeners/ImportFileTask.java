/*
 * Background job that moves the contents of the app's current dbFolder into the given note and
 * deletes the old folder when nothing is left in it. It then hides the progress indicator and
 * makes the given note the app's database folder under the given name.
 */
package app.notepad.listeners;

import android.app.Activity;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;

import util.FileUtils;

import storage.Note;

public final class ImportFileTask implements Runnable {
    public final App app;
    public final Activity activity;
    public final Note file;
    public final String name;

    public ImportFileTask(App app, Activity activity, Note file, String name) {
        this.app = app;
        this.activity = activity;
        this.file = file;
        this.name = name;
    }

    @Override
    public final void run() {
        try {
            FileUtils.moveContents(this.activity, this.app.dbFolder, this.file);
            if (this.app.dbFolder.listFiles().length == 0)
                this.app.dbFolder.delete();
        } finally {
            // Both steps sit in finally, so the app switches to the new folder even if moving or
            // listing the old one throws.
            this.activity.runOnUiThread(UiUtils::hideProgress);
            this.app.setDbFolder(this.file, this.name);
        }
    }
}
