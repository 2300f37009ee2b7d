/*
 * Mirrors the notes folder and the backup folder, each enabled separately, with same-named Google
 * Drive folders as a WorkManager job, and gives the screens static helpers for the account,
 * scheduling and one-off runs. doWork opens .sync.log, checks the account and looks for changes,
 * then calls syncRoot for each enabled root. syncRoot locks the Drive root through a LastLockTime
 * property, reads both trees into a fresh SyncState, loads the items saved by the last run,
 * reconciles moves, edits, additions and deletions both ways, saves the state and unlocks.
 * Failures set syncFailed and errorCode, after which syncRoot's loops stop.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import util.FileUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.StartPageToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import storage.Note;

public class SyncWorker2 extends Worker {

    /**
     * Set by toggleSignIn on both branches, as soon as the user acts and before sign-in or
     * sign-out has finished.
     */
    public static boolean accountChanged = false;
    /**
     * Static, so every worker instance and screen in the process sees it. doWork sets it for the
     * length of a run and clears it in its finally block; startSyncWork, updateRefreshEnabled and
     * doWork itself refuse to start another run while it is set.
     */
    public static boolean syncRunning = false;
    /**
     * Computed by updateAccountState from the checkbox and the account, and cleared on sign-out.
     * doWork reads these two flags to pick the roots, so both stay false until updateAccountState
     * has run in this process.
     */
    public static boolean notesSyncEnabled = false;
    public static boolean backupSyncEnabled = false;
    /**
     * Milliseconds value read from the Drive root's LastLockTime property by syncRoot.
     * startSyncWork refuses to enqueue a run while fewer than 300000 ms (five minutes) have passed
     * since it.
     */
    public static long lastLockTime = 0;
    /**
     * The preference fields are assigned outside this class and dereferenced without null checks
     * by the static helpers, so they must be set before updateAccountState, setSyncMode or
     * toggleSignIn runs.
     */
    public static Preference accountPreference;
    public static ListPreference syncModePreference;
    public static CheckBoxPreference disableSwipePreference;
    public static CheckBoxPreference notesSyncPreference;
    public static CheckBoxPreference backupSyncPreference;

    /**
     * cloudChanged and localChanged are reset at the start of each syncRoot; structureChanged is
     * reset after the saved state has loaded. Any of the three being set makes syncRoot write the
     * state file.
     */
    public boolean cloudChanged = false;
    public boolean localChanged = false;
    public boolean structureChanged = false;
    /**
     * Reset by doWork at the start of a run. Codes 1 to 5 and 1013 map to their own messages in
     * getErrorMessage; every other code shows a generic message followed by the number.
     */
    public boolean syncFailed = false;
    public int errorCode = 0;

    /**
     * Rebuilt by each syncRoot call, so the notes root and the backup root never share maps.
     */
    public SyncState syncState;
    /**
     * Opened only when the notes folder exists. Every write is inside a try block, so a missing
     * stream is printed rather than thrown.
     */
    public OutputStream logStream;
    public SharedPreferences preferences;
    /**
     * Always set to "root" by doWork and compared with the stored DriveRootId preference.
     */
    public String rootDriveId;

    public SyncWorker2(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void updateAccountState(Activity a) {

        // Reloads the signed-in account first, so the preference display follows sign-ins and
        // sign-outs that happened since the last call.
        DriveHelper.loadAccount(a.getApplicationContext());
        boolean isAccountExists = DriveHelper.signedInAccount != null;
        if (isAccountExists) {
            accountPreference.setTitle(R.string.googleAccount);
            accountPreference.setSummary(DriveHelper.signedInAccount.getEmail());
            // With an account the preference uses the standard layout showing the email; without
            // one it uses the sign-in layout and shows no title.
            accountPreference.setLayoutResource(androidx.preference.R.layout.preference_material);
        } else {
            accountPreference.setTitle("");
            accountPreference.setSummary("");
            accountPreference.setLayoutResource(R.layout.sign_in_layout);
        }

        notesSyncPreference.setEnabled(isAccountExists);
        backupSyncPreference.setEnabled(isAccountExists);
        // A root counts as enabled only when an account exists and its checkbox is ticked, so a
        // ticked box left over from a signed-out account syncs nothing.
        notesSyncEnabled = isAccountExists && notesSyncPreference.isChecked();
        backupSyncEnabled = isAccountExists && backupSyncPreference.isChecked();

        // The mode and swipe settings matter only when at least one root is synced.
        syncModePreference.setEnabled(notesSyncEnabled || backupSyncEnabled );
        disableSwipePreference.setEnabled(notesSyncEnabled || backupSyncEnabled);
    }

    public static void setSyncMode(String mode) {

        // A null mode means the value currently stored in the preference.
        if (mode == null)
            mode = syncModePreference.getValue();

        // The summary shows the human-readable entry label for the value; a value not in the list
        // (index -1) leaves the summary as it was.
        int index = syncModePreference.findIndexOfValue(mode);
        if (index >= 0)
            syncModePreference.setSummary(syncModePreference.getEntries()[index].toString());
    }

    public static void schedulePeriodicSync(App app) {

        Constraints constraints = new Constraints.Builder()
                .setRequiresStorageNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The interval is stored as a string in minutes; a value that does not parse keeps the
        // default of 15. WorkManager raises periodic intervals below its 15-minute minimum.
        String interval = app.prefs.getString("syncInterval", "15");
        int minutes = 15;
        try {
            minutes = Integer.parseInt(interval);
        } catch (Exception ex) {
        }

        // The first run waits 10 minutes and then repeats only while the device is connected and
        // storage is not low.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(SyncWorker2.class, minutes, TimeUnit.MINUTES)
                        .addTag("PeriodicSyncWorker")
                        .setConstraints(constraints)
                        .setInitialDelay(10, TimeUnit.MINUTES)
                        .build();

        // A unique name with REPLACE means rescheduling, for example after the interval changes,
        // replaces the existing periodic job instead of adding a second one.
        WorkManager.getInstance(app)
                .enqueueUniquePeriodicWork("PeriodicSyncWorker",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        workRequest);
    }

    public static void markNeedSync(Context context, SharedPreferences preferences, boolean keepLog) {

        // Only marks a sync when note syncing is switched on. NeedSync makes doWork run a full
        // sync even when Drive reports no changes.
        if (preferences.getBoolean("syncNotes", false)) {
            preferences.edit().putBoolean("NeedSync", true).apply();

            // Without keepLog, the old .sync.log in the notes folder is deleted, so the next run
            // starts a fresh log.
            if (!keepLog) {
                App app = (App) context.getApplicationContext();
                Note logFile = app.dbFolder.findFile(".sync.log");
                if (logFile != null)
                    logFile.delete();
            }
        }
    }

    public static void updateRefreshEnabled(Activity a, ListView listView, int folderType) {

        // Folder type 1 selects the notes flag; any other value selects the backup flag.
        boolean enabled = folderType == 1 ? notesSyncEnabled : backupSyncEnabled;
        SwipeRefreshLayout swipeRefreshLayout = a.findViewById(R.id.swipeRefreshLayout);

        if (swipeRefreshLayout != null) {
            // Pull-to-refresh is allowed only when the list is scrolled to the top
            // (canScrollVertically(-1) is false), swiping is not turned off and no run is in
            // progress.
            swipeRefreshLayout.setEnabled(enabled
                    && listView != null
                    && !App.disableSwipe
                    && !listView.canScrollVertically(-1)
                    && enabled
                    && !syncRunning);
        }
    }

    public static void deleteSyncState(Context context, Note rootNote) {

        // Removing the state file makes the next run pair local and Drive entries by path alone,
        // as on a first sync.
        Note syncFile = FileUtils.fromPath(context, getSyncFilePath(context, rootNote));
        if (syncFile.exists())
            syncFile.delete();
    }

    public static String getSyncFilePath(Context context, Note folder) {
        // The state file lives in the app's private files directory and is keyed only by the root
        // folder's name, for example "<files dir>/notes.sync" for a folder named notes.
        return context.getFilesDir().getPath() + "/" + folder.getName() + ".sync";
    }

    public static String getErrorMessage(Context context, int errorCode) {

        String errorMessage;
        // Example: code 1005 has no case of its own, so it yields the failedToRefreshData text
        // followed by " 1005".
        switch (errorCode) {
            case 1:
                errorMessage = context.getString(R.string.failedAccountConnection);
                break;
            case 2:
                errorMessage = context.getString(R.string.failedConnectionToGDrive);
                break;
            case 3:
                errorMessage = context.getString(R.string.failedGDriveIsLocked);
                break;
            case 4:
                errorMessage = context.getString(R.string.failedGDriveNeedPurchase);
                break;
            case 5:
                errorMessage = context.getString(R.string.failedGDriveDiffPasswords);
                break;
            case 1013:
                errorMessage = context.getString(R.string.failedGDriveDuplicateFilesFound) ;
                break;
            default:
                errorMessage = context.getString(R.string.failedToRefreshData) + " " + errorCode;
        }
        return errorMessage;
    }

    public static void toggleSignIn(App app, Activity a) {

        if (DriveHelper.signedInAccount == null) {
            // The sign-in request asks for the email and the full Drive scope, which the sync
            // needs to list, create, update and delete files.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(a, options);
            // The result comes back to the activity's onActivityResult under request code 1001.
            a.startActivityForResult(client.getSignInIntent(), 1001);
        } else {
            // When an account exists, the button signs out, but only after the user confirms.
            UiUtils.showConfirmDialog(a, R.string.signOut, R.string.signOutMessage, (dialogInterface, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        GoogleSignInOptions signOutOptions =
                                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                        GoogleSignInClient client = GoogleSignIn.getClient(a, signOutOptions);
                        // The preference display is refreshed only after the sign-out call has
                        // finished.
                        client.signOut().addOnCompleteListener(new SignOutCompleteListener(a,
                                s -> SyncWorker2.updateAccountState(a)));

                        // Both roots are switched off at once and their state files deleted, so
                        // signing in again, perhaps with another account, starts without stale
                        // items.
                        notesSyncEnabled = false;
                        backupSyncEnabled = false;
                        notesSyncPreference.setChecked(false);
                        backupSyncPreference.setChecked(false);
                        syncModePreference.setEnabled(false);
                        disableSwipePreference.setEnabled(false);
                        deleteSyncState(a, app.dbFolder);
                        deleteSyncState(a, app.backupFolder);

                        // NeedSync is cleared so no pending sync is attempted without an account.
                        app.prefs.edit().putBoolean("NeedSync", false ).apply();
                        break;
                }
            });
        }

        accountChanged = true;
    }

    public static void startSyncWork(App app, MainActivity a) {

        // a pull that starts no run stops its spinner at once
        if (syncRunning) {
            ((SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
            return;
        }

        // a lock of the cloud root found less than five minutes ago is still respected
        if (lastLockTime != 0 && (System.currentTimeMillis() - lastLockTime <= 300000L)) {
            ((SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
            return;
        }

        SwipeRefreshLayout swipeRefreshLayout = a.findViewById(R.id.swipeRefreshLayout);
        String syncPropName = "";
        // The root to sync follows the current main layout. Any other layout leaves the key empty,
        // getBoolean returns the false default, and the method returns without starting a run.
        if (app.mainLayoutRes == R.layout.activity_main)
            syncPropName = "syncNotes";
        else if (app.mainLayoutRes == R.layout.activity_main_restore)
            syncPropName = "syncBackups";

        boolean sync = app.prefs.getBoolean(syncPropName, false);
        if (!sync) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        Map<String, Object> inputData = new HashMap<>();
        inputData.put(syncPropName, true);

        // Swiping is turned off while the run is queued or running so a second pull cannot start
        // another.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncWorker2.class)
                .setInputData(new Data.Builder().putAll(inputData).build())
                .build();

        WorkManager.getInstance(app).enqueue(workRequest);

        LiveData<WorkInfo> workInfo = WorkManager.getInstance(app)
                .getWorkInfoByIdLiveData(workRequest.getId());

        // The observer is tied to the activity's lifecycle. ENQUEUED and RUNNING updates are
        // skipped, so the body runs once the work reaches any other state.
        workInfo.observe(a, info -> {

            if (info.getState() == WorkInfo.State.RUNNING || info.getState() == WorkInfo.State.ENQUEUED)
                return;

            swipeRefreshLayout.setRefreshing(false);
            // The run is over, so the list can be pulled again.
            swipeRefreshLayout.setEnabled(!App.disableSwipe);

            Data output = info.getOutputData();

            // The list is reloaded only when the worker reported that local files changed; the
            // cast needs the current fragment to be a FolderPagerFragment.
            if (a.currentFragment != null) {
                if (output.getBoolean("Changed", false)) {
                    app.reloadIfChanged(a);
                    ((FolderPagerFragment) a.currentFragment).refreshCurrentTab();
                }
            }

            // A cancelled run carries no output, so its error code reads as 0 and the generic
            // message ends in " 0".
            if (info.getState() != WorkInfo.State.SUCCEEDED) {
                int errorCode = output.getInt("ErrorCode", 0);
                String errorMessage = getErrorMessage(app, errorCode)
                        + ". " + a.getString(R.string.seeSyncLogFile);
                UiUtils.showToast(a, errorMessage, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Logs a string resource as it stands, without formatting arguments.
     */
    public final void logResource(int resourceId) {
        log(getApplicationContext().getString(resourceId));
    }

    /**
     * The resource string is a format pattern; the arguments fill it in through String.format.
     */
    public final void logFormatted(int resourceId, Object... format) {

        String message = getApplicationContext().getString(resourceId);
        log(String.format(message, format));
    }

    public final void log(String message) {
        try {

            // Each message also goes to logcat under the tag "workmng".
            Log.d("workmng", message);

            Date date = new Date();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
            // A line reads "<short date> <time> - <message>" followed by a newline, with the time
            // in the device's 12- or 24-hour format. Exceptions are printed, not thrown, so
            // logging cannot abort a run.
            logStream.write(dateFormat.format(date).getBytes());
            logStream.write(" ".getBytes());
            logStream.write(timeFormat.format(date).getBytes());
            logStream.write(" - ".getBytes());
            logStream.write(message.getBytes());
            logStream.write('\n');
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void logNewLine() {
        try {
            // A blank line separates one run from the next in the appended log.
            logStream.write('\n');
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void closeLog() {
        try {
            logStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void logError(String title, String resourceName, Exception ex) {
        // Produces "title [resource] - exception", leaving out the bracketed part when no resource
        // name is given.
        StringBuilder sb = new StringBuilder(title);
        if (resourceName != null) {
            sb.append(" [").append(resourceName).append("]");
        }
        sb.append(" - ").append(ex.toString());
        log(sb.toString());
    }

    public final void saveState(Note rootNote) {

        String fileName = getSyncFilePath(getApplicationContext(), rootNote);
        // Only items whose Drive file, Drive id, local file and name are consistent are kept; the
        // others are logged and dropped from memory as well as from the file.
        TreeSet<SyncItem> items = new TreeSet<>(syncState.comparator);

        Iterator<SyncItem> iterator = syncState.items.iterator();
        while (iterator.hasNext()) {
            boolean isValidItem = true;
            SyncItem item = iterator.next();
            if (item.driveFile == null) {
                isValidItem = false;
                log("Item.driveFile is empty");
            } else if (!item.driveId.equals(item.driveFile.getId())) {
                isValidItem = false;
                log("Item.driveId and driveFile.getId() is not equals");
            } else if (item.documentFile == null) {
                isValidItem = false;
                log("Item.documentFile is empty");
            } else if (!item.documentFile.exists()) {
                isValidItem = false;
                log("Item.documentFile not exists");
            } else if (item.name.isEmpty()) {
                isValidItem = false;
                log("Item.name is empty");
            }

            if (isValidItem)
                items.add(item);
        }

        // The filtered set is sorted by path then name, so every folder is written before its
        // contents, because a parent's path is a prefix of, and sorts below, its children's path.
        // loadLastState needs this order to resolve each parent id.
        syncState.items = items;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
            // Each record is four UTF strings in a fixed order read back by loadLastState: Drive
            // id, name, checksum or "" for a folder, and parent Drive id or "root" for a child of
            // the root.
            out.writeInt(items.size());
            for (SyncItem item : items) {

                if (item.parent == null)
                    continue;

                out.writeUTF(item.driveFile.getId());
                out.writeUTF(item.name);
                out.writeUTF(item.md5Checksum != null ? item.md5Checksum : "");
                String parentDriveId = ((SyncItem) item.parent).driveId;
                // Writing "root" instead of the root's id lets loadLastState map these children
                // onto whatever id the root has when the state is read.
                if (item.parent == syncState.rootItem)
                    out.writeUTF("root");
                else out.writeUTF(parentDriveId);
            }
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A state that cannot be written marks the run failed, which also keeps NeedSync set
            // for the next run.
            syncFailed = true;
            errorCode = 1005;
            logError("saveNewState", null, ex);
        }
    }


    public final SyncItem getLocalParentItem(LocalEntry localEntry) {

        // Entries directly under the root have an empty path and belong to the root item.
        if (localEntry.path.isEmpty())
            return syncState.rootItem;

        SyncItem parentItem;

        // Trying to find the parent folder in Drive Folders
        // using the path of the local entry
        DriveEntry parentDriveFolder = syncState.driveFolders.get(localEntry.path);
        if (parentDriveFolder == null) {

            // If there is no folder of this name
            // we need to create a file in Drive Cloud
            parentItem = createDriveFile((LocalEntry) localEntry.parent);
        } else {

            // If there is a folder with the same name,
            // trying to find the corresponding item
            SyncItem foundItem = syncState.itemsByDriveId
                    .get(parentDriveFolder.driveFile.getId());

            // If item was not found in Items
            // we need to create an item
            parentItem = foundItem == null
                    ? addNewItem((LocalEntry) localEntry.parent, parentDriveFolder)
                    : foundItem;
        }
        return parentItem;
    }

    public final void renameDriveFile(SyncItem item) {

        // Sends only the new name, so the Drive file keeps its content and parents.
        File updatedFile = new File();
        updatedFile.setName(item.documentFile.getName());

        // The item leaves the sorted set before its name changes and is added back afterwards,
        // because the set's order depends on path and name.
        syncState.items.remove(item);

        try {
            DriveEntry newDriveFolder = null;
            // Folders are also keyed by full path in driveFolders, so the folder entry is taken
            // out under the old path and put back under the new one.
            if (item.isFolder())
                newDriveFolder = syncState.driveFolders.remove(item.getFullPath());

            String oldName = item.path + "/" + item.driveFile.getName();
            item.driveFile = DriveHelper.driveService.files().update(item.driveFile.getId(), updatedFile)
                    .execute();

            item.name = item.documentFile.getName();
            syncState.items.add(item);
            // The local entry under the new path is removed so the later pass does not upload it
            // again as a new file.
            syncState.localEntries.remove(item.getFullPath());

            if (newDriveFolder != null) {
                newDriveFolder.name = item.name;
                syncState.driveFolders.put(newDriveFolder.getFullPath(), newDriveFolder);
            }
            logFormatted(R.string.syncFileRenamedInCloud
                    , oldName, item.getFullPath());
            cloudChanged = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            syncFailed = true;
            errorCode = 1010;
            logError("renameDriveFile", item.name, ex);
        }
    }

    public final void renameItem(SyncItem item) {

        // Removing the Drive entry by id keeps the unmatched-cloud pass from creating the file
        // locally again.
        syncState.driveEntriesById.remove(item.driveFile.getId());
        LocalEntry newLocalFolder = null;
        if (item.isFolder()) {
            newLocalFolder = syncState.localFolders
                    .remove(item.getFullPath());
        }

        syncState.items.remove(item);
        String oldName = item.getFullPath();
        // The local name is taken from Drive; the item is re-sorted and its folder entry re-keyed
        // exactly as in renameDriveFile.
        item.documentFile.renameTo(item.driveFile.getName());
        item.name = item.driveFile.getName();

        if (newLocalFolder != null) {
            newLocalFolder.name = item.name;
            syncState.localFolders.put(newLocalFolder.getFullPath(), newLocalFolder);
        }

        logFormatted(R.string.syncFileRenamed
                , oldName, item.getFullPath());

        syncState.items.add(item);
        // The broadcast tells an open list of the parent folder to refresh.
        notifyListUpdated(item.documentFile.parent);
        localChanged = true;
    }

    public final SyncItem getDriveParentItem(DriveEntry driveEntry) {

        if (driveEntry.path.isEmpty())
            return syncState.rootItem;

        SyncItem parentItem = null;

        // trying to find local folder with same path as
        // the parent drive folder
        LocalEntry parentLocalFolder = syncState.localFolders.get(driveEntry.path);
        // When no local folder exists at the parent's path, it is created from Drive, which
        // recurses up through missing ancestors.
        if (parentLocalFolder == null) {

            // if there is no local parentLocalFolder with same name
            // we need create it locally
            parentItem = createLocalItem((DriveEntry) driveEntry.parent);

        } else {

            // trying to find the corresponding item
            SyncItem key = new SyncItem();
            key.name = parentLocalFolder.name;
            key.path = parentLocalFolder.path;
            Iterator<SyncItem> iterator = syncState.items.tailSet(key).iterator();

            if (iterator.hasNext()) {
                SyncItem nextItem = iterator.next();
                if (nextItem.path.equals(parentLocalFolder.path)
                        && nextItem.name.equals(parentLocalFolder.name))
                    parentItem = nextItem;
            }

            // if the corresponding item is not found,
            // then add new one to the Items
            if (parentItem == null) {
                parentItem = addNewItem(parentLocalFolder, (DriveEntry) driveEntry.parent);
            }
        }
        return parentItem;
    }

    public final void notifyListUpdated(Note folder) {
        if (folder == null)
            return;
        // The broadcast carries the folder's URI; a null folder sends nothing.
        Intent intent = new Intent("sampledev.notepad.action.UPDATE_LIST");
        intent.putExtra("FileUri", folder.getUri().toString());
        getApplicationContext().sendBroadcast(intent);
    }

    public final SyncItem createLocalItem(DriveEntry driveFile) {

        // Removing the entry first is what lets the unmatched-cloud loop skip folders already
        // created here as parents of an earlier entry.
        syncState.driveEntriesById.remove(driveFile.driveFile.getId());
        SyncItem parentItem = getDriveParentItem(driveFile);

        Note parentFolderSF = parentItem.documentFile;
        Note fileSF = parentFolderSF.findFile(driveFile.name);
        if (fileSF != null && fileSF.exists()) {
            // Times are compared in 10-second buckets: 1700000003000 and 1700000009999 both divide
            // to 170000000. A local file at least as recent as the Drive copy keeps its place and
            // the Drive copy is deleted, with null returned.
            long fileTime = driveFile.driveFile.getModifiedTime().getValue() / 10000;
            long localCreateTime = fileSF.lastModified() / 10000;
            if (fileTime <= localCreateTime) {
                logFormatted(R.string.syncDuplicateDeletedInCloud
                        , driveFile.getFullPath());
                try {
                    DriveHelper.driveService.files().delete(driveFile.driveFile.getId()).execute();
                    cloudChanged = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    syncFailed = true;
                    errorCode = 1012;
                }
                return null;
            }
        }

        // Folders become directories; files are created with a generic type and then filled by
        // download.
        fileSF = driveFile.isFolder() ?
                parentFolderSF.createDirectory(driveFile.name)
                : parentFolderSF.createFile("*/*", driveFile.name);

        SyncItem item = new SyncItem();
        item.name = driveFile.name;
        item.path = driveFile.path;
        item.parent = parentItem;
        item.driveId = driveFile.driveFile.getId();
        item.driveFile = driveFile.driveFile;
        item.documentFile = fileSF;
        item.md5Checksum = driveFile.driveFile.getMd5Checksum();

        syncState.items.add(item);
        syncState.itemsByDriveId.put(item.driveId, item);

        // A new folder is registered in localFolders so its children can find it as their parent.
        if (item.isFolder()) {
            LocalEntry parentLocalFolder = syncState.localFolders.get(parentItem.getFullPath());
            LocalEntry newLocalFolder = new LocalEntry(fileSF, parentLocalFolder);
            syncState.localFolders.put(newLocalFolder.getFullPath(), newLocalFolder);
        } else {
            downloadFileContent(item, false);
        }

        // A null Note from createDirectory or createFile is reported under code 1013.
        if (item.documentFile == null) {
            logFormatted(R.string.failedAddLocalFile, item.getFullPath());
            syncFailed = true;
            errorCode = 1013;
        } else {
            logFormatted(R.string.syncFileAddedFromCloud, item.getFullPath());
            notifyListUpdated(item.documentFile.parent);
            localChanged = true;
        }
        return item;
    }

    public final boolean isSameModifiedTime(File driveFile, Note localFile) {
        // Both times are floored to 10-second units before comparing, so differences within the
        // same 10-second window count as equal.
        return driveFile.getModifiedTime().getValue() / 10000
                == localFile.lastModified() / 10000;
    }

    public final void uploadFileContent(SyncItem item, boolean logEvent) {

        try (InputStream sourceInputStream = FileUtils.openInputStream(getApplicationContext(), item.documentFile)) {
            // The mime type comes from the Drive file, which createDriveFile fills from the
            // metadata it sent.
            String mimeType = item.driveFile.getMimeType();
            InputStreamContent mediaContent = new InputStreamContent(mimeType, sourceInputStream);
            File updated = new File();
            // The Drive modified time is set to the local file's time, so isSameModifiedTime holds
            // on the next run.
            updated.setModifiedTime(
                    new DateTime(false, item.documentFile.lastModified(), null));
            DriveHelper.driveService.files().update(item.driveFile.getId(), updated, mediaContent)
                    .execute();
            sourceInputStream.close();

            item.driveFile.setModifiedTime(updated.getModifiedTime());
            // The checksum is recomputed from the local file and copied onto the Drive file, so
            // the next run's checksum comparison sees no change; this also gives a new file item a
            // checksum, making isFolder false.
            item.md5Checksum = FileUtils.getMd5(getApplicationContext(), item.documentFile);
            item.driveFile.setMd5Checksum(item.md5Checksum);

            if (logEvent)
                logFormatted(R.string.syncFileUpdatedToCloud, item.getFullPath());
            cloudChanged = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            syncFailed = true;
            errorCode = 1009;
            logError("updateDriveFileContent", item.name, ex);
        }
    }

    public final void downloadFileContent(SyncItem item, boolean logEvent) {
        try (
            InputStream sourceInputStream =
                    DriveHelper.driveService.files().get(item.driveFile.getId())
                            .executeMediaAsInputStream();
            OutputStream targetOutputStream =
                    FileUtils.openOutputStream(getApplicationContext(), item.documentFile)) {
            FileUtils.copyStream(sourceInputStream, targetOutputStream);
            sourceInputStream.close();
            targetOutputStream.close();
            // The local time is set to the Drive time floored to whole seconds, e.g. 1700000000123
            // becomes 1700000000000; flooring to seconds cannot cross a 10-second boundary, so the
            // times still compare equal next run.
            long lmt = item.driveFile.getModifiedTime().getValue();
            item.documentFile.setLastModified(lmt / 1000 * 1000);
            // Storing the Drive checksum records this version as the last synced one.
            item.md5Checksum = item.driveFile.getMd5Checksum();

            if (logEvent)
                logFormatted(R.string.syncFileUpdatedFromCloud
                        , item.getFullPath());
            localChanged = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            syncFailed = true;
            errorCode = 1008;
            logError("updateLocalFileContent", item.name, ex);
        }
    }

    /**
     * Pairs a local entry and a Drive entry at the same path that have no saved item, and marks
     * both visited so later passes skip them.
     */
    public final SyncItem addNewItem(LocalEntry localEntry, DriveEntry driveFile) {

        // Setting structureChanged makes syncRoot save the state even when no content moved.
        structureChanged = true;
        SyncItem item = new SyncItem();
        item.name = driveFile.name;
        item.path = driveFile.path;
        item.documentFile = localEntry.documentFile;
        item.driveFile = driveFile.driveFile;
        item.driveId = item.driveFile.getId();

        localEntry.visited = true;
        driveFile.visited = true;

        if (driveFile.isFolder()) {
            item.parent = getDriveParentItem(driveFile);
        } else {
            // Equal 10-second buckets adopt the Drive checksum without transfer; a newer Drive
            // file is downloaded and a newer local file uploaded, with the parent taken from the
            // side whose content wins.
            long driveTime = driveFile.driveFile.getModifiedTime().getValue() / 10000;
            long fileTime = localEntry.documentFile.lastModified() / 10000;
            if (driveTime == fileTime) {
                item.md5Checksum = driveFile.driveFile.getMd5Checksum();
                item.parent = getDriveParentItem(driveFile);

                // item is created, but parent is not same
                SyncItem localParent = getLocalParentItem(localEntry);
                if (localParent != item.parent) {
                    log("addNewItem: "
                            + (localParent.documentFile == ((SyncItem) item.parent).documentFile ?
                            "different parents are actually the same for item " :
                            "Parent for driveFile not equal for localFile. Item is ")
                            + item.getFullPath());
                }
            } else if (driveTime > fileTime) {
                item.parent = getDriveParentItem(driveFile);
                downloadFileContent(item, true);
            } else {
                item.parent = getLocalParentItem(localEntry);
                uploadFileContent(item, true);
            }
        }

        syncState.items.add(item);
        syncState.itemsByDriveId.put(item.driveId, item);
        return item;
    }

    public final void moveItem(SyncItem item, DriveEntry driveFile) {

        String oldPath = item.getFullPath();
        // The Drive entry is removed by id so the unmatched-cloud pass does not create the file
        // again.
        syncState.driveEntriesById.remove(driveFile.driveFile.getId());

        item.parent = getDriveParentItem(driveFile);
        // The local file moves into the folder matching the Drive parent; the returned Note
        // replaces the old one, and the item is re-sorted around the path change.
        item.documentFile = FileUtils.moveToFolder(getApplicationContext(), item.documentFile,
                ((SyncItem) item.parent).documentFile);

        syncState.items.remove(item);
        item.driveFile = driveFile.driveFile;
        item.path = item.parent.getFullPath();
        syncState.items.add(item);

        logFormatted(R.string.syncFileMoved, oldPath, item.path);
        localChanged = true;
    }

    public final boolean syncRoot(Note rootDocument, String driveRootProp) {

        // after a failed root nothing more is synced (this run would forget the lock time seen)
        if (syncFailed)
            return false;
        localChanged = false;
        cloudChanged = false;

        // The Drive root is found in order: stored id if not trashed, a folder tagged with this
        // package's system-name property, a folder with the same name, and finally a newly created
        // folder.
        String rootId = preferences.getString(driveRootProp, "");
        File rootDriveFile = null;
        if (!rootId.isEmpty()) {
            rootDriveFile = DriveHelper.getFileById(rootId);
            if (rootDriveFile != null && rootDriveFile.getTrashed())
                rootDriveFile = null;
        }

        if (rootDriveFile == null)
            rootDriveFile = DriveHelper.findFolderBySystemName(
                    rootDocument.getName(), getApplicationContext().getPackageName());

        if (rootDriveFile == null)
            rootDriveFile = DriveHelper.findFolderByName(rootDocument.getName());

        if (rootDriveFile == null) {
            File folderMetadata = new File();
            folderMetadata.setName(rootDocument.getName());
            folderMetadata.setMimeType("application/vnd.google-apps.folder");
            try {
                rootDriveFile = DriveHelper.driveService.files().create(folderMetadata)
                        .setFields("id")
                        .execute();
            } catch (Exception ex) {
                ex.printStackTrace();
                rootDriveFile = null;
            }
        }

        // the Drive folder can be neither found nor created: no connection to Drive
        if (rootDriveFile == null) {
            syncFailed = true;
            errorCode = 2;
            return false;
        }

        rootId = rootDriveFile.getId();
        // The stored id is updated only when it changed, so a root found by property or name is
        // used directly next time.
        if (!rootId.equals(preferences.getString(driveRootProp, ""))) {
            preferences.edit().putString(driveRootProp, rootId)
                    .apply();
        }

        // The root is read again to get its properties, since creation asked only for the id.
        rootDriveFile = DriveHelper.getFileById(rootId);

        Map<String, String> driveFileProperties = rootDriveFile.getProperties();
        // A root without properties is given the system-name property, which the lock write below
        // stores on Drive so the root can be found by it later.
        if (driveFileProperties == null) {
            driveFileProperties = new HashMap<>();
            driveFileProperties.put(getApplicationContext().getPackageName() + ".systemName",
                    rootDocument.getName());
        }

        if (driveFileProperties.containsKey("LastLockTime")) {
            try {
                lastLockTime = Long.parseLong(driveFileProperties.get("LastLockTime"));
            } catch (NumberFormatException ex) {
                lastLockTime = 0;
            }

            // the root folder stays locked for five minutes
            if (System.currentTimeMillis() - lastLockTime <= 300000L) {
                logResource(R.string.syncRootIsLocked);
                if (lastLockTime == 0)
                    lastLockTime = System.currentTimeMillis();
                errorCode = 3;
                syncFailed = true;
                return false;
            }
        }

        // The current time is written as the lock; if the properties cannot be updated the root is
        // not synced and code 1002 is set.
        driveFileProperties.put("LastLockTime", "" + System.currentTimeMillis());
        if (DriveHelper.updateProperties(rootId, driveFileProperties)) {
            // the root folder deleted because of duplicates is not unlocked
            boolean unlockRoot = true;
            try {
                syncState = new SyncState(rootDocument, rootId);

                // finding all files and folders in Drive Cloud (by scanning)
                DriveEntry root = new DriveEntry(rootDriveFile, null);
                root.name = "";
                listDriveFiles(rootId, root);
                // A duplicate path in Drive (code 1013) makes the whole Drive root and the local
                // state file be deleted, so the next run starts without saved items and with a new
                // root.
                if (syncFailed) {
                    if (errorCode == 1013) {
                        try {
                            DriveHelper.driveService.files().delete(rootDriveFile.getId()).execute();
                        } catch (Exception ex) {
                            log("Error when deleting root folder with duplicates");
                        }

                        deleteLocalSyncFile(rootDocument);
                        unlockRoot = false;
                    }
                    return false;
                }

                // getting list of files and folders from local storage
                LocalEntry localRoot = new LocalEntry(rootDocument, null);
                localRoot.name = "";
                scanLocalTree(localRoot);

                // Results: 1 means same or missing password data, 2 different passwords or an
                // error, 3 local password newer with cloud .locked files deleted, 4 cloud password
                // newer with local .locked files deleted.
                int comparePasswordResult = comparePasswords();
                if (comparePasswordResult == 2) {
                    logResource(R.string.syncDiffPasswords);
                    errorCode = 5;
                    syncFailed = true;
                    return false;
                }

                // the drive tree is read again after the locked files were deleted in the cloud
                if (comparePasswordResult == 3) {
                    // The maps are cleared first because listDriveFiles treats an already-known
                    // full path as a duplicate and would fail with 1013.
                    syncState.driveEntriesById.clear();
                    syncState.driveEntriesByName.clear();
                    syncState.driveFolders.clear();
                    listDriveFiles(rootId, root);
                    // the local tree is read again after the locked files were deleted locally
                } else if (comparePasswordResult == 4) {
                    // The local maps are cleared so entries of the deleted .locked files do not
                    // survive the rescan.
                    syncState.localEntries.clear();
                    syncState.localFolders.clear();
                    scanLocalTree(localRoot);
                }

                // load the state from the last successful synchronization
                // with Drive Cloud
                if (!loadLastState(rootDriveFile))
                    return false;

                structureChanged = false;

                // items marked for removal will be saved here
                ArrayList<SyncItem> removalItems = new ArrayList<>();
                // items whose path differs from the path in Drive Cloud will be saved here
                ArrayList<Pair> pathChanged = new ArrayList<>();

                // looking for files that exist both in our list
                // and in the list of files from the last synchronization
                // in order to find changes in file path or
                // to determine that the file has been modified
                Iterator<SyncItem> siIter = syncState.items.iterator();
                while (siIter.hasNext()) {

                    if (syncFailed)
                        break;

                    SyncItem item = siIter.next();

                    // Matched Drive and local entries are removed from their maps here, so
                    // whatever is left afterwards is new on that side.
                    DriveEntry driveFile =
                            syncState.driveEntriesById.get(item.driveId);
                    if (driveFile == null) {
                        // if nothing is found by id, the full path is used
                        driveFile = syncState.driveEntriesByName.get(item.getFullPath());
                        if (driveFile != null)
                            item.driveId = driveFile.driveFile.getId();
                    }
                    if (driveFile != null) {
                        item.driveFile = driveFile.driveFile;
                        syncState.driveEntriesById.remove(item.driveId);
                    }

                    LocalEntry localFile =
                            syncState.localEntries.get(item.getFullPath());
                    if (localFile != null) {
                        item.documentFile = localFile.documentFile;
                        syncState.localEntries.remove(item.getFullPath());
                    }

                    // Saved items receive a local file only in this loop, so an item without one
                    // has no local entry at its path; the merge and cloud-deletion passes below
                    // handle it.
                    if (item.documentFile == null) {
                        continue;
                    }

                    // A local file whose Drive copy is gone is queued for local deletion.
                    if (item.driveFile == null) {
                        item.pendingRemoval = true;
                        localFile.visited = true;
                        item.visited = true;
                    } else {
                        item.visited = true;
                        localFile.visited = true;
                        driveFile.visited = true;
                        if (!item.isFolder()
                                || localFile.documentFile.listFiles().length <= 0) {

                            if (!item.isFolder()) {
                                // comparing md5 and modifiedTime to detect modifications
                                if (item.name.equals(".notepad.ini") && comparePasswordResult != 1) {
                                    if (comparePasswordResult != 4)
                                        uploadFileContent(item, true);
                                    else downloadFileContent(item, true);
                                } else if (item.md5Checksum.equals(item.driveFile.getMd5Checksum())) {
                                    if (!isSameModifiedTime(item.driveFile, item.documentFile))
                                        uploadFileContent(item, true);
                                } else downloadFileContent(item, true);
                            }

                            // A path differing from the Drive path is applied after the loop,
                            // since renaming or moving re-sorts the set being iterated.
                            if (!item.getFullPath().equals(
                                    driveFile.getFullPath()))
                                pathChanged.add(new Pair(item, driveFile));
                            continue;
                        }

                        // if local folder contains documents check it full path
                        // (may be it was moved)
                        if (item.getFullPath().equals(driveFile.getFullPath()))
                            continue;
                        // A non-empty local folder whose Drive path differs is queued for
                        // deletion, which deleteLocalFile cancels for non-empty folders.
                        item.pendingRemoval = true;
                    }
                    removalItems.add(item);
                }

                // for all files presented in both lists, change the path
                for (Pair pair : pathChanged) {
                    SyncItem item = (SyncItem) pair.first;
                    DriveEntry driveEntry = (DriveEntry) pair.second;
                    // A different name in the same folder is a rename only; a different folder and
                    // name is renamed and then moved; the same name in a different folder is moved
                    // only.
                    if (!item.name.equals(item.driveFile.getName())) {
                        // a renamed item with the same folder is not moved
                        if (item.path.equals(driveEntry.path)) {
                            renameItem(item);
                            continue;
                        }
                        renameItem(item);
                    }
                    moveItem(item, driveEntry);
                }

                // getting rid of duplicates
                HashMap<String, SyncItem> itemsMap = new HashMap<>();

                siIter = syncState.items.iterator();
                while (siIter.hasNext()) {
                    if (syncFailed)
                        break;

                    SyncItem item = siIter.next();

                    // Drive files that have no local file are keyed by "checksum-size", e.g.
                    // "<md5>-120" for a 120-byte file, to recognise them among local files that
                    // are new.
                    if (item.driveFile != null && !item.isFolder() &&
                            item.documentFile == null && !item.pendingRemoval) {
                        itemsMap.put(item.md5Checksum + "-" + item.driveFile.getSize(), item);
                    }
                }

                ArrayList<Pair> mergingItems = new ArrayList<>();

                Iterator<LocalEntry> lfIter = syncState.localEntries.values().iterator();
                while (lfIter.hasNext()) {

                    if (syncFailed)
                        break;

                    LocalEntry localFile = lfIter.next();
                    if (!localFile.isFolder()) {
                        SyncItem similarItem = itemsMap.get(
                                FileUtils.getMd5(getApplicationContext(), localFile.documentFile)
                                        + "-" + localFile.documentFile.length());
                        // A local file with the same checksum and length is taken to be that file
                        // moved or renamed locally. Setting documentFile means a second identical
                        // local file cannot claim the same item.
                        if (similarItem != null && similarItem.documentFile == null) {
                            similarItem.documentFile = localFile.documentFile;
                            mergingItems.add(new Pair(similarItem, localFile));
                        }
                    }
                }

                for (Pair pair : mergingItems) {

                    if (syncFailed)
                        break;

                    SyncItem item = (SyncItem) pair.first;
                    LocalEntry localFile = (LocalEntry) pair.second;

                    SyncItem parent = getLocalParentItem(localFile);
                    // Same name means a move in Drive, same folder means a rename; when both
                    // differ, the item keeps its Drive copy and the local file is still uploaded
                    // later as a new entry.
                    if (item.name.equals(localFile.name)) {
                        item.documentFile = localFile.documentFile;
                        moveDriveFile(item, parent);
                        syncState.localEntries.remove(localFile.getFullPath());
                    } else if (item.path.equals(localFile.path)) {
                        item.documentFile = localFile.documentFile;
                        renameDriveFile(item);
                        syncState.localEntries.remove(localFile.getFullPath());
                    }
                }
                mergingItems.clear();

                // deleting local files which are missing in Drive Cloud
                Collections.reverse(removalItems);
                for (SyncItem item : removalItems) {
                    if (syncFailed)
                        break;

                    if (item.documentFile.exists()) {
                        deleteLocalFile(item);
                    }
                }
                removalItems.clear();

                // entries which exist in Drive Cloud but have no items
                ArrayList<SyncNode> unmatchedEntries = new ArrayList<>();
                Iterator<DriveEntry> driveCloudEntriesIter = syncState.driveEntriesById.values().iterator();
                while (driveCloudEntriesIter.hasNext()) {

                    DriveEntry driveCloudEntry = driveCloudEntriesIter.next();
                    if (syncFailed)
                        break;

                    // Entries already paired through parent lookups in addNewItem are marked
                    // visited and skipped.
                    if (driveCloudEntry.visited)
                        continue;

                    LocalEntry localEntry = syncState.localEntries.get(driveCloudEntry.getFullPath());
                    // A local entry at the same path is paired instead of being downloaded, and
                    // removed so it is not also uploaded.
                    if (localEntry != null) {
                        addNewItem(localEntry, driveCloudEntry);
                    } else {
                        unmatchedEntries.add(driveCloudEntry);
                    }

                    if (localEntry != null)
                        syncState.localEntries.remove(localEntry.getFullPath());
                }

                // entries missing locally are created in local storage
                for (SyncNode entry : unmatchedEntries) {
                    if (syncFailed)
                        break;
                    // a folder already created for one of its children is not created again
                    if (!syncState.driveEntriesById.containsKey(((DriveEntry) entry).driveFile.getId()))
                        continue;
                    createLocalItem((DriveEntry) entry);
                }
                unmatchedEntries.clear();

                // local entries which were not visited are created in Drive Cloud
                for (LocalEntry localEntry : syncState.localEntries.values()) {
                    if (syncFailed)
                        break;
                    if (localEntry.visited)
                        continue;
                    unmatchedEntries.add(localEntry);
                }

                for (SyncNode entry : unmatchedEntries) {
                    if (syncFailed)
                        break;
                    createDriveFile((LocalEntry) entry);
                }
                unmatchedEntries.clear();

                // items without local files are deleted in Drive Cloud
                Iterator<SyncItem> itemsIter =
                        syncState.items.iterator();
                while (itemsIter.hasNext()) {
                    if (syncFailed)
                        break;

                    SyncItem item = itemsIter.next();
                    if (item.documentFile == null) {
                        removalItems.add(item);
                        item.pendingRemoval = true;
                    }
                }

                // Reversed so files and subfolders are deleted in Drive before their folders.
                Collections.reverse(removalItems);
                for (SyncItem item : removalItems) {

                    if (syncFailed)
                        break;

                    // A local file now present at the item's path, for example one created during
                    // this run, keeps its Drive copy.
                    LocalEntry localFile = syncState.localEntries.get(item.getFullPath());
                    if (localFile != null
                            && localFile.documentFile.exists())
                        continue;

                    if (item.driveFile != null) {
                        deleteDriveFile(item);
                    }
                    syncState.items.remove(item);
                }

                if (removalItems.size() > 0)
                    structureChanged = true;
                removalItems.clear();

                if (syncFailed)
                    return false;

                // The state file is written only when something changed in this run.
                if (localChanged || cloudChanged || structureChanged) {
                    saveState(rootDocument);
                }

                // The local tree is read again so the check below sees the files as they now are
                // on disk.
                syncState.localEntries.clear();
                syncState.localFolders.clear();
                scanLocalTree(localRoot);

                // every item must have a local entry after the synchronization
                Iterator<SyncItem> checkIter = syncState.items.iterator();
                while (checkIter.hasNext()) {

                    if (syncFailed)
                        break;

                    SyncItem si = checkIter.next();
                    // An item with no local file at its path fails the run with code 1003, leaving
                    // NeedSync set for the next run.
                    if (syncState.localEntries.get(si.getFullPath()) == null) {
                        logResource(R.string.syncStatusNotValid);
                        errorCode = 1003;
                        syncFailed = true;
                        break;
                    }
                }

                // Only local changes are reported, because doWork uses the result to tell the
                // screen to reload its list.
                return localChanged;
            } finally {
                if (unlockRoot) {
                    driveFileProperties.put("LastLockTime", "0");
                    DriveHelper.updateProperties(rootId, driveFileProperties);
                }
            }
        } else {
            logResource(R.string.syncCanNotLockRoot);
            syncFailed = true;
            errorCode = 1002;
            return false;
        }
    }

    public final void moveDriveFile(SyncItem item, SyncItem parent) {

        String oldName = item.getFullPath();
        String parentDriveId = parent.driveFile.getId();

        syncState.items.remove(item);
        try {
            // The first listed parent is replaced by the new one, moving the file in Drive without
            // uploading it again.
            Drive.Files.Update updateRequest = DriveHelper.driveService.files()
                    .update(item.driveFile.getId(), null);
            updateRequest.setRemoveParents(item.driveFile.getParents().get(0));
            updateRequest.setAddParents(parentDriveId);
            updateRequest.execute();

            // The parents are updated on the cached Drive file so later moves in this run remove
            // the correct parent.
            item.driveFile.setParents(Collections.singletonList(parentDriveId));
            item.path = parent.getFullPath();
            item.parent = parent;
            syncState.items.add(item);
            // The local entry at the new path is removed so it is not uploaded as a new file.
            syncState.localEntries.remove(item.getFullPath());

            logFormatted(R.string.syncFileMovedInCloud, oldName, item.path);
            cloudChanged = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            syncFailed = true;
            errorCode = 1011;
            logError("moveDriveFile", item.name, ex);
        }
    }

    public final void deleteDriveFile(SyncItem item) {

        // we never delete settings file!
        if (item.name.equals(".notepad.ini"))
            return;

        // if item is folder check local folder (may rename or moved)
        if (item.isFolder()) {
            // A folder that still exists locally at the same path is kept, bound to that local
            // folder, and taken off the removal queue.
            LocalEntry localFolder = syncState.localFolders.get(item.getFullPath());
            if (localFolder != null) {
                item.documentFile = localFolder.documentFile;
                log(String.format("deleteDriveFile: folder \"%s\" is not empty - deletion canceled"
                        , item.getFullPath()));
                item.pendingRemoval = false;
                return;
            }
        }

        // The item is removed from every map before the Drive call, so the later passes do not see
        // it again.
        syncState.localEntries.remove(item.getFullPath());
        try {
            if (item.isFolder())
                syncState.driveFolders.remove(item.getFullPath());
            syncState.driveEntriesById.remove(item.driveFile.getId());
            syncState.itemsByDriveId.remove(item.driveFile.getId());
            syncState.items.remove(item);

            DriveHelper.driveService.files().delete(item.driveFile.getId()).execute();
            cloudChanged = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            syncFailed = true;
            errorCode = 1012;
            logError("deleteDriveFile", item.name, ex);
        }

        logFormatted(R.string.syncFileDeletedInCloud, item.getFullPath());
    }

    public final void deleteLockedDriveFiles() {

        for (DriveEntry driveFile : syncState.driveEntriesById.values()) {
            // Only names ending in ".locked" are deleted.
            if (!driveFile.name.endsWith(".locked"))
                continue;

            if (syncFailed)
                break;

            try {
                DriveHelper.driveService.files().delete(driveFile.driveFile.getId()).execute();
                cloudChanged = true;
            } catch (GoogleJsonResponseException ex) {
                // this error is ignored
            } catch (Exception ex) {
                syncFailed = true;
                errorCode = 1012;
                ex.printStackTrace();
            }
        }
    }

    public final int comparePasswords() {

        LocalEntry localIni = syncState.iniLocalEntry;
        DriveEntry driveIni = syncState.iniDriveEntry;
        if (driveIni != null && localIni != null) {
            // Equal modified times mean the settings file is unchanged, so no download is needed.
            if (isSameModifiedTime(driveIni.driveFile, localIni.documentFile))
                return 1;
            // The cloud settings file is downloaded to a temporary file in the private files
            // directory so its properties can be read, then deleted.
            String tmpFileStr = getApplicationContext().getFilesDir().getPath() + "/.notepad.ini";
            java.io.File tmpFile = new java.io.File(tmpFileStr);
            try {
                if (!tmpFile.exists())
                    tmpFile.createNewFile();
                Note targetTmpFile = FileUtils.fromPath(getApplicationContext(), tmpFileStr);
                try (InputStream iniInputStream =
                        DriveHelper.driveService.files().get(driveIni.driveFile.getId()).executeMediaAsInputStream();
                OutputStream iniOutputStream =
                        FileUtils.openOutputStream(getApplicationContext(), targetTmpFile)) {
                FileUtils.copyStream(iniInputStream, iniOutputStream);
                iniInputStream.close();
                iniOutputStream.close();
                }

                Properties cloudProps = App.loadProperties(getApplicationContext(), targetTmpFile);
                Properties localProps = App.loadProperties(getApplicationContext(), localIni.documentFile);
                String cloudPassword = cloudProps.getProperty("EncrypedPassword", "");
                String localPassword = localProps.getProperty("EncrypedPassword", "");

                tmpFile.delete();

                // Equal stored passwords mean no conflict.
                if (cloudPassword.equals(localPassword))
                    return 1;

                String cloudCreated = cloudProps.getProperty("PasswordCreated", "");
                String localCreated = localProps.getProperty("PasswordCreated", "");
                // The creation stamps are compared as strings: cloud "5" against local "3" gives
                // result 4 and local locked files are released; the reverse gives 3 and cloud
                // locked files are deleted. An empty local stamp sorts below any cloud stamp.
                if (!cloudCreated.equals(localCreated)) {
                    if (cloudCreated.compareTo(localCreated) > 0) {
                        releaseLocalLocks();
                        return 4;
                    } else {
                        deleteLockedDriveFiles();
                        return 3;
                    }
                } else if (!cloudPassword.equals(localPassword)) {
                    // Reached only when both stamps are equal but the passwords differ, which
                    // syncRoot reports with code 5.
                    return 2;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                tmpFile.delete();
                syncFailed = true;
                errorCode = 1008;
                // A failed download or read is reported as different passwords, with code 1008.
                return 2;
            }
        }

        return 1;
    }

    public final void releaseLocalLocks() {

        ArrayList<LocalEntry> itemsToDelete = new ArrayList<>();
        // Local files ending in ".locked" are deleted; their entries stay in localEntries until
        // syncRoot rescans for result 4.
        for (LocalEntry localFile : syncState.localEntries.values()) {
            if (localFile.name.endsWith(".locked")) {
                if (localFile.documentFile.exists())
                    localFile.documentFile.delete();
                localChanged = true;
            }
        }

        Collections.reverse(itemsToDelete);
        for (LocalEntry item : itemsToDelete) {
        }
    }

    public final boolean hasRemoteChanges() {

        String pageToken = preferences.getString("StartPageTocken", "");
        boolean hasChanges = false;
        // Without a saved page token, as on the first run, changes are assumed.
        if (pageToken.isEmpty()) {
            return true;
        }

        try {
            // Changes since the saved token cover the whole Drive account, not just the synced
            // roots; a single change on the first page is enough to sync.
            ChangeList changeList = DriveHelper.driveService.changes().list(pageToken)
                    .setFields("changes")
                    .execute();
            hasChanges = changeList.getChanges().size() > 0;
        } catch (IOException ex) {
            errorCode = 2;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hasChanges;
    }

    public final void deleteLocalSyncFile(Note rootFolder) {

        // Removes the same state file as deleteSyncState, through java.io.File.
        String syncFilePath = getSyncFilePath(getApplicationContext(), rootFolder);
        java.io.File syncFile = new java.io.File(syncFilePath);
        if (syncFile.exists())
            syncFile.delete();
    }

    public final boolean loadLastState(File rootDriveFile) {

        String fileName = getSyncFilePath(getApplicationContext(), syncState.rootDocument);
        // The root item is registered by its current id, but kept out of the sorted items.
        SyncItem rootItem = new SyncItem();
        rootItem.documentFile = syncState.rootDocument;
        rootItem.driveId = syncState.rootId;
        rootItem.driveFile = rootDriveFile;
        syncState.itemsByDriveId.put(
                rootDriveFile.getId(), rootItem);
        syncState.rootItem = rootItem;

        java.io.File file = new java.io.File(fileName);
        // With no state file, or with either tree empty, no items are loaded. An emptied side is
        // then refilled from the other instead of the saved items deleting every file on the full
        // side.
        if (!file.exists()
                || syncState.driveEntriesById.size() == 0
                || syncState.localEntries.size() == 0
        )
            return true;

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
            int itemCount = in.readInt();
            String driveId = rootDriveFile.getId();
            String folderFullPath = "";
            for (int i = 0; i < itemCount; i++) {
                String id = in.readUTF();
                String name = in.readUTF();
                String md5 = in.readUTF();
                String parentId = in.readUTF();
                // Records of one folder are consecutive, so the parent is looked up only when the
                // parent id changes; "root" maps to the current root id.
                if (!parentId.equals(driveId)) {
                    if (parentId.equals("root"))
                        parentId = syncState.rootId;
                    // The parent must have been read earlier, which the order written by saveState
                    // provides.
                    rootItem = syncState.itemsByDriveId.get(parentId);
                    if (rootItem == null) {
                        log( "loadLastState: parent not found");
                        throw new Exception("loadLastState: parent not found");
                    }
                    String path = rootItem.getFullPath();
                    if (!path.equals(folderFullPath)) {
                        folderFullPath = path;
                    }
                    driveId = parentId;
                }
                SyncItem item = new SyncItem();
                item.parent = rootItem;
                item.name = name;
                if (!item.name.isEmpty()) {
                    item.path = folderFullPath;
                    // An empty checksum leaves md5Checksum null, so the loaded item counts as a
                    // folder.
                    if (!md5.isEmpty())
                        item.md5Checksum = md5;
                    item.driveId = id;

                    syncState.items.add(item);
                    syncState.itemsByDriveId.put(id, item);
                } else {
                    log( "loadLastState: Blank item name");
                    throw new Exception("loadLastState: Blank item name");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // An unreadable or inconsistent state file fails this root with code 1004.
            syncFailed = true;
            errorCode = 1004;
            return false;
        }
        return true;
    }

    public final void listDriveFiles(String rootId, DriveEntry parent) {

        if (syncFailed)
            return;

        // Each folder, the root included under the empty path, is registered by full path before
        // its children are listed.
        syncState.driveFolders.put(parent.getFullPath(), parent);

        String fileFields = "nextPageToken, files(id, name, parents, mimeType, modifiedTime, md5Checksum, size)";

        String pageToken = null;
        FileList result = null;
        // Results come in pages; the loop follows nextPageToken until none remains.
        do {
            try {
                result = DriveHelper.driveService.files().list()
                        .setSpaces("drive")
                        .setQ("'" + rootId + "' in parents and not trashed")
                        .setFields(fileFields)
                        .setPageToken(pageToken)
                        .execute();
                pageToken = result.getNextPageToken();
            } catch (Exception ex) {
                ex.printStackTrace();
                // an unread page would make its files look deleted: the sync fails
                syncFailed = true;
                errorCode = 2;
                return;
            }
            Iterator iterator = result.getFiles().iterator();

            while (iterator.hasNext()) {

                File driveFile = (File) iterator.next();
                // Native Google documents other than folders are skipped: they have no
                // downloadable binary content or checksum.
                if (driveFile.getMimeType().contains("application/vnd.google-apps.")
                        && !driveFile.getMimeType().equals("application/vnd.google-apps.folder")) {
                    continue;
                }

                DriveEntry de = new DriveEntry(driveFile, parent);

                DriveEntry existingItem =
                        syncState.driveEntriesByName.get(de.getFullPath());
                // Two Drive entries at the same full path fail the sync with code 1013; syncRoot
                // then deletes the Drive root.
                if (existingItem != null) {
                    syncFailed = true;
                    errorCode = 1013;
                    break;
                }

                syncState.driveEntriesByName.put(de.getFullPath(), de);
                syncState.driveEntriesById.put(driveFile.getId(), de);
                // Only the settings file directly under the root is used for the password check.
                if (parent.name.isEmpty()
                        && de.name.equals(".notepad.ini"))
                    syncState.iniDriveEntry = de;
                // Subfolders are listed depth-first with their own id as the query's parent.
                if (driveFile.getMimeType().equals("application/vnd.google-apps.folder"))
                    listDriveFiles(driveFile.getId(), de);
            }
        } while (pageToken != null && !syncFailed);
    }

    public final void scanLocalTree(LocalEntry parent) {

        // The root is registered under the empty path, so entries directly under it find it as
        // their parent folder.
        syncState.localFolders.put(parent.getFullPath(), parent);
        for (Note documentFile : parent.documentFile.listFiles()) {

            if (syncFailed)
                break;

            // The sync log is never synced.
            if (documentFile.getName().equals(".sync.log"))
                continue;

            LocalEntry le = new LocalEntry(documentFile, parent);
            syncState.localEntries.put(le.getFullPath(), le);

            if (parent.name.isEmpty()
                    && le.name.equals(".notepad.ini"))
                syncState.iniLocalEntry = le;

            if (documentFile.isDirectory())
                scanLocalTree(le);
        }
    }

    public final void deleteLocalFile(SyncItem item) {

        // we never delete settings file!
        if (item.name.equals(".notepad.ini"))
            return;

        Note documentFile = item.documentFile;
        // A folder that still has contents is kept; when its Drive copy is also gone, the old item
        // is dropped and the folder is uploaded again.
        if (documentFile.isDirectory()
                && documentFile.listFiles().length > 0) {
            log(String.format("deleteLocalFile: folder \"%s\" is not empty - deletion canceled"
                    , item.getFullPath()));
            item.pendingRemoval = false;

            if (item.driveFile == null) {
                LocalEntry localFolder = syncState.localFolders.get(item.getFullPath());
                syncState.items.remove(item);
                createDriveFile(localFolder);
            }
            return;
        } else if (documentFile.isDirectory()) {
            syncState.localFolders.remove(item.getFullPath());
        }

        // The item leaves every map before the file is deleted, so the later passes do not see it
        // again.
        syncState.localEntries.remove(item.getFullPath());
        syncState.items.remove(item);
        syncState.itemsByDriveId.remove(item.driveId);

        if (documentFile.exists()) {
            documentFile.delete();
            localChanged = true;
        }
        logFormatted(R.string.syncFileDeleted, item.getFullPath());
    }


    public final SyncItem createDriveFile(LocalEntry localEntry) {

        // Removing the entry first keeps the later upload pass from processing it again after it
        // was created as someone's parent.
        syncState.localEntries.remove(localEntry.getFullPath());

        if (localEntry.isFolder()) {
            // A folder created earlier in this run as a parent is returned as it stands; if its
            // item's path differs from the entry's, the run fails with code 1006.
            DriveEntry existingFolder = syncState.driveFolders.get(localEntry.getFullPath());
            if (existingFolder != null) {

                SyncItem existingItem = syncState.itemsByDriveId.get(existingFolder.driveFile.getId());
                if (existingItem != null) {

                    String createdPath = existingItem.getFullPath();
                    String targetPath = localEntry.getFullPath();
                    if (!createdPath.equals(targetPath)) {
                        log("addDriveFile: item.getFullName() and localFile.getFullName is not equals");
                        syncFailed = true;
                        errorCode = 1006;
                    }
                    return existingItem;
                }
            }
        }

        SyncItem parent = getLocalParentItem(localEntry);
        String parentDriveId = parent.driveId;

        File fileMetadata = new File();

        fileMetadata.setName(localEntry.name);
        fileMetadata.setParents(Collections.singletonList(parentDriveId));
        // Folders get the Drive folder type; files keep their local mime type.
        fileMetadata.setMimeType(localEntry.isFolder()
                ? "application/vnd.google-apps.folder"
                : localEntry.documentFile.getType());

        try {
            File createdFile = DriveHelper.driveService.files()
                    .create(fileMetadata)
                    .execute();

            // the sent metadata is kept on the created file
            createdFile.setName(fileMetadata.getName());
            createdFile.setParents(fileMetadata.getParents());
            createdFile.setMimeType(fileMetadata.getMimeType());

            SyncItem createdItem = new SyncItem();
            createdItem.name = localEntry.name;
            createdItem.path = localEntry.path;
            createdItem.parent = parent;
            createdItem.driveId = createdFile.getId();
            createdItem.driveFile = createdFile;
            createdItem.documentFile = localEntry.documentFile;

            syncState.items.add(createdItem);
            syncState.itemsByDriveId.put(createdItem.driveId, createdItem);

            if (localEntry.isFolder()) {
                // The new folder is registered in driveFolders so its children find it as their
                // Drive parent.
                DriveEntry driveFolder = new DriveEntry();
                driveFolder.parent = syncState.driveFolders.get(parent.getFullPath());
                driveFolder.driveFile = createdFile;
                driveFolder.path = localEntry.path;
                driveFolder.name = localEntry.name;
                syncState.driveFolders.put(driveFolder.getFullPath(), driveFolder);
            } else {
                // Uploading also gives the item its checksum, which marks it as a file.
                uploadFileContent(createdItem, false);
            }

            logFormatted(R.string.syncFileAddedToCloud, createdItem.getFullPath());
            cloudChanged = true;
            return createdItem;
        } catch (Exception ex) {
            ex.printStackTrace();
            syncFailed = true;
            errorCode = 1007;
            logError("addDriveFile", localEntry.name, ex);
            return null;
        }
    }

    public final void saveStartPageToken() {

        try {
            // The token saved after a successful run is the starting point for hasRemoteChanges on
            // the next run; on failure the old token stays.
            StartPageToken startPageTokenResponse =
                    DriveHelper.driveService.changes().getStartPageToken().execute();
            String startPageToken = startPageTokenResponse.getStartPageToken();

            preferences.edit()
                    .putString("StartPageTocken", startPageToken).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final Result doWork() {

        Map<String, Object > outputData = new HashMap<>();
        // A second run while one is going finishes at once with success.
        if (syncRunning)
            return Result.success();

        Note rootNote = App.getDbFolder(getApplicationContext());
        if (rootNote != null && rootNote.exists()) {
            Note logFile = rootNote.findFile(".sync.log");
            // A log larger than 1,000,000 bytes is deleted and started again; "wa" opens the file
            // for appending.
            if (logFile != null && logFile.length() > 1000000) {
                logFile.delete();
                logFile = null;
            }

            if (logFile == null) {
                logFile = rootNote.createFile("*/*", ".sync.log");
            }
            logStream = FileUtils.openOutputStream(getApplicationContext(), logFile, "wa");
        }

        try {
            logResource(R.string.syncStarted);

            syncFailed = false;
            errorCode = 0;
            syncRunning = true;

            DriveHelper.loadAccount(getApplicationContext());
            if (DriveHelper.signedInAccount == null) {
                errorCode = 1;
                syncFailed = true;
            } else {

                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                rootDriveId = "root";
                Note notesFolder = App.getDbFolder(getApplicationContext());

                // Without remote changes or a NeedSync mark there is nothing to sync, unless an
                // error was seen or the notes folder holds exactly one entry, which deletes the
                // state so everything is paired again by path.
                if (!hasRemoteChanges() &&
                        !preferences.getBoolean("NeedSync", false)) {

                    // if error then continue with sync retry
                    // else if there is only one note - recovery starts
                    // else - sync canceled
                    if (errorCode > 0) {
                        syncFailed = true;
                    } else if (notesFolder.listFiles().length == 1) {
                        logResource(R.string.syncStartRecovery);
                        deleteSyncState(getApplicationContext(), notesFolder);
                    } else {
                        logResource(R.string.syncNoChanges);
                        return Result.success();
                    }
                }

                if (!syncFailed) {

                    String rootId = preferences.getString("DriveRootId", "");
                    // When the stored value is not "root", both folder ids are cleared so the
                    // roots are found again.
                    if (!rootDriveId.equals(rootId)) {
                        preferences.edit().putString("DriveRootId", rootDriveId)
                                .apply();
                        preferences.edit().putString("DriveNotepadFolderId", "")
                                .apply();
                        preferences.edit().putString("DriveBackupFolderId", "")
                                .apply();
                        preferences.edit().apply();
                    }

                    // syncRoot returns at once when an earlier root failed, so a failed notes sync
                    // also skips backups.
                    if (notesSyncEnabled
                            && syncRoot(notesFolder, "DriveNotepadFolderId")) {
                        outputData.put("Changed", true);
                    }

                    if (backupSyncEnabled
                            && syncRoot(App.getBackupFolder(getApplicationContext()), "DriveBackupFolderId")) {
                        outputData.put("Changed", true);
                    }
                }
            }

            // A failed or completed run writes its error message to the log before the finish
            // line.
            if (errorCode > 0) {
                log(getErrorMessage(getApplicationContext(), errorCode));
            }

            logResource(R.string.syncFinished);

            outputData.put("ErrorCode", errorCode);

            // A failure returns before NeedSync is cleared and before the token is saved, so the
            // next run syncs again.
            if (syncFailed) {
                Data data = new Data.Builder().putAll(outputData).build();
                return Result.failure(data);
            }

            preferences.edit().putBoolean("NeedSync", false).apply();

            saveStartPageToken();
            Data data = new Data.Builder().putAll(outputData).build();
            return Result.success(data);

        } catch (Exception ex) {
            log(ex.getMessage());
            Data data = new Data.Builder().putAll(outputData).build();
            return Result.failure(data);
        } finally {
            // The running flag is cleared and the log closed on every path, including the early
            // success return.
            syncRunning = false;
            logNewLine();
            closeLog();
        }
    }

    public final class SyncState {

        public Note rootDocument;
        public SyncItem rootItem;
        public String rootId;

        public DriveEntry iniDriveEntry;
        public LocalEntry iniLocalEntry;

        public PathComparator comparator;
        /**
         * Every map is keyed by full path except the two by Drive id. syncRoot removes entries as
         * they are matched, so what is left in the local and Drive-by-id maps is unmatched.
         */
        public HashMap<String, LocalEntry> localEntries = new HashMap<>();
        public HashMap<String, LocalEntry> localFolders = new HashMap<>();
        public HashMap<String, DriveEntry> driveEntriesById = new HashMap<>();
        public HashMap<String, DriveEntry> driveFolders = new HashMap<>();
        public HashMap<String, DriveEntry> driveEntriesByName = new HashMap<>();
        /**
         * Sorted by path then name, so an item's position depends on both: callers remove an item
         * before changing either and add it back afterwards.
         */
        public TreeSet<SyncItem> items;
        public HashMap<String, SyncItem> itemsByDriveId = new HashMap<>();

        public SyncState(Note rootDoc, String rootId) {
            this.iniDriveEntry = null;
            this.iniLocalEntry = null;
            this.comparator = new PathComparator();
            this.items = new TreeSet<>(this.comparator);

            this.rootDocument = rootDoc;
            this.rootId = rootId;
        }
    }

    public final class DriveEntry extends SyncNode {

        public File driveFile;

        public DriveEntry() {
        }

        public DriveEntry(File driveFile, DriveEntry parent) {
            super(parent, driveFile.getName());
            this.driveFile = driveFile;
        }

        public final boolean isFolder() {
            // The root entry, which has no parent, counts as a folder.
            return parent == null || this.driveFile.getMimeType()
                    .equals("application/vnd.google-apps.folder");
        }
    }

    public final class LocalEntry extends SyncNode {

        public Note documentFile;

        public LocalEntry(Note documentFile, LocalEntry parent) {
            super(parent, documentFile.getName());
            this.documentFile = documentFile;
        }

        public final boolean isFolder() {
            return this.documentFile.isDirectory();
        }
    }

    public final class SyncItem extends SyncNode {

        public File driveFile;
        public Note documentFile;
        public String md5Checksum;
        public String driveId;

        public boolean pendingRemoval = false;

        public final boolean isFolder() {
            // An item without a checksum counts as a folder, so a file item must receive one from
            // loading, pairing, uploading or downloading.
            return this.md5Checksum == null;
        }
    }

    public abstract class SyncNode {

        public boolean visited = false;
        public String name = "";
        public String path = "";
        public SyncNode parent = null;

        public SyncNode() {
        }

        public SyncNode(SyncNode parent, String name) {
            this.name = name;
            this.parent = parent;
            // The path is copied from the parent when the node is built, so renaming a parent does
            // not change the stored paths of its children.
            this.path = parent == null ? "" : parent.getFullPath();
        }

        public final String getFullPath() {
            // The root gives "", a child of the root "/a", and a grandchild "/a/b".
            return this.parent == null ? "" : this.path + "/" + this.name;
        }
    }
}
