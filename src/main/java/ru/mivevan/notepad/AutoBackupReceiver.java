/*
 * On each broadcast, may back up the database folder into the backup folder and show a
 * notification with the outcome. It then deletes trash entries whose names carry a deletion
 * timestamp older than a set number of days. Both steps read the default shared preferences. The
 * trash cleanup runs whatever the backup settings are.
 */
package ru.mivevan.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import storage.Note;
import util.FileUtils;

public class AutoBackupReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // backup
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The non-short-circuit & reads both flags, and the backup runs only when both are true;
        // each defaults to true.
        if (prefs.getBoolean("AutoBackup", true) & prefs.getBoolean("NeedBackup", true)) {
            Note dbFolder = App.getDbFolder(context);
            Note backupFolder = App.getBackupFolder(context);
            // Starts as the permissions error, kept when a folder is missing or the backup folder
            // is not writable.
            int messageId = R.string.backup_error_permissions;
            if (dbFolder != null && backupFolder != null && backupFolder.canWrite()) {
                if (App.createBackup(context, dbFolder, backupFolder)) {
                    messageId = R.string.backup_successfully;
                } else {
                    messageId = R.string.backup_error;
                }
            }
            // Failures always notify; a success notifies only while BackupInfoShow is on, which it
            // is by default.
            if (prefs.getBoolean("BackupInfoShow", true) || messageId != R.string.backup_successfully) {
                App.createNotificationChannel(context);
                App.showNotification(context, null, context.getString(messageId), null);
            }
        }

        // delete files from trash if it is older than AutoDeleteFilesFromTrash days
        Note trashFolder = App.getTrashFolder(context);
        // Stored as a string, so a non-numeric value throws NumberFormatException; a negative
        // number turns cleanup off.
        int autoDeleteDays = Integer.parseInt(prefs.getString("AutoDeleteFilesFromTrash", "7"));
        if (autoDeleteDays >= 0) {
            // represent as unix timestamp
            String lastDate = Integer.toString((int) (new Date().getTime() / 1000) - autoDeleteDays * 86400);

            for (Note file : trashFolder.listFiles()) {
                String fileDate = FileUtils.splitFileName(file.getName(), false)[0];
                int pos = fileDate.lastIndexOf("_DEL_");
                boolean older = false;
                if (pos >= 0) {
                    // Compares strings, not numbers: with 7 days, now 1700604800 gives cutoff
                    // "1700000000", and a suffix "1699999999" compares below it, so the file
                    // counts as older; this matches numeric order only for digit strings of equal
                    // length.
                    older = lastDate.compareTo(fileDate.substring(
                            pos + 5 /*"_DEL_" length*/)) >= 0;
                }

                if (older) {
                    // A folder's contents are deleted before delete() is called on the folder.
                    if (file.isDirectory()) {
                        FileUtils.deleteFolderContents(file);
                    }
                    file.delete();
                }
            }

        }

    }

}
