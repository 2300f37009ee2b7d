/*
 * After the user confirms, empties the backup folder, flags that a backup is needed when the
 * deletion succeeds, and sends the restore fragment back to its root folder before refreshing it.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

import util.FileUtils;
import ru.mivevan.notepad.App;
import ru.mivevan.notepad.RestoreFragment;

public final class RestoreConfirmListener implements DialogInterface.OnClickListener {
    public final RestoreFragment fragment;

    public RestoreConfirmListener(RestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(
            DialogInterface dialog, int which) {
        // Any button other than the positive one leaves the backup folder untouched.
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        if (FileUtils.deleteFolderContents(fragment.app.backupFolder))
            App.markBackupNeeded(fragment.requireActivity());
        // Reset to the root first, so both refreshes show the root folder.
        fragment.currentFile = fragment.rootFile;
        fragment.refreshCurrentTab();
        fragment.postRefresh();
    }
}
