/*
 * Creates and updates home screen shortcuts that open a note through a content-provider URI.
 * createShortcut picks a numeric ID one above the highest pinned ID and asks the launcher to pin a
 * shortcut built by buildShortcutInfo. updateShortcut finds the pinned shortcut whose data URI
 * matches an old path and rebuilds it for the new file under the same ID. getShortcutManager
 * returns null when pinning is unavailable, and both paths then do nothing or report failure.
 */
package app.notepad.listeners;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Arrays;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.NotepadContentProvider;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.SingleTaskActivity;

import storage.Note;
import util.FileUtils;

public final class ShortcutHelper {

    /**
     * Shows a toast instead of pinning when the file is null, when the manager is null, when any
     * step throws, or below Android O.
     */
    public static void createShortcut(Context context, Note file) {
        if (file == null) {
            // File hasn't been created yet
            UiUtils.showToast(context, context.getString(R.string.file_is_not_created), Toast.LENGTH_SHORT);
            return;
        }
        ShortcutManager shortcutManager = getShortcutManager(context);
        String errorMsg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // IDs are read as decimal strings, and any that fail to parse count as 0. Pinned
                // IDs "3", "7" and "x" give 7, so the new ID is 8.
                int id = 0;
                if (shortcutManager != null) {
                    // Find the highest numeric shortcut ID
                    for (ShortcutInfo shortcut : shortcutManager.getPinnedShortcuts()) {
                        String shortcutId = shortcut.getId();
                        int number;
                        try {
                            number = Integer.parseInt(shortcutId);
                        } catch (Exception e) {
                            number = 0;
                        }
                        if (id < number) {
                            id = number;
                        }
                    }

                    // Create the new shortcut
                    id++;
                    ShortcutInfo shortcutInfo = buildShortcutInfo(context, file, String.valueOf(id));
                    // Monitor the shortcut creation
                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
                    // The broadcast carries the result intent the manager made for this shortcut.
                    // Newer Android releases require a mutability flag such as FLAG_IMMUTABLE
                    // here.
                    PendingIntent successCallback = PendingIntent.getBroadcast(
                        context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE
                    );
                    // Create the shortcut
                    shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
                    // Returning here skips the error toast. A null manager skips this block and
                    // reaches the toast.
                    return;
                }
            } catch (Exception e) {
                // Failed for some reason
            }
            // Reached when the manager is null or any step threw.
            errorMsg = context.getString(R.string.operation_failed);
        } else {
            errorMsg = context.getString(R.string.unsupported_android_version);
        }

        // Show the error message
        UiUtils.showToast(context, errorMsg, Toast.LENGTH_SHORT);
    }

    /**
     * Re-points the shortcut that opened prevFilePath at the new file, keeping its ID so the pin
     * stays. getShortcutManager returns null below O, so on N_MR1 this does nothing.
     */
    public static void updateShortcut(Context context, Note file, String prevFilePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            App app = (App) context.getApplicationContext();
            String shortcutId = "";
            ShortcutManager shortcutManager = getShortcutManager(context);
            if (shortcutManager != null) {
                // prevFilePath is appended as plain text to the base URI, so it must match how
                // buildUri writes paths or no shortcut matches.
                Uri uri = Uri.parse(NotepadContentProvider.buildUri(context, app.dbFolder).toString() + prevFilePath);
                for (ShortcutInfo shortcut : shortcutManager.getPinnedShortcuts()) {
                    // Only pinned shortcuts are searched, and the first one whose full data URI
                    // equals the old path's URI wins.
                    if (shortcut.getIntent().getData().equals(uri)) {
                        shortcutId = shortcut.getId();
                        break;
                    }
                }
                // An empty ID means no pinned shortcut pointed at the old path, so nothing is
                // updated.
                if (!shortcutId.isEmpty()) {
                    shortcutManager = getShortcutManager(context);
                    if (shortcutManager != null) {
                        ShortcutInfo shortcutInfo = buildShortcutInfo(context, file, shortcutId);
                        shortcutManager.updateShortcuts(Arrays.asList(shortcutInfo));
                    }
                }
            }
        }
    }

    /**
     * Labels the shortcut with the note's first name part, or the app name when that part is
     * empty. The shortcut's intent opens SingleTaskActivity with the OpenNoteUri action and the
     * note's provider URI.
     */
    public static ShortcutInfo buildShortcutInfo(Context context, Note file, String id) {
        String[] splitted = FileUtils.getNameParts(file);
        String name = splitted[0];
        String shortLabel;
        if (name.isEmpty()) {
            shortLabel = context.getString(R.string.app_name);
        } else {
            shortLabel = name;
        }
        Intent shortcutIntent = new Intent(context, SingleTaskActivity.class);
        shortcutIntent.setAction("OpenNoteUri");
        // updateShortcut later compares against this URI, so both must come from buildUri in the
        // same form.
        shortcutIntent.setData(NotepadContentProvider.buildUri(context, file));
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(shortLabel)
                .setIntent(shortcutIntent)
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .build();
    }

    /**
     * Returns null below O and on launchers that cannot pin shortcuts, so callers need only one
     * null check.
     */
    public static ShortcutManager getShortcutManager(Context context) {
        ShortcutManager shortcutManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Version O
            shortcutManager = context.getSystemService(ShortcutManager.class);
            if ((shortcutManager != null) && !shortcutManager.isRequestPinShortcutSupported())
                shortcutManager = null;
        }
        return shortcutManager;
    }

}
