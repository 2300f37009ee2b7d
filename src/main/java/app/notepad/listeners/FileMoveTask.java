package app.notepad.listeners;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.ListFragment;

import storage.Note;
import util.FileUtils;

/** Task for moving files. If destination folder is encrypted,
 * the files are encrypted too */
public final class FileMoveTask  implements Runnable {

    public final ListFragment fragment;
    public final ArrayList files;
    public final Note target;
    public final Activity activity;

    public FileMoveTask(ListFragment fragment, ArrayList files, Note target, Activity activity) {
        this.fragment = fragment;
        this.files = files;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public void run() {
        // res becomes true only if the loop ends normally and at least one file moved. An empty
        // list gives false.
        boolean res = false;

        try {
            ArrayList src = this.files;
            Note dest = this.target;
            int i = 0;
            boolean wasModified = false;
            while (true) {
                if (i >= src.size()) {
                    res = wasModified;
                    break;
                }
                Note file = (Note) src.get(i);
                FragmentActivity activity = fragment.requireActivity();
                // Each file's properties file is looked up before the move, then moved to dest and
                // linked to the moved file.
                Note properties = FileUtils.getPropertiesFile(file, false);

                Note moved = FileUtils.moveToFolder(
                        activity,
                        file,
                        dest);
                if (moved != null) {
                    FileUtils.linkProperties(
                            moved,
                            FileUtils.moveToFolder(
                                    activity,
                                    properties,
                                    dest));
                    wasModified = true;
                }

                // For a locked destination while FileCrypto is unlocked, each moved file not
                // already locked is encrypted. A failed encryption stops the loop and leaves later
                // files unmoved, and res stays false.
                if (moved != null && App.isLocked(dest) && !FileCrypto.isLocked() && !App.isLocked(moved)
                        && !FileCrypto.encryptNode(activity, moved, true)) {
                    // encryption was needed but not performed
                    break;
                }
                i++;
            }
        } catch (Throwable e) {
            this.activity.runOnUiThread(new FileMoveCompletion(this, false));
            throw e;
        }

        this.activity.runOnUiThread(new FileMoveCompletion(this, res));
    }
}
