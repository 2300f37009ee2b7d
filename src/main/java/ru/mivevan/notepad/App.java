/*
 * Holds the process-wide state of the notepad: static display, font and search settings read from
 * the default SharedPreferences, and instance fields for the notes folder, the backup folder, the
 * trash folder and the properties of the .notepad.ini file kept in the notes folder. onCreate
 * builds this state in a fixed order: preferences, notes folder, trash, backup folder, ini, theme
 * table and selection, settings and locale, the Drive client and sync flags, the notification
 * channel, the daily alarm and review counters, then it clears caches. refreshDbFolder and
 * refreshBackupFolder re-resolve a folder when its path is empty or pending, and may move existing
 * contents into a new empty folder on a background thread. Static helpers create zip backups,
 * open, rename and delete items (deletion moving them into trash with a _DEL_ stamp), post
 * notifications and schedule the alarm. loadIni, saveIni and reloadIfChanged keep iniProperties in
 * step with the file, and writing needs dbFolder to be set.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import app.notepad.listeners.ImportFileTask;
import app.notepad.listeners.DefaultSettings;
import app.notepad.listeners.ShortcutHelper;
import app.notepad.listeners.WidgetUtils;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import util.FileUtils;

/**
 * Activities reach the instance fields by casting getApplicationContext() to App, as renameItem
 * does; the static fields are shared by the whole process and are rewritten by reloadSettings,
 * loadDisplaySettings and loadFontSettings rather than read on demand.
 */
public class App extends Application {

    public static int defaultFolderColor;
    /**
     * Palette position taken from ThemeAccentColor; showNotification uses it as an index into
     * folderColors and leaves the notification color unset when it is negative.
     */
    public static int themeAccentColor;
    public static int defaultIconIndex;
    /**
     * Palette built by loadDisplaySettings, with FileUtils.getPalette receiving 9 in night mode
     * and 5 otherwise, so it is rebuilt on each configuration change.
     */
    public static int[] folderColors;
    /**
     * These seven cached icons are set to null on every loadDisplaySettings call, which runs at
     * startup, on each reloadSettings and on every configuration change.
     */
    public static BitmapDrawable folderIcon;
    public static BitmapDrawable fileIcon;
    public static BitmapDrawable drawerIcon;
    public static BitmapDrawable backIcon;
    public static BitmapDrawable searchIcon;
    public static BitmapDrawable moreIcon;
    public static BitmapDrawable checkIcon;
    /**
     * Screen size class, the masked SCREENLAYOUT_SIZE bits of the configuration, and the density,
     * both read once in onCreate.
     */
    public static int screenLayoutSize;
    public static int screenDensityDpi;
    /**
     * Locale the system had when onCreate or onConfigurationChanged last ran, captured before
     * applyLocale replaces the default; applyLocale falls back to it when the locale setting is
     * "default".
     */
    public static Locale defaultLocale;
    /**
     * List and note text sizes are the stored ratio times 18, so the default ratio 0.8 gives 14.4
     * and a ratio of 1.0 gives 18.
     */
    public static float listTextSize;
    public static float listFontSizeRatio;
    public static Typeface listTypeface = Typeface.SANS_SERIF;
    public static float noteTextSize = 0.0F;
    public static float noteFontSizeRatio = 0.0F;
    public static Typeface noteTypeface = Typeface.SANS_SERIF;
    public static boolean startupFlag = true;
    /**
     * The layout and search flags below are overwritten by reloadSettings from preferences;
     * hideTabs starts false here but reloadSettings reads it with a default of true, so on a fresh
     * install it is true once onCreate has run.
     */
    public static boolean hideTabs = false;
    public static boolean hideTitle = false;
    public static boolean displayLabels = true;
    public static boolean disableSwipe = false;
    public static boolean searchImmediate = true;
    public static boolean searchCaseSensitive = false;
    public static boolean searchUseRegexp = false;
    public static boolean searchInFileNameOnly = false;
    // The Android 11 backup-place warning of the settings screen is shown once while the process lives.
    public static boolean showAndroid11Warning = true;

    /**
     * Starts with the trash folder as its only element, added in onCreate right after the trash
     * folder is resolved.
     */
    public ArrayList<storage.Note> folderHistory;

    /**
     * Default shared preferences; onCreate assigns it first because refreshDbFolder,
     * createDefaultBackupFolder and the other instance methods read it.
     */
    public SharedPreferences prefs;
    /**
     * Contents of .notepad.ini in dbFolder, replaced as a whole by loadIni and written back by
     * saveIni; it holds bookmarks under keys b0, b1 and onward, the EncrypedPassword entry and
     * whatever LabelsFragment.readLabels reads. After onCreate it is never null, even without a
     * notes folder, because loadIni then builds an empty Properties.
     */
    public Properties iniProperties;
    /**
     * Rebuilt as a fresh sorted set on each loadIni, so anyone holding the old set keeps the old
     * labels.
     */
    public TreeSet<String> labels;
    /**
     * Last-modified time of the ini file as of the last loadIni or saveIni, or 0 when there was no
     * file or the write failed; reloadIfChanged compares it with the file's current time.
     */
    public long iniModifiedTime;

    /**
     * Folder holding the notes; null until resolved or when the configured path can't be used.
     * setDbFolder sets it together with dbPath and makes dbFolders a one-element list of it.
     */
    public storage.Note dbFolder = null;
    public ArrayList<storage.Note> dbFolders = new ArrayList<>();

    /**
     * Backup folder and its one-element list, both set by refreshBackupFolder; while a move is
     * running they keep the old folder until the move thread finishes.
     */
    public storage.Note backupFolder = null;
    public ArrayList<storage.Note> backupFolders = new ArrayList<>(); // single item list

    /**
     * Trash folder from getTrashFolder, cast to storage.FileNote; deleteFile moves items here when
     * they are not eliminated.
     */
    public storage.FileNote trashFolder = null;

    // Last opened file
    public storage.Note openedNote = null;

    /**
     * Path strings as produced by getDbPath and getBackupPath; an empty string means no folder is
     * resolved, which makes the matching refresh method resolve again.
     */
    public String dbPath = "";
    public String backupPath = "";

    /**
     * When true, the matching refresh method re-reads the path even though one is already set;
     * each refresh clears its flag, including on the early return when the stored path did not
     * change.
     */
    public Boolean dbPathPending = false;
    public Boolean backupPathPending = false;

    public int mainLayoutRes = R.layout.activity_main;

    public boolean needsRestart = false;

    /**
     * Value of the EncrypedPassword ini entry as of the last loadIni, empty when absent;
     * reloadIfChanged clears the FileCrypto keys when it changes.
     */
    public String encryptedPassword = "";

