/*
 * Restores a zip archive into a target folder on a worker thread. run unpacks the archive into a
 * temporary folder under the app's files directory, empties the target, copies the unpacked tree
 * into it and deletes the temporary folder; reportResult then posts the outcome to the UI thread.
 */
package app.notepad.listeners;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import util.FileUtils;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.RestoreFragment;

import storage.Note;

public final class ZipRestoreTask implements Runnable {
    public final RestoreFragment fragment;
    public final Note source;
    public final Note target;
    public final Activity activity;
    public final boolean replace;
    public final RestoreFragment targetFragment;

    public ZipRestoreTask(RestoreFragment fragment, Note source, Note target,
            Activity activity, boolean replace, RestoreFragment targetFragment) {
        this.fragment = fragment;
        this.source = source;
        this.target = target;
        this.activity = activity;
        this.replace = replace;
        this.targetFragment = targetFragment;
    }

    /**
     * On the UI thread a toast shows on failure, and on success only when replace is set. On
     * success the main activity reloads if target is the same object as the database folder,
     * otherwise targetFragment opens the target; the progress indicator is always hidden.
     */
    public final void reportResult(boolean success) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public final void run() {
                        int msg = success ? R.string.operation_complete : R.string.operation_failed;
                        if (replace || !success) UiUtils.showToast(activity, msg);
                        if (success) {
                            Note folder = target;
                            if (folder == fragment.app.dbFolder)
                                fragment.app.reloadIfChanged((MainActivity) fragment.requireActivity());
                            else
                                targetFragment.openFolder(folder);
                        }

                        UiUtils.hideProgress();
                    }
                });
    }

    @Override
    public final void run() {
        boolean success = false;
        try (InputStream is = fragment.requireContext()
                    .getContentResolver().openInputStream(source.getUri());
             ZipInputStream zis = new ZipInputStream(is)) {
            Context context = fragment.requireContext();
            File dir = context.getFilesDir();
            File tmpFolder = new File(dir, "tmp_zip");
            // Clears leftovers from an earlier run so they are not copied into the target.
            FileUtils.deleteRecursively(tmpFolder);
            tmpFolder.mkdirs();
            success = FileUtils.unzip(zis, tmpFolder);
            zis.close();
            is.close();
            if (success) {
                // The target is emptied only after a complete unzip, so a failed unzip leaves it
                // untouched.
                FileUtils.deleteFolderContents(target);
                success = FileUtils.copyFolder(fragment.requireContext(),
                        Note.fromFile(tmpFolder), target);
            }
            FileUtils.deleteRecursively(tmpFolder);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the progress indicator is hidden in every case.
            reportResult(success);
        }
    }
}
