/*
 * Background task that restores items from the trash into a target folder. For each item it
 * restores the name, moves the item and its properties file, and encrypts it if the target needs
 * that. The finishing runnable is always posted to the UI thread with whether any item moved.
 */
package app.notepad.listeners;

import android.app.Activity;

import java.util.ArrayList;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.TrashFragment;

import storage.Note;

import util.FileUtils;

public final class TrashMoveTask implements Runnable {
    @Override
    public final void run() {
        boolean success = false;
        try {
            for (int i = 0; i < items.size(); i++) {
                Note treeNode = (Note)items.get(i);
                // The properties file is looked up before the rename, while the item still has its
                // trash name.
                Note file = FileUtils.getPropertiesFile(treeNode, false);
                String oldName = treeNode.getName();
                String newFileName = TrashFragment.restoreFileName(oldName, treeNode.isDirectory());

                // Encrypted names are decoded, restored and encrypted again
                if (oldName.endsWith(".locked") && !FileCrypto.isLocked()) {
                    boolean isDirectory = treeNode.isDirectory();
                    String baseName = FileCrypto.decodeName(oldName, isDirectory);
                    newFileName = FileCrypto.encrypt(TrashFragment.restoreFileName(baseName, treeNode.isDirectory())) + ".locked";
                }
                treeNode.renameTo(newFileName);
                // moveToFolder returns the moved node, or null when that item could not be moved.
                treeNode = FileUtils.moveToFolder(activity, treeNode, target);
                if (treeNode != null) {
                    // A single successful item makes the whole run count as a success, even if
                    // others fail.
                    success = true;
                    FileUtils.linkProperties(treeNode, FileUtils.moveToFolder(activity, file, target));
                }
                // Moving into a locked target while crypto is unlocked also encrypts the item, and
                // a failure shows "operation failed".
                if (App.isLocked(target) && !FileCrypto.isLocked() &&
                        !FileCrypto.encryptNode(activity, treeNode, true))
                        UiUtils.showMessage(fragment.requireContext(), R.string.operation_failed);
            }
        } finally {
            // In finally, so the UI is updated and progress hidden even when a move throws.
            activity.runOnUiThread(new TrashMoveFinishRunnable(this, success));
        }
    }

    public TrashMoveTask(TrashFragment fragment, ArrayList items, Activity activity, Note target) {
        this.fragment = fragment;
        this.items = items;
        this.activity = activity;
        this.target = target;
    }

    public final TrashFragment fragment;
    public final ArrayList items;
    public final Activity activity;
    public final Note target;
}