    /**
     * Returns true only when the legacy write permission is already held or not needed. From
     * Android 11 on it returns false without asking; on Android 6 to 10 a missing permission
     * starts the system request with code 101 and returns false, so the outcome arrives later
     * through the activity's permission result callback.
     */
    public static boolean requestStoragePermission(Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                return true;
            ActivityCompat.requestPermissions(context, new String[]{permission}, 101);
            return false;
        }
        return true;
    }

    /**
     * Returns what requestStoragePermission returns, but a missing permission is asked for only
     * when request is true.
     */
    public static boolean checkPermissions(Activity context, boolean request){
        // Trace: request false on Android 9 only checks the permission; request true, or any
        // device on Android 11 and later or below Android 6, goes through
        // requestStoragePermission, which on Android 11 and later returns false whatever access is
        // held.
        if (request || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return requestStoragePermission(context);
        return context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when shared storage may be written: all-files access from Android 11 on, the legacy
     * write permission on Android 6 through 10, and always below Android 6.
     */
    public final boolean hasStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return true;
    }

    public final boolean createDefaultBackupFolder(){
        // Runs only below Android 11 and while no BackupPlace is stored, so an existing choice is
        // never replaced; after a success the stored place keeps it from running again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || prefs.contains("BackupPlace"))
            return false;
        File external = Environment.getExternalStorageDirectory();
        if(external==null || !external.canWrite())  return false;
        // The folder is named NotepadBackups, so when getBackupFolder later resolves this path it
        // uses the folder itself instead of creating a nested NotepadBackups inside it.
        File folder = new File(external, "NotepadBackups");
        if(!folder.exists())
            folder.mkdirs();
        if(folder.exists() && folder.isDirectory()){
            // Storing "custom" makes getBackupPath take its default branch and return BackupPath,
            // which is why onCreate calls this before refreshBackupFolder.
            prefs.edit().putString("BackupPlace", "custom").apply();
            prefs.edit().putString("BackupPath", folder.getPath()).commit();
            return true;
        }
        return false;
    }

    /**
     * Re-resolves the notes folder when dbPath is empty or dbPathPending is set; otherwise it only
     * clears the flag and checks the result. With query true and an activity, a switch from a
     * non-empty folder to an empty one asks whether to import the old contents; with query false
     * the import starts at once. In the import case setDbFolder is not called here, and
     * ImportFileTask, run on a new thread, receives the new folder and path.
     */
    public final void refreshDbFolder(Activity context, boolean query){
        if (dbPath.isEmpty() || dbPathPending) {
            // The path is read from preferences on each call, so a changed DatabasePlace or
            // DatabasePath takes effect here.
            String dbTempPath = getDbPath(this, prefs);
            if(dbPathPending && dbPath.equals(dbTempPath)){
                // Settings were restored without change
                dbPathPending = false;
                return;
            }
            // A document-tree URI needs a persistable read and write grant to stay usable after
            // restarts; if taking it throws, the failure is ignored and resolution goes on with
            // the URI as is.
            if(dbTempPath.contains("content://")){
                ContentResolver contentResolver = getContentResolver();
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                try {
                    contentResolver.takePersistableUriPermission(Uri.parse(dbTempPath), takeFlags);
                } catch(Exception e){
                }
            }

            // resolveDbFolder may create a Notepad subfolder; a null result clears both dbPath and
            // dbFolder, which triggers the error toast below and another attempt on the next
            // refresh.
            final storage.Note newDbFolder = resolveDbFolder(this, dbTempPath);
            if(newDbFolder==null){
                dbPath = "";
                dbFolder = null;
            } else {
                // Switch directly when there is no current folder, when no activity is available
                // to show dialogs (as in onCreate, which passes null), or when FileUtils.isInside
                // holds for the new folder against the current one, so no move is offered between
                // nested folders.
                if (dbFolder==null || context==null || FileUtils.isInside(newDbFolder, dbFolder)) {
                    setDbFolder(newDbFolder, dbTempPath);
                }else if(newDbFolder.listFiles().length==0 && dbFolder.listFiles().length!=0){
                    if (query) {
                        UiUtils.showConfirmDialog(context, R.string.attention, R.string.query_move_db_files,
                                (dialog, whichButton) -> {
                            // Both answers clear the FileCrypto keys first; a positive answer then
                            // shows progress and imports on a new thread, any other answer
                            // switches without moving files.
                            FileCrypto.clearKeys();
                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                UiUtils.showProgressDialog(context);
                                new Thread(new ImportFileTask(this,context,newDbFolder,dbTempPath)).start();
                            } else
                                setDbFolder(newDbFolder, dbTempPath);
                        });
                    } else {
                        UiUtils.showProgressDialog(context);
                        new Thread(new ImportFileTask(this,context,newDbFolder,dbTempPath)).start();
                    }
                } else {
                    // The keys are also cleared when the new folder already has content or the
                    // current one is empty, before switching directly.
                    FileCrypto.clearKeys();
                    setDbFolder(newDbFolder, dbTempPath);
                }
            }
        }

        // The flag is cleared whatever happened above; the toast reports only a missing folder,
        // and during an import the old dbPath and dbFolder are still in place at this point.
        dbPathPending = false;
        if (dbPath.isEmpty() || dbFolder==null)
            UiUtils.showToast(this, getString(R.string.new_db_path_error), Toast.LENGTH_SHORT);
    }

    /**
     * Same flow as refreshDbFolder for the backup folder, but without a query: a move into a new
     * empty folder starts at once when an activity is given, and the fields switch only when the
     * move thread finishes. onCreate passes null, so at startup the new folder is adopted
     * directly.
     */
    public final void refreshBackupFolder(Activity context){
        if (backupPath.isEmpty() || backupPathPending) {
            // getBackupPath reads the default preferences itself, unlike getDbPath, which takes
            // them as an argument.
            final String backupTempPath = getBackupPath(this);
            if(backupPathPending && backupPath.equals(backupTempPath)){
                // Settings were restored without change
                backupPathPending = false;
                return;
            }
            if(backupTempPath.contains("content://")){
                ContentResolver contentResolver = getContentResolver();
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                try {
                    contentResolver.takePersistableUriPermission(Uri.parse(backupTempPath), takeFlags);
                } catch(Exception e){
                }
            }

            // getBackupFolder recomputes the path from preferences rather than using
            // backupTempPath; both come from the same preference values.
            final storage.Note newBackupFolder = getBackupFolder(this);
            if(newBackupFolder==null){
                backupPath = "";
                backupFolder = null;
            } else {
                if (backupFolder!=null && newBackupFolder.listFiles().length==0 && context!=null
                        && !FileUtils.isInside(newBackupFolder, backupFolder)) {
                    // Move existing backups into the new empty folder
                    final Activity activity = context;
                    final storage.Note folder = newBackupFolder;
                    // The progress dialog is hidden by the UI-thread block posted from the finally
                    // clause of the move thread.
                    UiUtils.showProgressDialog(context);
                    new Thread(new Runnable() {
                           @Override
                           public void run() {
                            try {
                                // Runs off the UI thread; the old folder is deleted only when the
                                // move left it empty, so a partial move keeps the remaining
                                // backups where they were.
                                FileUtils.moveContents(activity, backupFolder, folder);
                                // Remove empty directory
                                if (backupFolder.listFiles().length==0)
                                    backupFolder.delete();
                            } finally {
                                // The finally block switches to the new folder even if the move
                                // throws. The fields are updated on the UI thread after the
                                // move completes.
                                activity.runOnUiThread(() -> {
                                UiUtils.hideProgress();
                                backupPath = backupTempPath;
                                backupFolder = folder;
                                backupFolders.clear();
                                backupFolders.add(backupFolder); // now we have backups only in 1 folder
                                });
                            }
                           }
                    }).start();
                } else {
                    backupPath = backupTempPath;
                    backupFolder = newBackupFolder;
                    backupFolders.clear();
                    backupFolders.add(backupFolder); // now we have backups only in 1 folder
                }
            }
        }

        // During a background move backupPath still holds the old value here, so the toast is not
        // shown for a move in progress unless the old path was already empty.
        backupPathPending = false;

        if (backupPath.isEmpty() || backupFolder==null)
            UiUtils.showToast(this, getString(R.string.new_backup_path_error), Toast.LENGTH_SHORT);
    }

    /**
     * Keeps dbPath, dbFolder and dbFolders consistent and reloads the ini from the new folder, so
     * bookmarks, labels and encryptedPassword follow the switch.
     */
    public final void setDbFolder(storage.Note folder, String path){
        dbPath = path;
        dbFolder = folder;
        dbFolders.clear(); // now we have items only in 1 folder
        dbFolders.add(dbFolder);
        loadIni();
    }

    /**
     * Startup order matters: prefs must exist before refreshDbFolder, the trash folder before
     * folderHistory, the default backup folder before refreshBackupFolder, and the theme table
     * before a theme can be selected and applied.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        screenLayoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        screenDensityDpi = getResources().getDisplayMetrics().densityDpi;

        // A null activity means no dialogs and no import: any resolvable folder is adopted
        // directly.
        refreshDbFolder(null, false);
        trashFolder = (storage.FileNote)getTrashFolder(this);

        folderHistory = new ArrayList<>();
        folderHistory.add(trashFolder);

        createDefaultBackupFolder();
        refreshBackupFolder(null);
        // Called again even though setDbFolder already loads the ini, because when the notes
        // folder can't be resolved setDbFolder never runs and iniProperties would otherwise stay
        // null.
        loadIni();

        // The theme table is static; it is emptied and the selection reset before registration.
        // The 320 entries are keyed primary_accent in lower case, 20 primaries for each of 16
        // accents, grouped by accent; red_red comes first, which matters for the fallback to entry
        // 0 below.
        ThemeHelper.entries.clear();
        ThemeHelper.selectedEntry = null;
        ThemeHelper.addTheme("red_red", R.style.Red_Red);
        ThemeHelper.addTheme("pink_red", R.style.Pink_Red);
        ThemeHelper.addTheme("purple_red", R.style.Purple_Red);
        ThemeHelper.addTheme("deeppurple_red", R.style.DeepPurple_Red);
        ThemeHelper.addTheme("indigo_red", R.style.Indigo_Red);
        ThemeHelper.addTheme("blue_red", R.style.Blue_Red);
        ThemeHelper.addTheme("lightblue_red", R.style.LightBlue_Red);
        ThemeHelper.addTheme("cyan_red", R.style.Cyan_Red);
        ThemeHelper.addTheme("teal_red", R.style.Teal_Red);
        ThemeHelper.addTheme("green_red", R.style.Green_Red);
        ThemeHelper.addTheme("lightgreen_red", R.style.LightGreen_Red);
        ThemeHelper.addTheme("lime_red", R.style.Lime_Red);
        ThemeHelper.addTheme("yellow_red", R.style.Yellow_Red);
        ThemeHelper.addTheme("amber_red", R.style.Amber_Red);
        ThemeHelper.addTheme("orange_red", R.style.Orange_Red);
        ThemeHelper.addTheme("deeporange_red", R.style.DeepOrange_Red);
        ThemeHelper.addTheme("brown_red", R.style.Brown_Red);
        ThemeHelper.addTheme("gray_red", R.style.Gray_Red);
        ThemeHelper.addTheme("bluegray_red", R.style.BlueGray_Red);
        ThemeHelper.addTheme("white_red", R.style.White_Red);
        ThemeHelper.addTheme("red_pink", R.style.Red_Pink);
        ThemeHelper.addTheme("pink_pink", R.style.Pink_Pink);
        ThemeHelper.addTheme("purple_pink", R.style.Purple_Pink);
        ThemeHelper.addTheme("deeppurple_pink", R.style.DeepPurple_Pink);
        ThemeHelper.addTheme("indigo_pink", R.style.Indigo_Pink);
        ThemeHelper.addTheme("blue_pink", R.style.Blue_Pink);
        ThemeHelper.addTheme("lightblue_pink", R.style.LightBlue_Pink);
        ThemeHelper.addTheme("cyan_pink", R.style.Cyan_Pink);
        ThemeHelper.addTheme("teal_pink", R.style.Teal_Pink);
        ThemeHelper.addTheme("green_pink", R.style.Green_Pink);
        ThemeHelper.addTheme("lightgreen_pink", R.style.LightGreen_Pink);
        ThemeHelper.addTheme("lime_pink", R.style.Lime_Pink);
        ThemeHelper.addTheme("yellow_pink", R.style.Yellow_Pink);
        ThemeHelper.addTheme("amber_pink", R.style.Amber_Pink);
        ThemeHelper.addTheme("orange_pink", R.style.Orange_Pink);
        ThemeHelper.addTheme("deeporange_pink", R.style.DeepOrange_Pink);
        ThemeHelper.addTheme("brown_pink", R.style.Brown_Pink);
        ThemeHelper.addTheme("gray_pink", R.style.Gray_Pink);
        ThemeHelper.addTheme("bluegray_pink", R.style.BlueGray_Pink);
        ThemeHelper.addTheme("white_pink", R.style.White_Pink);
        ThemeHelper.addTheme("red_purple", R.style.Red_Purple);
        ThemeHelper.addTheme("pink_purple", R.style.Pink_Purple);
        ThemeHelper.addTheme("purple_purple", R.style.Purple_Purple);
        ThemeHelper.addTheme("deeppurple_purple", R.style.DeepPurple_Purple);
        ThemeHelper.addTheme("indigo_purple", R.style.Indigo_Purple);
        ThemeHelper.addTheme("blue_purple", R.style.Blue_Purple);
        ThemeHelper.addTheme("lightblue_purple", R.style.LightBlue_Purple);
        ThemeHelper.addTheme("cyan_purple", R.style.Cyan_Purple);
        ThemeHelper.addTheme("teal_purple", R.style.Teal_Purple);
        ThemeHelper.addTheme("green_purple", R.style.Green_Purple);
        ThemeHelper.addTheme("lightgreen_purple", R.style.LightGreen_Purple);
        ThemeHelper.addTheme("lime_purple", R.style.Lime_Purple);
        ThemeHelper.addTheme("yellow_purple", R.style.Yellow_Purple);
        ThemeHelper.addTheme("amber_purple", R.style.Amber_Purple);
        ThemeHelper.addTheme("orange_purple", R.style.Orange_Purple);
        ThemeHelper.addTheme("deeporange_purple", R.style.DeepOrange_Purple);
        ThemeHelper.addTheme("brown_purple", R.style.Brown_Purple);
        ThemeHelper.addTheme("gray_purple", R.style.Gray_Purple);
        ThemeHelper.addTheme("bluegray_purple", R.style.BlueGray_Purple);
        ThemeHelper.addTheme("white_purple", R.style.White_Purple);
        ThemeHelper.addTheme("red_deeppurple", R.style.Red_DeepPurple);
        ThemeHelper.addTheme("pink_deeppurple", R.style.Pink_DeepPurple);
        ThemeHelper.addTheme("purple_deeppurple", R.style.Purple_DeepPurple);
        ThemeHelper.addTheme("deeppurple_deeppurple", R.style.DeepPurple_DeepPurple);
        ThemeHelper.addTheme("indigo_deeppurple", R.style.Indigo_DeepPurple);
        ThemeHelper.addTheme("blue_deeppurple", R.style.Blue_DeepPurple);
        ThemeHelper.addTheme("lightblue_deeppurple", R.style.LightBlue_DeepPurple);
        ThemeHelper.addTheme("cyan_deeppurple", R.style.Cyan_DeepPurple);
        ThemeHelper.addTheme("teal_deeppurple", R.style.Teal_DeepPurple);
        ThemeHelper.addTheme("green_deeppurple", R.style.Green_DeepPurple);
        ThemeHelper.addTheme("lightgreen_deeppurple", R.style.LightGreen_DeepPurple);
        ThemeHelper.addTheme("lime_deeppurple", R.style.Lime_DeepPurple);
        ThemeHelper.addTheme("yellow_deeppurple", R.style.Yellow_DeepPurple);
        ThemeHelper.addTheme("amber_deeppurple", R.style.Amber_DeepPurple);
        ThemeHelper.addTheme("orange_deeppurple", R.style.Orange_DeepPurple);
        ThemeHelper.addTheme("deeporange_deeppurple", R.style.DeepOrange_DeepPurple);
        ThemeHelper.addTheme("brown_deeppurple", R.style.Brown_DeepPurple);
        ThemeHelper.addTheme("gray_deeppurple", R.style.Gray_DeepPurple);
        ThemeHelper.addTheme("bluegray_deeppurple", R.style.BlueGray_DeepPurple);
        ThemeHelper.addTheme("white_deeppurple", R.style.White_DeepPurple);
        ThemeHelper.addTheme("red_indigo", R.style.Red_Indigo);
        ThemeHelper.addTheme("pink_indigo", R.style.Pink_Indigo);
        ThemeHelper.addTheme("purple_indigo", R.style.Purple_Indigo);
        ThemeHelper.addTheme("deeppurple_indigo", R.style.DeepPurple_Indigo);
        ThemeHelper.addTheme("indigo_indigo", R.style.Indigo_Indigo);
        ThemeHelper.addTheme("blue_indigo", R.style.Blue_Indigo);
        ThemeHelper.addTheme("lightblue_indigo", R.style.LightBlue_Indigo);
        ThemeHelper.addTheme("cyan_indigo", R.style.Cyan_Indigo);
        ThemeHelper.addTheme("teal_indigo", R.style.Teal_Indigo);
        ThemeHelper.addTheme("green_indigo", R.style.Green_Indigo);
        ThemeHelper.addTheme("lightgreen_indigo", R.style.LightGreen_Indigo);
        ThemeHelper.addTheme("lime_indigo", R.style.Lime_Indigo);
        ThemeHelper.addTheme("yellow_indigo", R.style.Yellow_Indigo);
        ThemeHelper.addTheme("amber_indigo", R.style.Amber_Indigo);
        ThemeHelper.addTheme("orange_indigo", R.style.Orange_Indigo);
        ThemeHelper.addTheme("deeporange_indigo", R.style.DeepOrange_Indigo);
        ThemeHelper.addTheme("brown_indigo", R.style.Brown_Indigo);
        ThemeHelper.addTheme("gray_indigo", R.style.Gray_Indigo);
        ThemeHelper.addTheme("bluegray_indigo", R.style.BlueGray_Indigo);
        ThemeHelper.addTheme("white_indigo", R.style.White_Indigo);
        ThemeHelper.addTheme("red_blue", R.style.Red_Blue);
        ThemeHelper.addTheme("pink_blue", R.style.Pink_Blue);
        ThemeHelper.addTheme("purple_blue", R.style.Purple_Blue);
        ThemeHelper.addTheme("deeppurple_blue", R.style.DeepPurple_Blue);
        ThemeHelper.addTheme("indigo_blue", R.style.Indigo_Blue);
        ThemeHelper.addTheme("blue_blue", R.style.Blue_Blue);
        ThemeHelper.addTheme("lightblue_blue", R.style.LightBlue_Blue);
        ThemeHelper.addTheme("cyan_blue", R.style.Cyan_Blue);
        ThemeHelper.addTheme("teal_blue", R.style.Teal_Blue);
        ThemeHelper.addTheme("green_blue", R.style.Green_Blue);
        ThemeHelper.addTheme("lightgreen_blue", R.style.LightGreen_Blue);
        ThemeHelper.addTheme("lime_blue", R.style.Lime_Blue);
        ThemeHelper.addTheme("yellow_blue", R.style.Yellow_Blue);
        ThemeHelper.addTheme("amber_blue", R.style.Amber_Blue);
        ThemeHelper.addTheme("orange_blue", R.style.Orange_Blue);
        ThemeHelper.addTheme("deeporange_blue", R.style.DeepOrange_Blue);
        ThemeHelper.addTheme("brown_blue", R.style.Brown_Blue);
        ThemeHelper.addTheme("gray_blue", R.style.Gray_Blue);
        ThemeHelper.addTheme("bluegray_blue", R.style.BlueGray_Blue);
        ThemeHelper.addTheme("white_blue", R.style.White_Blue);
        ThemeHelper.addTheme("red_lightblue", R.style.Red_LightBlue);
        ThemeHelper.addTheme("pink_lightblue", R.style.Pink_LightBlue);
        ThemeHelper.addTheme("purple_lightblue", R.style.Purple_LightBlue);
        ThemeHelper.addTheme("deeppurple_lightblue", R.style.DeepPurple_LightBlue);
        ThemeHelper.addTheme("indigo_lightblue", R.style.Indigo_LightBlue);
        ThemeHelper.addTheme("blue_lightblue", R.style.Blue_LightBlue);
        ThemeHelper.addTheme("lightblue_lightblue", R.style.LightBlue_LightBlue);
        ThemeHelper.addTheme("cyan_lightblue", R.style.Cyan_LightBlue);
        ThemeHelper.addTheme("teal_lightblue", R.style.Teal_LightBlue);
        ThemeHelper.addTheme("green_lightblue", R.style.Green_LightBlue);
        ThemeHelper.addTheme("lightgreen_lightblue", R.style.LightGreen_LightBlue);
        ThemeHelper.addTheme("lime_lightblue", R.style.Lime_LightBlue);
        ThemeHelper.addTheme("yellow_lightblue", R.style.Yellow_LightBlue);
        ThemeHelper.addTheme("amber_lightblue", R.style.Amber_LightBlue);
        ThemeHelper.addTheme("orange_lightblue", R.style.Orange_LightBlue);
        ThemeHelper.addTheme("deeporange_lightblue", R.style.DeepOrange_LightBlue);
        ThemeHelper.addTheme("brown_lightblue", R.style.Brown_LightBlue);
        ThemeHelper.addTheme("gray_lightblue", R.style.Gray_LightBlue);
        ThemeHelper.addTheme("bluegray_lightblue", R.style.BlueGray_LightBlue);
        ThemeHelper.addTheme("white_lightblue", R.style.White_LightBlue);
        ThemeHelper.addTheme("red_cyan", R.style.Red_Cyan);
        ThemeHelper.addTheme("pink_cyan", R.style.Pink_Cyan);
        ThemeHelper.addTheme("purple_cyan", R.style.Purple_Cyan);
        ThemeHelper.addTheme("deeppurple_cyan", R.style.DeepPurple_Cyan);
        ThemeHelper.addTheme("indigo_cyan", R.style.Indigo_Cyan);
        ThemeHelper.addTheme("blue_cyan", R.style.Blue_Cyan);
        ThemeHelper.addTheme("lightblue_cyan", R.style.LightBlue_Cyan);
        ThemeHelper.addTheme("cyan_cyan", R.style.Cyan_Cyan);
        ThemeHelper.addTheme("teal_cyan", R.style.Teal_Cyan);
        ThemeHelper.addTheme("green_cyan", R.style.Green_Cyan);
        ThemeHelper.addTheme("lightgreen_cyan", R.style.LightGreen_Cyan);
        ThemeHelper.addTheme("lime_cyan", R.style.Lime_Cyan);
        ThemeHelper.addTheme("yellow_cyan", R.style.Yellow_Cyan);
        ThemeHelper.addTheme("amber_cyan", R.style.Amber_Cyan);
        ThemeHelper.addTheme("orange_cyan", R.style.Orange_Cyan);
        ThemeHelper.addTheme("deeporange_cyan", R.style.DeepOrange_Cyan);
        ThemeHelper.addTheme("brown_cyan", R.style.Brown_Cyan);
        ThemeHelper.addTheme("gray_cyan", R.style.Gray_Cyan);
        ThemeHelper.addTheme("bluegray_cyan", R.style.BlueGray_Cyan);
        ThemeHelper.addTheme("white_cyan", R.style.White_Cyan);
        ThemeHelper.addTheme("red_teal", R.style.Red_Teal);
        ThemeHelper.addTheme("pink_teal", R.style.Pink_Teal);
        ThemeHelper.addTheme("purple_teal", R.style.Purple_Teal);
        ThemeHelper.addTheme("deeppurple_teal", R.style.DeepPurple_Teal);
        ThemeHelper.addTheme("indigo_teal", R.style.Indigo_Teal);
        ThemeHelper.addTheme("blue_teal", R.style.Blue_Teal);
        ThemeHelper.addTheme("lightblue_teal", R.style.LightBlue_Teal);
        ThemeHelper.addTheme("cyan_teal", R.style.Cyan_Teal);
        ThemeHelper.addTheme("teal_teal", R.style.Teal_Teal);
        ThemeHelper.addTheme("green_teal", R.style.Green_Teal);
        ThemeHelper.addTheme("lightgreen_teal", R.style.LightGreen_Teal);
        ThemeHelper.addTheme("lime_teal", R.style.Lime_Teal);
        ThemeHelper.addTheme("yellow_teal", R.style.Yellow_Teal);
        ThemeHelper.addTheme("amber_teal", R.style.Amber_Teal);
        ThemeHelper.addTheme("orange_teal", R.style.Orange_Teal);
        ThemeHelper.addTheme("deeporange_teal", R.style.DeepOrange_Teal);
        ThemeHelper.addTheme("brown_teal", R.style.Brown_Teal);
        ThemeHelper.addTheme("gray_teal", R.style.Gray_Teal);
        ThemeHelper.addTheme("bluegray_teal", R.style.BlueGray_Teal);
        ThemeHelper.addTheme("white_teal", R.style.White_Teal);
        ThemeHelper.addTheme("red_green", R.style.Red_Green);
        ThemeHelper.addTheme("pink_green", R.style.Pink_Green);
        ThemeHelper.addTheme("purple_green", R.style.Purple_Green);
        ThemeHelper.addTheme("deeppurple_green", R.style.DeepPurple_Green);
        ThemeHelper.addTheme("indigo_green", R.style.Indigo_Green);
        ThemeHelper.addTheme("blue_green", R.style.Blue_Green);
        ThemeHelper.addTheme("lightblue_green", R.style.LightBlue_Green);
        ThemeHelper.addTheme("cyan_green", R.style.Cyan_Green);
        ThemeHelper.addTheme("teal_green", R.style.Teal_Green);
        ThemeHelper.addTheme("green_green", R.style.Green_Green);
        ThemeHelper.addTheme("lightgreen_green", R.style.LightGreen_Green);
        ThemeHelper.addTheme("lime_green", R.style.Lime_Green);
        ThemeHelper.addTheme("yellow_green", R.style.Yellow_Green);
        ThemeHelper.addTheme("amber_green", R.style.Amber_Green);
        ThemeHelper.addTheme("orange_green", R.style.Orange_Green);
        ThemeHelper.addTheme("deeporange_green", R.style.DeepOrange_Green);
        ThemeHelper.addTheme("brown_green", R.style.Brown_Green);
        ThemeHelper.addTheme("gray_green", R.style.Gray_Green);
        ThemeHelper.addTheme("bluegray_green", R.style.BlueGray_Green);
        ThemeHelper.addTheme("white_green", R.style.White_Green);
        ThemeHelper.addTheme("red_lightgreen", R.style.Red_LightGreen);
        ThemeHelper.addTheme("pink_lightgreen", R.style.Pink_LightGreen);
        ThemeHelper.addTheme("purple_lightgreen", R.style.Purple_LightGreen);
        ThemeHelper.addTheme("deeppurple_lightgreen", R.style.DeepPurple_LightGreen);
        ThemeHelper.addTheme("indigo_lightgreen", R.style.Indigo_LightGreen);
        ThemeHelper.addTheme("blue_lightgreen", R.style.Blue_LightGreen);
        ThemeHelper.addTheme("lightblue_lightgreen", R.style.LightBlue_LightGreen);
        ThemeHelper.addTheme("cyan_lightgreen", R.style.Cyan_LightGreen);
        ThemeHelper.addTheme("teal_lightgreen", R.style.Teal_LightGreen);
        ThemeHelper.addTheme("green_lightgreen", R.style.Green_LightGreen);
        ThemeHelper.addTheme("lightgreen_lightgreen", R.style.LightGreen_LightGreen);
        ThemeHelper.addTheme("lime_lightgreen", R.style.Lime_LightGreen);
        ThemeHelper.addTheme("yellow_lightgreen", R.style.Yellow_LightGreen);
        ThemeHelper.addTheme("amber_lightgreen", R.style.Amber_LightGreen);
        ThemeHelper.addTheme("orange_lightgreen", R.style.Orange_LightGreen);
        ThemeHelper.addTheme("deeporange_lightgreen", R.style.DeepOrange_LightGreen);
        ThemeHelper.addTheme("brown_lightgreen", R.style.Brown_LightGreen);
        ThemeHelper.addTheme("gray_lightgreen", R.style.Gray_LightGreen);
        ThemeHelper.addTheme("bluegray_lightgreen", R.style.BlueGray_LightGreen);
        ThemeHelper.addTheme("white_lightgreen", R.style.White_LightGreen);
        ThemeHelper.addTheme("red_lime", R.style.Red_Lime);
        ThemeHelper.addTheme("pink_lime", R.style.Pink_Lime);
        ThemeHelper.addTheme("purple_lime", R.style.Purple_Lime);
        ThemeHelper.addTheme("deeppurple_lime", R.style.DeepPurple_Lime);
        ThemeHelper.addTheme("indigo_lime", R.style.Indigo_Lime);
        ThemeHelper.addTheme("blue_lime", R.style.Blue_Lime);
        ThemeHelper.addTheme("lightblue_lime", R.style.LightBlue_Lime);
        ThemeHelper.addTheme("cyan_lime", R.style.Cyan_Lime);
        ThemeHelper.addTheme("teal_lime", R.style.Teal_Lime);
        ThemeHelper.addTheme("green_lime", R.style.Green_Lime);
        ThemeHelper.addTheme("lightgreen_lime", R.style.LightGreen_Lime);
        ThemeHelper.addTheme("lime_lime", R.style.Lime_Lime);
        ThemeHelper.addTheme("yellow_lime", R.style.Yellow_Lime);
        ThemeHelper.addTheme("amber_lime", R.style.Amber_Lime);
        ThemeHelper.addTheme("orange_lime", R.style.Orange_Lime);
        ThemeHelper.addTheme("deeporange_lime", R.style.DeepOrange_Lime);
        ThemeHelper.addTheme("brown_lime", R.style.Brown_Lime);
        ThemeHelper.addTheme("gray_lime", R.style.Gray_Lime);
        ThemeHelper.addTheme("bluegray_lime", R.style.BlueGray_Lime);
        ThemeHelper.addTheme("white_lime", R.style.White_Lime);
        ThemeHelper.addTheme("red_yellow", R.style.Red_Yellow);
        ThemeHelper.addTheme("pink_yellow", R.style.Pink_Yellow);
        ThemeHelper.addTheme("purple_yellow", R.style.Purple_Yellow);
        ThemeHelper.addTheme("deeppurple_yellow", R.style.DeepPurple_Yellow);
        ThemeHelper.addTheme("indigo_yellow", R.style.Indigo_Yellow);
        ThemeHelper.addTheme("blue_yellow", R.style.Blue_Yellow);
        ThemeHelper.addTheme("lightblue_yellow", R.style.LightBlue_Yellow);
        ThemeHelper.addTheme("cyan_yellow", R.style.Cyan_Yellow);
        ThemeHelper.addTheme("teal_yellow", R.style.Teal_Yellow);
        ThemeHelper.addTheme("green_yellow", R.style.Green_Yellow);
        ThemeHelper.addTheme("lightgreen_yellow", R.style.LightGreen_Yellow);
        ThemeHelper.addTheme("lime_yellow", R.style.Lime_Yellow);
        ThemeHelper.addTheme("yellow_yellow", R.style.Yellow_Yellow);
        ThemeHelper.addTheme("amber_yellow", R.style.Amber_Yellow);
        ThemeHelper.addTheme("orange_yellow", R.style.Orange_Yellow);
        ThemeHelper.addTheme("deeporange_yellow", R.style.DeepOrange_Yellow);
        ThemeHelper.addTheme("brown_yellow", R.style.Brown_Yellow);
        ThemeHelper.addTheme("gray_yellow", R.style.Gray_Yellow);
        ThemeHelper.addTheme("bluegray_yellow", R.style.BlueGray_Yellow);
        ThemeHelper.addTheme("white_yellow", R.style.White_Yellow);
        ThemeHelper.addTheme("red_amber", R.style.Red_Amber);
        ThemeHelper.addTheme("pink_amber", R.style.Pink_Amber);
        ThemeHelper.addTheme("purple_amber", R.style.Purple_Amber);
        ThemeHelper.addTheme("deeppurple_amber", R.style.DeepPurple_Amber);
        ThemeHelper.addTheme("indigo_amber", R.style.Indigo_Amber);
        ThemeHelper.addTheme("blue_amber", R.style.Blue_Amber);
        ThemeHelper.addTheme("lightblue_amber", R.style.LightBlue_Amber);
        ThemeHelper.addTheme("cyan_amber", R.style.Cyan_Amber);
        ThemeHelper.addTheme("teal_amber", R.style.Teal_Amber);
        ThemeHelper.addTheme("green_amber", R.style.Green_Amber);
        ThemeHelper.addTheme("lightgreen_amber", R.style.LightGreen_Amber);
        ThemeHelper.addTheme("lime_amber", R.style.Lime_Amber);
        ThemeHelper.addTheme("yellow_amber", R.style.Yellow_Amber);
        ThemeHelper.addTheme("amber_amber", R.style.Amber_Amber);
        ThemeHelper.addTheme("orange_amber", R.style.Orange_Amber);
        ThemeHelper.addTheme("deeporange_amber", R.style.DeepOrange_Amber);
        ThemeHelper.addTheme("brown_amber", R.style.Brown_Amber);
        ThemeHelper.addTheme("gray_amber", R.style.Gray_Amber);
        ThemeHelper.addTheme("bluegray_amber", R.style.BlueGray_Amber);
        ThemeHelper.addTheme("white_amber", R.style.White_Amber);
        ThemeHelper.addTheme("red_orange", R.style.Red_Orange);
        ThemeHelper.addTheme("pink_orange", R.style.Pink_Orange);
        ThemeHelper.addTheme("purple_orange", R.style.Purple_Orange);
        ThemeHelper.addTheme("deeppurple_orange", R.style.DeepPurple_Orange);
        ThemeHelper.addTheme("indigo_orange", R.style.Indigo_Orange);
        ThemeHelper.addTheme("blue_orange", R.style.Blue_Orange);
        ThemeHelper.addTheme("lightblue_orange", R.style.LightBlue_Orange);
        ThemeHelper.addTheme("cyan_orange", R.style.Cyan_Orange);
        ThemeHelper.addTheme("teal_orange", R.style.Teal_Orange);
        ThemeHelper.addTheme("green_orange", R.style.Green_Orange);
        ThemeHelper.addTheme("lightgreen_orange", R.style.LightGreen_Orange);
        ThemeHelper.addTheme("lime_orange", R.style.Lime_Orange);
        ThemeHelper.addTheme("yellow_orange", R.style.Yellow_Orange);
        ThemeHelper.addTheme("amber_orange", R.style.Amber_Orange);
        ThemeHelper.addTheme("orange_orange", R.style.Orange_Orange);
        ThemeHelper.addTheme("deeporange_orange", R.style.DeepOrange_Orange);
        ThemeHelper.addTheme("brown_orange", R.style.Brown_Orange);
        ThemeHelper.addTheme("gray_orange", R.style.Gray_Orange);
        ThemeHelper.addTheme("bluegray_orange", R.style.BlueGray_Orange);
        ThemeHelper.addTheme("white_orange", R.style.White_Orange);
        ThemeHelper.addTheme("red_deeporange", R.style.Red_DeepOrange);
        ThemeHelper.addTheme("pink_deeporange", R.style.Pink_DeepOrange);
        ThemeHelper.addTheme("purple_deeporange", R.style.Purple_DeepOrange);
        ThemeHelper.addTheme("deeppurple_deeporange", R.style.DeepPurple_DeepOrange);
        ThemeHelper.addTheme("indigo_deeporange", R.style.Indigo_DeepOrange);
        ThemeHelper.addTheme("blue_deeporange", R.style.Blue_DeepOrange);
        ThemeHelper.addTheme("lightblue_deeporange", R.style.LightBlue_DeepOrange);
        ThemeHelper.addTheme("cyan_deeporange", R.style.Cyan_DeepOrange);
        ThemeHelper.addTheme("teal_deeporange", R.style.Teal_DeepOrange);
        ThemeHelper.addTheme("green_deeporange", R.style.Green_DeepOrange);
        ThemeHelper.addTheme("lightgreen_deeporange", R.style.LightGreen_DeepOrange);
        ThemeHelper.addTheme("lime_deeporange", R.style.Lime_DeepOrange);
        ThemeHelper.addTheme("yellow_deeporange", R.style.Yellow_DeepOrange);
        ThemeHelper.addTheme("amber_deeporange", R.style.Amber_DeepOrange);
        ThemeHelper.addTheme("orange_deeporange", R.style.Orange_DeepOrange);
        ThemeHelper.addTheme("deeporange_deeporange", R.style.DeepOrange_DeepOrange);
        ThemeHelper.addTheme("brown_deeporange", R.style.Brown_DeepOrange);
        ThemeHelper.addTheme("gray_deeporange", R.style.Gray_DeepOrange);
        ThemeHelper.addTheme("bluegray_deeporange", R.style.BlueGray_DeepOrange);
        ThemeHelper.addTheme("white_deeporange", R.style.White_DeepOrange);

        // Convert the old color settings into a theme key
        if (prefs.getString("AppThemeKey2", "").isEmpty()) {
            int themePrimaryColor = prefs.getInt("ThemePrimaryColor", 19);
            int accentColor = prefs.getInt("ThemeAccentColor", 5);
            int themeNightMode = Integer.parseInt(prefs.getString("ThemeNightMode", "-1"));
            String[] colorNames = FileUtils.colorNames;
            String themeKey = (colorNames[themePrimaryColor] + "_" + colorNames[accentColor]).toLowerCase().replace(" ", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AppThemeKey2", themeKey);
            editor.putString("ThemeNightMode", String.valueOf(themeNightMode));
            editor.putInt("ThemeAccentColor", accentColor);
            editor.putInt("ThemePrimaryColor", themePrimaryColor);
            editor.apply();
        }
        // Files in the internal cache directory are removed at each start; File.delete removes
        // only files and empty directories, so a non-empty subdirectory remains.
        File[] cacheFiles = getCacheDir().listFiles();
        for (File file : cacheFiles)
            file.delete();

        // The key falls back to teal_blue, and baseTheme is Teal_Blue whichever key is selected.
        String themeKey = prefs.getString("AppThemeKey2", "teal_blue");
        ThemeHelper.highContrast = prefs.getBoolean("RichTheme", false);
        ThemeHelper.setNightMode(Integer.parseInt(prefs.getString("ThemeNightMode", "-1")));
        ThemeHelper.baseTheme = R.style.Teal_Blue;
        // Selection falls back in two steps: an unknown key selects the entry registered with the
        // Teal_Blue style, and if none exists the first entry, red_red, is used, so selectedEntry
        // is not null when themeId is read.
        if ((ThemeHelper.selectedEntry = ThemeHelper.findEntry(themeKey)) == null) {
            ThemeHelper.ThemeEntry found = null;
            for (ThemeHelper.ThemeEntry theme : ThemeHelper.entries) {
                if (theme.value == R.style.Teal_Blue) {
                    found = theme;
                    break;
                }
            }
            ThemeHelper.selectedEntry = found;
        }
        if (ThemeHelper.selectedEntry == null)
            ThemeHelper.selectedEntry = ThemeHelper.entries.get(0);
        ThemeHelper.themeId = ThemeHelper.selectedEntry.value;
        ThemeHelper.applyTheme(this);

        // Settings are loaded after the theme and night mode are set, because loadDisplaySettings
        // asks ThemeHelper whether night mode is on to pick the palette.
        reloadSettings();
        // config change loses current locale
        defaultLocale = Locale.getDefault();
        applyLocale(this, null);

        DriveHelper.loadAccount(this);
        GoogleSignInAccount signedInAccount = DriveHelper.signedInAccount;
        // With a stored signed-in account, a Drive client is built from an OAuth2 credential for
        // the full Drive scope; the root URL can be replaced through the drive.rootUrl system
        // property, otherwise the library default is used.
        if(signedInAccount!=null) {
            String packageName = this.getPackageName();
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccount(signedInAccount.getAccount());
            DriveHelper.driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                    .setApplicationName(packageName)
                    .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                    .build();
        }

        // Sync of notes and backups follows the preferences, default on, only with a signed-in
        // account; without one both are forced off whatever the preferences say.
        if(DriveHelper.signedInAccount!=null) {
            SyncWorker2.notesSyncEnabled = prefs.getBoolean("syncNotes",true);
            SyncWorker2.backupSyncEnabled = prefs.getBoolean("syncBackups",true);
        } else {
            SyncWorker2.backupSyncEnabled = false;
            SyncWorker2.notesSyncEnabled = false;
        }

        // The channel must exist before showNotification posts to it on Android 8 and later.
        createNotificationChannel(this);
        // Arms the daily auto backup and trash cleanup (and the boot receiver that re-arms it).
        scheduleAutoBackup(this, false);

        boolean playServicesAvailable = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        DefaultSettings.playServicesAvailable = playServicesAvailable;
        // Review bookkeeping only runs when Play services report SUCCESS; the first such launch
        // stores the current time and sets no counters.
        if (playServicesAvailable) {
            long lastRequestTime = prefs.getLong("LastReviewQuery", 0L);
            long currentTime = System.currentTimeMillis();
            if (lastRequestTime == 0L) {
                prefs.edit().putLong("LastReviewQuery", currentTime).apply(); // store time only
            } else {
                // For example, 20 days since the last query gives
                // reviewRequested false and reviewCountdown 3, while 40 days gives reviewCountdown 1.
                // Seven days or fewer means recently queried.
                long days = (currentTime - lastRequestTime) / DateUtils.DAY_IN_MILLIS; // days since last request
                // days is a whole-number division, so 6 days and 23 hours counts as 6 and sets
                // reviewRequested, while exactly 7 days does not; from 7 to 15 days
                // reviewCountdown is left as it was.
                DefaultSettings.reviewRequested = days < 7L;
                if (days > 30L)
                    DefaultSettings.reviewCountdown = 1;
                else if (days > 15L)
                    DefaultSettings.reviewCountdown = 3;
            }
        }
        // The external cache directory is cleared when present, otherwise the internal one, which
        // was already cleared above.
        File cacheDir = getExternalCacheDir();
        File[] files = (cacheDir == null ? getCacheDir() : cacheDir).listFiles();
        for(File file: files)
            file.delete();
    }

    /**
     * Reads the display, font, list and search settings; MainActivity calls it again on every resume.
     */
    public final void reloadSettings() {
        loadDisplaySettings();
        loadFontSettings();
        // Fixed colors are used only when CustomColorMode is exactly "full", which is its default.
        ThumbnailLoader.useFixedColors = prefs.getString("CustomColorMode","full").equals("full");
        FileListFactory.useStandardLayout = prefs.getBoolean("centerListIcons", true);
        // OpenFolderHighlight is stored as a string and parsed here with default 1; a non-numeric
        // value would throw NumberFormatException out of reloadSettings.
        FileListFactory.infoMode = Integer.parseInt(prefs.getString("OpenFolderHighlight", "1"));
        hideTitle = prefs.getBoolean("hideTitle",false);
        hideTabs = prefs.getBoolean("hideTabs", true);
        disableSwipe = prefs.getBoolean("disableSwipe", false);
        searchImmediate = prefs.getBoolean("search_immediate", true);
        searchCaseSensitive = prefs.getBoolean("search_caseSensitive",false);
        searchUseRegexp = prefs.getBoolean("search_useRegexp",false);
        searchInFileNameOnly = prefs.getBoolean("search_InFileNameOnly",false);
        // The rich text toolbar flag is stored under useMDToolbar and is on by default.
        NoteFragment.richTextEnabled = prefs.getBoolean("useMDToolbar",true);
    }

    /**
     * The palette depends on night mode, so this runs again on each configuration change; the icon
     * index is fixed at 17 and the cached icons are dropped.
     */
    public final void loadDisplaySettings(){
        folderColors = FileUtils.getPalette(ThemeHelper.isNightMode(this) ? 9 : 5);
        defaultFolderColor = prefs.getInt("DefFolderColor", 13);
        themeAccentColor = prefs.getInt("ThemeAccentColor", 5);

        defaultIconIndex = 17;
        folderIcon = null;
        fileIcon = null;
        drawerIcon = null;
        backIcon = null;
        checkIcon = null;
        moreIcon = null;
        searchIcon = null;
    }

    public final void loadFontSettings() {
        // Sizes follow the stored ratios with 0.8 as default, and the typefaces come from
        // loadTypeface with Sans as default.
        listFontSizeRatio = prefs.getFloat("listFontSizeRatio", 0.8f);
        noteFontSizeRatio = prefs.getFloat("noteFontSizeRatio", 0.8f);

        listTextSize = listFontSizeRatio * 18;
        noteTextSize = noteFontSizeRatio * 18;

        listTypeface = loadTypeface(prefs, "listTypeFace");
        noteTypeface = loadTypeface(prefs, "noteTypeFace");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The new system locale is captured first so a "default" locale setting follows the
        // system; then the chosen locale is applied again and the palette rebuilt, since night
        // mode may have changed with the configuration.
        super.onConfigurationChanged(newConfig);
        defaultLocale = Locale.getDefault();
        applyLocale(this, null);
        loadDisplaySettings();
    }

    public static storage.Note getDbFolder(Context context){
        // Static form of the notes folder lookup for callers without the App instance; it resolves
        // from current preferences and doesn't touch dbFolder.
        final String path = getDbPath(context, PreferenceManager.getDefaultSharedPreferences(context));
        return resolveDbFolder(context, path);
    }

    /**
     * Trace: a path ending in a folder named files yields its Notepad child, found or newly
     * created; a path whose last folder is already Notepad is used as is. The result is null when
     * that folder is missing, not a directory or not writable; when the path itself is not an
     * existing directory, the FileUtils.fromPath value is returned without these checks.
     */
    public static storage.Note resolveDbFolder(Context context, String path){
        storage.Note folder = FileUtils.fromPath(context, path);
        if (folder!=null && folder.exists() && folder.isDirectory()) {
            if (folder.getName()==null || !folder.getName().equals("Notepad")) {
                // Use the "Notepad" subfolder
                storage.Note subfolder = folder.findFile("Notepad");
                if (subfolder == null) {
                    folder = folder.createDirectory("Notepad");
                } else
                    folder = subfolder;
            }
            if (folder==null || !folder.isDirectory() || !folder.canWrite()) {
                folder = null;
            }
        }
        return folder;
    }

    /**
     * Same rules as resolveDbFolder with the NotepadBackups subfolder, reading the path through
     * getBackupPath.
     */
    public static storage.Note getBackupFolder(Context context){
        storage.Note folder = FileUtils.fromPath(context, getBackupPath(context));

        if (folder!=null && folder.exists() && folder.isDirectory()) {
            if (folder.getName()==null || !folder.getName().equals("NotepadBackups")) {
                // Use the "NotepadBackups" subfolder
                storage.Note subfolder = folder.findFile("NotepadBackups");
                if (subfolder == null)
                    folder = folder.createDirectory("NotepadBackups");
                else
                    folder = subfolder;
            }
            if (folder==null || !folder.isDirectory() || !folder.canWrite()) {
                folder = null;
            }
        }
        return folder;
    }

    /**
     * Maps DatabasePlace to a path: external (the default) is the app's external files folder,
     * external2 the second entry of getExternalFilesDirs, internal the private files folder, and
     * any other value, such as custom, the stored DatabasePath. Each branch that can't be used
     * falls back to the external path, which itself becomes the internal files folder when
     * external storage is missing or read-only.
     */
    public static String getDbPath(Context context, SharedPreferences prefs){
        String path;
        String dbPlace = prefs.getString("DatabasePlace", "external");
        File appExternalDir = context.getExternalFilesDir(null);
        if (appExternalDir==null || !appExternalDir.canWrite())
            // can't use external storage
            appExternalDir = context.getFilesDir();
        final String externalPath = appExternalDir.getPath();

        switch (dbPlace) {
            case "external":
                path = externalPath;
                break;
            case "external2":
                // external storage card
                File[] cards = context.getExternalFilesDirs(null);
                // A device without a second storage volume returns a single entry or a null second
                // entry, and the external path is used instead.
                if(cards!=null && cards.length>1 && cards[1]!=null)
                    path = cards[1].getPath();
                else
                    path = externalPath;
                break;
            case "internal":
                // private internal storage
                path = context.getFilesDir().getPath();
                break;
            default:
                path = prefs.getString("DatabasePath", "");
                if(path.isEmpty())
                    path = externalPath;
                break;
        }
        return path;
    }

    /**
     * Same mapping as getDbPath with BackupPlace and BackupPath; the "custom" value written by
     * createDefaultBackupFolder falls into the default branch.
     */
    public static String getBackupPath(Context context){
        String path;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String backupPlace = prefs.getString("BackupPlace", "external");
        File appExternalDir = context.getExternalFilesDir(null);
        if (appExternalDir==null || !appExternalDir.canWrite())
            // can't use external storage
            appExternalDir = context.getFilesDir();
        final String externalPath = appExternalDir.getPath();

        switch (backupPlace) {
            case "external":
                path = externalPath;
                break;
            case "external2":
                // external storage card
                File[] cards = context.getExternalFilesDirs(null);
                if(cards!=null && cards.length>1 && cards[1]!=null)
                    path = cards[1].getPath();
                else
                    path = externalPath;
                break;
            case "internal":
                // private internal storage
                path = context.getFilesDir().getPath();
                break;
            default:
                path = prefs.getString("BackupPath", "");
                if(path.isEmpty())
                    path = externalPath;
                break;
        }
        return path;
    }

    /**
     * Only the exact strings Sans and Serif are recognized; any other stored value gives the
     * monospace face.
     */
    public static Typeface loadTypeface(SharedPreferences prefs, String key) {
        String typeFace = prefs.getString(key, "Sans");
        if (typeFace.equals("Sans")) {
            return Typeface.SANS_SERIF;
        } else if (typeFace.equals("Serif")) {
            return Typeface.SERIF;
        } else {
            return Typeface.MONOSPACE;
        }
    }

    /**
     * A null file gives an empty Properties; an IOException while loading is printed and whatever
     * was read before it is returned, and the stream is closed in either case.
     */
    public static Properties loadProperties(Context context, storage.Note file){
        final Properties p = new Properties();
        if(file!=null) {
            InputStream is = FileUtils.openInputStream(context, file);
            try {
                try {
                    p.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /**
     * Does nothing before Android 8; otherwise registers a low-importance channel named after the
     * app with lights off and vibration on, under the same id showNotification uses.
     */
    public static void createNotificationChannel(Context context){
        if(!UiUtils.isOreoOrLater())
            return;
        CharSequence name = context.getString(R.string.app_name);
        String description = context.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("ru.example.Notepad.NotificationChannelId", name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(true);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts a notification whose id is derived from the title. With a URI, tapping opens
     * SingleTaskActivity with action OpenNoteUri and that URI, a close action carries the id under
     * NotificationId, and the notification is ongoing; without a URI it only cancels itself on
     * tap.
     */
    public static void showNotification(Context context, String title, String text, Uri uri){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ru.example.Notepad.NotificationChannelId");
        builder.setSmallIcon(R.drawable.ic_event_note);
        builder.setContentText(text);

        if(title!=null)
            builder.setContentTitle(title);
        // CRC-16 (CCITT) of the title serves as the notification id
        int id;
        // The loop folds each byte of the title, in the platform default charset, into a value
        // kept to 16 bits, so the id lies between 0 and 65535 and depends only on the title;
        // posting again with the same title replaces the earlier notification, and a null or empty
        // title always uses id 0.
        if(title!=null && !title.isEmpty()) {
            byte[] bytes = title.getBytes();
            int crc = 7439;
            for (int c = 0; c < bytes.length; c++) {
                int value = (crc << 8 | crc >>> 8) & 0xffff ^ bytes[c] & 0xff;
                value = value ^ (value & 0xff) >> 4;
                value = value ^ value << 12 & 0xffff;
                crc = value ^ (value & 0xff) << 5 & 0xffff;
            }
            id = crc & 0xffff;
        } else {
            id = 0;
        }
        // folderColors must already be filled by loadDisplaySettings when this runs.
        if(themeAccentColor >= 0)
            builder.setColor(folderColors[themeAccentColor]);
        if (uri == null){
            builder.setAutoCancel(true);
        } else {
            Intent intent = new Intent(context, SingleTaskActivity.class);
            intent.setAction("OpenNoteUri");
            intent.setData(uri);
            // Both pending intents use request code 0 with FLAG_CANCEL_CURRENT and are immutable;
            // they stay distinct from each other because their actions differ.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // Add close button
            Intent closeIntent = new Intent(context, SingleTaskActivity.class);
            closeIntent.setAction("CloseNotification");
            closeIntent.putExtra("NotificationId", id);
            PendingIntent closePendingIntent = PendingIntent.getActivity(context, 0,
                    closeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_close, context.getString(R.string.close_notification), closePendingIntent));

            builder.setOngoing(true);
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Arms or cancels the daily broadcast to AutoBackupReceiver and records the applied state in
     * AutoBackupStarted. onCreate calls it with false, which acts only when the enabled state
     * changed or the alarm is gone; true forces a reschedule when enabled and leaves the boot
     * receiver setting alone.
     */
    public static void scheduleAutoBackup(Context context, boolean startAutoBackup){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // startedBefore is the state recorded at the last scheduling. A call with startAutoBackup
        // set ignores it, which forces the alarm to be set again whenever backups are enabled.
        boolean startedBefore = prefs.getBoolean("AutoBackupStarted", false);
        startedBefore = startedBefore && !startAutoBackup;
        boolean autoBackupEnabled = prefs.getBoolean("AutoBackup", true);
        // The alarm also serves trash cleanup: with AutoDeleteFilesFromTrash at its default of 7
        // days it stays enabled even when AutoBackup is off; only AutoBackup off together with a
        // trash setting not above 0 disables it.
        autoBackupEnabled |= Integer.parseInt(prefs.getString("AutoDeleteFilesFromTrash","7")) > 0;

        AlarmManager alarm = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoBackupReceiver.class);

        // FLAG_NO_CREATE returns an existing pending intent without creating one, so null means
        // none exists and the alarm has to be set again.
        boolean  alarmUp = (PendingIntent.getBroadcast(context, 0,
                intent,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);

        // Trace: on the first start AutoBackupStarted is false and the feature is enabled, so the
        // alarm is set; on later starts with the alarm still armed nothing happens; turning both
        // settings off makes the states differ and cancels it.
        if(autoBackupEnabled!=startedBefore || autoBackupEnabled && !alarmUp) {
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            if (autoBackupEnabled) {
                // Start at 3:00 of the next day and repeat daily
                Calendar calendar = Calendar.getInstance();

                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Trace: called at 22:15 or at 01:00, the time is moved to 03:00 of the same day
                // and then 24 hours ahead, so the first trigger is 03:00 of the next day in both
                // cases, even when today's 03:00 is still ahead.
                calendar.set(Calendar.HOUR_OF_DAY, 3);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.add(Calendar.HOUR, 24);

                // RTC does not wake the device; a trigger due while it sleeps is delivered at the
                // next wake-up.
                alarm.setRepeating(
                        AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntent);
            } else {
                // Cancel the previous alarm
                alarm.cancel(pendingIntent);
            }
            // Enable the boot receiver to restart the alarm after a reboot
            if(!startAutoBackup) {
                ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
                PackageManager pm = context.getPackageManager();

                pm.setComponentEnabledSetting(receiver,
                        autoBackupEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            // Written only when something was changed, so AutoBackupStarted mirrors the last
            // enabled state that was applied.
            prefs.edit().putBoolean("AutoBackupStarted", autoBackupEnabled).apply();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        int msgId;
        // A null text leaves the clipboard untouched and shows the note-only warning instead of
        // the copied message.
        if (text == null) {
            msgId = R.string.note_only_warning;
        } else {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
            msgId = R.string.note_copied_to_clipboard;
        }
        UiUtils.showToast(context, context.getString(msgId), Toast.LENGTH_SHORT);
    }

    /**
     * In a locked parent the name is encrypted and given the .locked suffix before the existence
     * check, so duplicates are detected against stored names. Any failure, a missing parent, an
     * existing name or a failed create, shows the same toast and returns false.
     */
    public static boolean createFolder(Context context, storage.Note parent, String name) {
        if (parent != null && parent.exists() && parent.isDirectory()) {
            if (isLocked(parent)) {
                name = FileCrypto.encrypt(name) + ".locked";
            }
            if (parent.findFile(name) == null && parent.createDirectory(name) != null) {
                markBackupNeeded(context);
                return true;
            }
        }
        UiUtils.showToast(context, context.getString(R.string.unable_to_create_folder), Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Returns false without writing for a null, non-directory or empty folder. The archive is
     * named by the pattern yyyy-MM-dd_HH-mm-ss, whose names sort in time order, so the
     * descending-by-name comparator passed with the MaxStoredBackups limit, default 10, puts the
     * newest backups first. Success clears NeedBackup and passes false to
     * SyncWorker2.markNeedSync.
     */
    public static boolean createBackup(Context context, storage.Note folder, storage.Note backupDir) {
        ContentResolver contentResolver = context.getContentResolver();
        if (folder == null)
            return false;
        storage.Note zipFile = null;
        try {
            if (!folder.isDirectory())
                return false;
            if (folder.listFiles().length == 0)
                return false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
            // A backup folder that no longer exists is replaced by one resolved from current
            // preferences; a null backupDir throws and ends in the catch block.
            if (!backupDir.exists())
                backupDir = getBackupFolder(context);
            zipFile = backupDir.createFile("application/zip", format.format(new Date()));
            // Opening through the ContentResolver handles both file and document URIs; both
            // streams are closed by try-with-resources before buildLimitedList runs.
            try (OutputStream os = contentResolver.openOutputStream(zipFile.getUri());
                 ZipOutputStream zip = new ZipOutputStream(os)) {
                FileUtils.zipFolder(contentResolver, "", zip, folder);
            }
            FileListFactory.buildLimitedList(context, null, backupDir, backupDir, null,
                    Integer.parseInt(prefs.getString("MaxStoredBackups", "10")),
                    new FileListFactory.FoldersFirstByNameDesc(), 0);
            prefs.edit().putBoolean("NeedBackup", false).apply();
            SyncWorker2.markNeedSync(context, prefs, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the created archive entry is passed to delete() and false is returned, so
            // NeedBackup stays set.
            if (zipFile != null)
                zipFile.delete();
            return false;
        }
    }

    public static boolean isMarkdownExtension(String ext){
        // Expects the extension with its dot: ".MD" matches, "md" does not.
        return ext.equalsIgnoreCase(".md");
    }

    public static boolean isLocked(storage.Note file){
        // Case-sensitive suffix test on the stored name, so a name ending in ".LOCKED" is not
        // treated as locked.
        return file.getName().endsWith(".locked");
    }

    public static boolean isTextExtension(String ext){
        // Also expects the dot: ".TXT" and ".Csv" count as text after lower-casing, while "txt"
        // without a dot does not.
        ext = ext.toLowerCase();
        return ".txt".equals(ext) || ".log".equals(ext) || ".md".equals(ext) || ".csv".equals(ext) || ".xml".equals(ext);
    }

    public static boolean isTextFile(storage.Note file){
        // The extension is the second element of FileCrypto.splitName, which receives whether the
        // item is a directory.
        return isTextExtension(FileCrypto.splitName(file.getName(), file.isDirectory())[1]);
    }

    public static void openExternally(Context context, storage.Note file) {
        String name = FileUtils.getNameParts(file)[1];

        String mimeType = null;
        if (!name.isEmpty()) {
            name = name.substring(1); // exclude dot symbol
            name = name.toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name);
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }
        int msgId = R.string.unknown_file_type;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Content Provider
            intent.setDataAndType(NotepadContentProvider.buildUri(context, file), mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(intent);
            return;
        }catch(ActivityNotFoundException e){

        }catch (Exception e) {
            e.printStackTrace();
            msgId = R.string.operation_failed;
        }
        UiUtils.showToast(context, context.getString(msgId), Toast.LENGTH_SHORT);
    }

    /**
     * Always a folder named trash in the app's external files folder or, when that is missing or
     * read-only, in the internal one; the mkdirs result is not checked.
     */
    public static storage.Note getTrashFolder(Context context){
        File appExternalDir = context.getExternalFilesDir(null);
        if (appExternalDir==null || !appExternalDir.canWrite())
            // can't use external storage
            appExternalDir = context.getFilesDir();
        File trashFolder = new File(appExternalDir, "trash");
        if (!trashFolder.exists())
            trashFolder.mkdirs();
        return storage.Note.fromFile(trashFolder);
    }

    // Dialogs

    public final void showProperties(Context context, storage.Note file){
        // A null file gets the not-created toast instead of the properties dialog.
        if (file==null){
            UiUtils.showToast(context, context.getString(R.string.file_is_not_created), Toast.LENGTH_SHORT);
            return;
        }
        StringBuilder msg = new StringBuilder();
        String title = getString(R.string.properties);
        msg.append(file.getUri().getPath());
        msg.append("\n\n");
        // Folders show subfolder and file counts, files show their size in bytes, and both end
        // with the short date and time of the last change in the current locale.
        if(file.isDirectory()) {
            msg.append(context.getString(R.string.number_of_subfolders)).append(FileUtils.countSubfolders(file))
               .append("\n");
            msg.append(context.getString(R.string.number_of_files)).append(FileUtils.countFiles(file))
               .append("\n");
        } else {
            if (isTextFile(file)) {
                // lineCount and charCount are read from NoteFragment's static fields right after
                // countWords runs for this file, so this order must stay.
                int wordCount = NoteFragment.countWords(context, file);
                int lineCount = NoteFragment.lineCount;
                int charCount = NoteFragment.charCount;

                msg.append(getString(R.string.number_of_lines)).append(lineCount).append("\n");
                msg.append(getString(R.string.number_of_words)).append(wordCount).append("\n");
                msg.append(getString(R.string.number_of_chars)).append(charCount).append("\n\n");
            }
            msg.append(context.getString(R.string.size)).append(file.length()).append(" ")
               .append(context.getString(R.string.bytes));
        }
        msg.append("\n");
        Date date = new Date(file.lastModified());
        DateFormat dateFormat = DateFormat
                .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        msg.append(context.getString(R.string.last_modified)).append(dateFormat.format(date));

        UiUtils.showMessage(context, title, msg.toString());
    }

    public static void renameItem(final Context context, storage.Note item, String newName, SelectionActions selActions){
        App app = (App)context.getApplicationContext();
        if(newName.isEmpty())
            return;

        String decryptedName = FileCrypto.decodeName(item.getName(), item.isDirectory());
        String[] parts = FileUtils.splitFileName(decryptedName, item.isDirectory());
        if(newName.equals(parts[0])) // newName matches realName
            return;
        String newFileName = newName + parts[1];

        if(isLocked(item)) {
            newFileName = FileCrypto.encrypt(newFileName) + ".locked";
        }
        // The relative path is taken before renaming, since widgets, bookmarks and shortcuts store
        // the old path that updateReferences must find.
        String relativePath = FileUtils.getRelativePath(item, app.dbFolder);

        if(FileUtils.renameFile(context, item, newFileName)) {
            FolderPagerFragment browser = (FolderPagerFragment)selActions;
            ListView listView = browser.getCurrentListView();
            Comparator<FileListFactory.FileEntry> comparator = browser.comparator;
            ArrayAdapter<FileListFactory.FileEntry> arrayAdapter =
                    (ArrayAdapter<FileListFactory.FileEntry>) listView.getAdapter();

            // Find FileEntry matching renamed item
            FileListFactory.FileEntry fileEntry = null;
            for(int i=0;i<arrayAdapter.getCount();i++){
                FileListFactory.FileEntry temp = arrayAdapter.getItem(i);
                if(temp.file==item) {
                    fileEntry = temp;
                    break;
                }
            }

            if(fileEntry!=null) {
                fileEntry.isLocked = isLocked(fileEntry.file);
                // Reset own caches and apply new
                fileEntry.cachedTime = null;
                fileEntry.cachedSize = null;
                fileEntry.infoFile = FileUtils.getPropertiesFile(fileEntry.file, false);
                fileEntry.parseName();

                arrayAdapter.sort(comparator);
                arrayAdapter.getPosition(fileEntry);
                arrayAdapter.notifyDataSetChanged();
            }
            app.updateReferences(context, item, relativePath);
            markBackupNeeded(context);

            // After a folder rename on MainActivity, its current FolderPagerFragment runs
            // removeHiddenFiles.
            if(item.isDirectory() && context instanceof MainActivity) {
                ((FolderPagerFragment)((MainActivity)context).currentFragment).removeHiddenFiles();
            }
        }
    }

    /**
     * Points widgets, bookmarks and the shortcut at the item's new path, given its old
     * relativePath. Bookmarks sit under keys b0, b1 and so on; the scan ends at the first missing
     * or empty key, so entries after a gap are not checked, and only the first matching bookmark
     * is changed and saved.
     */
    public final void updateReferences(Context context, storage.Note item, String relativePath){
        if(relativePath!=null && !relativePath.isEmpty()){
            // Find and change associated widgets
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> map = prefs.getAll();
            boolean widgetUpdated = false;
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();
                // Widget entries are the preferences whose keys start with WIDGET_NOTE_; each
                // match is rewritten, and the widgets are asked to refresh once if any changed.
                if (key.startsWith("WIDGET_NOTE_")) {
                    Object data = entry.getValue();
                    // Widget preferences whose stored path equals the old relative path are
                    // pointed at the item's new path. A null or empty relativePath skips this block
                    // entirely.
                    if (data.toString().equals(relativePath)) {
                        String newRelPath = FileUtils.getRelativePath(item, dbFolder);
                        prefs.edit().putString(key, newRelPath).apply();
                        widgetUpdated = true;
                    }
                }
            }
            if(widgetUpdated)
                WidgetUtils.requestWidgetUpdate(context);
        }

        // Change the path of the associated bookmark
        int i = 0;
        // A null relativePath never matches here, since equals with null is false, so the loop
        // just runs up to the first empty key.
        while(i<Integer.MAX_VALUE){
            String data = iniProperties.getProperty("b" + i, "");
            if (data.isEmpty()) break;
            if(data.equals(relativePath)){
                String newRelPath = FileUtils.getRelativePath(item, this.dbFolder);
                iniProperties.setProperty("b" + i, newRelPath);
                saveIni();
                if(context instanceof MainActivity) {
                    ((MainActivity) context).rebuildBookmarksMenu();
                }
                break;
            }
            i++;
        }
        ShortcutHelper.updateShortcut(context, item, relativePath);
    }

    /**
     * Asks for confirmation only when trash is off, that is when AutoDeleteFilesFromTrash is "0";
     * query is the string resource shown in that dialog, and any answer but the positive one
     * leaves the item untouched. With trash on, the item is moved there at once.
     */
    public final void confirmDelete(final Context context, final storage.Note menuSelectedFile, int query, final View.OnClickListener completeListener) {
        if(menuSelectedFile==null)
            return;

        boolean eliminate = prefs.getString("AutoDeleteFilesFromTrash", "7").equals("0");
        // Without trash the file is deleted immediately, so ask first
        if (eliminate)
            UiUtils.showConfirmDialog(context, query, (dialog, whichButton) -> {
                if (whichButton != DialogInterface.BUTTON_POSITIVE)
                    return;
                deleteWithFeedback(context, menuSelectedFile, eliminate, completeListener);
            });
        else
            deleteWithFeedback(context, menuSelectedFile, eliminate, completeListener);

    }

    public final void deleteWithFeedback(Context context, storage.Note file, boolean eliminate, View.OnClickListener completeListener){
        // NeedBackup is set before deleting, whatever the outcome; the toast text depends only on
        // eliminate, deleteFile shows its own toast when it fails, and completeListener is called
        // with a null view in every case.
        markBackupNeeded(context);
        deleteFile(file, eliminate);
        UiUtils.showToast(context, context.getString(eliminate ? R.string.file_deleted
                : R.string.file_moved_to_trash), Toast.LENGTH_SHORT);
        if (completeListener!=null)
            completeListener.onClick(null);
    }

    /**
     * With eliminate the item and its properties file are deleted; otherwise the item is renamed
     * with a _DEL_ stamp of the current seconds since the epoch and moved into the trash together
     * with its properties file. Trace: note.txt becomes note_DEL_ followed by the seconds and then
     * .txt. If the move fails the original name is restored and false is returned.
     */
    public final boolean deleteFile(storage.Note file, boolean eliminate){
        if(file==null) return false;
        String fileName = file.getName();
        String[] parts = FileUtils.getNameParts(file);
        storage.Note propertiesFile = FileUtils.getPropertiesFile(file, false);
        if (eliminate) {
            boolean success = file.delete();
            if(success){
                if(propertiesFile!=null)
                    propertiesFile.delete();
            } else
                UiUtils.showToast(this, getString(R.string.cannot_delete_file), Toast.LENGTH_SHORT);
            return success;
        } else {
            String newName;
            // A locked item whose keys are available gets the stamp inside its decrypted name,
            // which is then encrypted again; when FileCrypto is locked the stamp is added to the
            // name parts as stored.
            if (isLocked(file) && !FileCrypto.isLocked()) {
                // Decrypt name before adding "_DEL_"
                String[] decryptedParts = FileUtils.splitFileName(FileCrypto.decrypt(fileName.replace(".locked", "")), file.isDirectory());
                // Encrypt modified name
                newName = FileCrypto.encrypt(decryptedParts[0] + "_DEL_" + (int) (new Date().getTime() / 1000L) + decryptedParts[1]) + ".locked";
            } else // Add stamp "_DEL_"
                newName = parts[0] + "_DEL_" + (int) (new Date().getTime() / 1000L) + parts[1];

            // Renaming happens in the current folder before the move, so the stamped name is what
            // the trash receives.
            file.renameTo(newName);
            storage.Note destFile = FileUtils.moveToFolder(this, file, trashFolder);
            if(destFile!=null) {
                // The properties file goes to the trash too and is linked to the moved item.
                FileUtils.linkProperties(destFile, FileUtils.moveToFolder(this, propertiesFile, trashFolder));
                return true;
            }
            file.renameTo(fileName);
            UiUtils.showToast(this, getString(R.string.cannot_delete_file), Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Sets NeedBackup, which createBackup clears after a successful archive, passes true to
     * SyncWorker2.markNeedSync and asks the widgets to refresh.
     */
    public static void markBackupNeeded(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("NeedBackup", true).apply();

        SyncWorker2.markNeedSync(context, prefs, true);
        WidgetUtils.requestWidgetUpdate(context);
    }

    /**
     * With a null language the locale preference is used, default "default", which selects
     * defaultLocale; any other value builds a Locale from that language code. Nothing changes when
     * the configuration already has that locale; otherwise the process default, the resources and
     * the cached list date format are all updated. Any exception is swallowed.
     */
    public final void applyLocale(Context context, String languageToLoad){
        try {
            if(languageToLoad==null)
                languageToLoad = prefs.getString("locale", "default");

            Locale locale = null;
            if (languageToLoad.equals("default"))
                locale = defaultLocale;
            else
                locale = new Locale(languageToLoad);

            // defaultLocale is null only if this runs before onCreate or onConfigurationChanged
            // captured it.
            if (locale == null) {
                UiUtils.showToast(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
                return;
            }
            Configuration config = context.getResources().getConfiguration();
            if(!config.locale.equals(locale)) {
                Locale.setDefault(locale);
                config.locale = locale;
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

                // Update cached date format
                FileListFactory.dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT);
            }
        } catch (Exception e) {
        }
    }

    public final storage.Note getCurrentDir() {
        // CurrentDir is stored relative to dbFolder and resolved through
        // FileUtils.findByRelativePath.
        String dirPath = prefs.getString("CurrentDir", "");
        return FileUtils.findByRelativePath(dbFolder, dirPath);
    }

    public final boolean isNotReady(){
        // dbFolders is created with the instance and never set to null in this class, so in
        // practice this is true only while dbFolder is null.
        return App.this.dbFolder==null || App.this.dbFolders==null;
    }

    public final void openNote(Context context, storage.Note note, String query, boolean readOnly) {
        // Missing notes and folders are ignored. The note travels through openedNote rather than
        // the intent, which carries only the action chosen by readOnly and SearchString; context
        // should be an Activity, since starting an activity from another context without
        // FLAG_ACTIVITY_NEW_TASK may throw.
        if ( note==null
                || !note.exists()
                || note.isDirectory()) // Folder
            return;
        App.this.openedNote = note;

        final Intent intent = new Intent(this, SecondActivity.class);
        intent.setAction(readOnly ? "OpenNoteReadOnle" : "OpenNote");

        intent.putExtra("SearchString", query);

        context.startActivity(intent);
    }

    public final void loadIni(){
        storage.Note iniFile = null;
        if (dbFolder != null) {
            // Without a notes folder or an ini file the properties are empty, the time is 0, the
            // password is empty and labels are read from empty properties.
            iniFile = dbFolder.findFile(".notepad.ini");
        }
        iniProperties = loadProperties(this, iniFile);
        iniModifiedTime = iniFile==null ? 0 : iniFile.lastModified();

        encryptedPassword = iniProperties.getProperty("EncrypedPassword", "");

        TreeSet<String> labelSet = new TreeSet<>();
        LabelsFragment.readLabels(iniProperties, labelSet);
        labels = labelSet;
    }

    /**
     * Requires dbFolder; creates the file when missing and records its new modification time so
     * reloadIfChanged does not reload this app's own write. A failed write stores 0, so the next
     * reloadIfChanged sees a differing time on the existing file and reloads it.
     */
    public final void saveIni() {
        final Properties p = this.iniProperties;
        final storage.Note dbDir = this.dbFolder;
        storage.Note iniFile = dbDir.findFile(".notepad.ini");
        if(iniFile==null || !iniFile.exists())
            iniFile = dbDir.createFile("*.*", ".notepad.ini");
        OutputStream os = FileUtils.openOutputStream(this, iniFile);
        long modified;
        try {
            try {
                p.store(os, "");
            } finally {
                os.close();
            }
            modified = iniFile.lastModified();
        } catch (IOException e) {
            e.printStackTrace();
            modified = 0;
        }
        iniModifiedTime = modified;
    }

    // Reload the ini file when it was modified outside
    public final void reloadIfChanged(MainActivity context){
        // Requires dbFolder. Trace: no file and nothing loaded returns at once; a file deleted
        // since loading, or one whose time differs from iniModifiedTime, is loaded again. A
        // changed password clears the FileCrypto keys, and the bookmarks menu, labels menu and
        // file list are rebuilt from the new data.
        storage.Note iniFile = this.dbFolder.findFile(".notepad.ini");
        if (iniFile==null && iniModifiedTime==0)
            return;

        if(iniFile==null || iniFile.lastModified() != iniModifiedTime){

            // Save key for check current status
            String prevPassword = encryptedPassword;
            loadIni();

            if(!prevPassword.equals(encryptedPassword)){
                FileCrypto.clearKeys();
            }
            context.rebuildBookmarksMenu();
            context.rebuildLabelsMenu();
            context.refreshFileList();
        }
    }
}
