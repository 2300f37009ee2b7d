/*
 * Builds the app's settings screen from an XML resource, looks up each preference by key, attaches
 * a listener to most of them and fills in summaries from stored values. The storage-place lists
 * get extra choices appended at run time. The database and backup folder summaries are derived
 * from the chosen place. A search view in the options menu stores a lowercased query in
 * searchQuery, and filterPreferences uses it to hide non-matching preferences inside categories.
 * The public fields are filled in onCreatePreferences, so the update methods that read them rely
 * on that having run first.
 */
package ru.mivevan.notepad;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.notepad.listeners.ClearSearchPreferenceListener;
import app.notepad.listeners.SyncPreferenceChangeListener;
import app.notepad.listeners.AcceptPreferenceClickListener;
import app.notepad.listeners.TextPreferenceChangeListener;
import app.notepad.listeners.SearchModePreferenceListener;
import app.notepad.listeners.ConsumePreferenceClickListener;
import app.notepad.listeners.SearchQueryPreferenceListener;
import app.notepad.listeners.BooleanPrefListener;
import app.notepad.listeners.DoubleClickPrefListener;
import app.notepad.listeners.ThemePrefListener;
import app.notepad.listeners.StringSetPrefListener;
import app.notepad.listeners.SettingsThemeClickListener;
import app.notepad.listeners.ClearTextPreferenceListener;
import app.notepad.listeners.FontPreferenceChangeListener;
import app.notepad.listeners.SyncPreferenceClickListener;
import app.notepad.listeners.PreferenceValueListener;
import app.notepad.listeners.DateFormatDialogFragment;

import storage.Note;
import toolbar.ToolbarPreferences;

/**
 * Other classes receive this fragment in their constructors, which is why the preference fields
 * and the update methods are public.
 */
public class NotepadPrefsFragment extends PreferenceFragmentCompat {
    public static final int DEFAULT_FLAG = 0;
    public MenuItem searchMenuItem = null;
    public SearchView searchView = null;
    /**
     * Holds the lowercased search text. It starts empty, and since every string contains the empty
     * string, every preference matches until the user types a query.
     */
    public String searchQuery = "";
    public Preference createKeyPref, changeKeyPref, clearKeyPref;
    public DatabasePathPreference databasePathPref;
    public ListPreference databasePlacePref;
    public DatabasePathPreference backupPathPref;
    public ListPreference backupPlacePref;
    public Preference maxStoredBackupsPref;
    public ListPreference dateFormatPref;
    public Preference listFontSizePref;
    public Preference noteFontSizePref;
    public MultiSelectListPreference autoUrlDetectPref;
    public ListPreference autoDeleteTrashPref;
    public Preference recentCountPref;
    /**
     * The two font size dialogs are configured in onCreatePreferences with a sample text, a title,
     * the current ratio from App and a listener that receives this fragment.
     */
    public FontSizeDialog listFontSizeDialog;
    public FontSizeDialog noteFontSizeDialog;
    public ListPreference listTypeFacePref;
    public ListPreference noteTypeFacePref;
    public ListPreference localePref;
    public App app;

    /**
     * Resolves colorSecondary against the given context's theme and tints the icons of the
     * screen's direct children. Preferences nested inside categories are not visited, and
     * preferences without an icon are skipped.
     */
    public static void tintPreferenceIcons(Context context, PreferenceScreen screen) {
        int color = ThemeHelper.resolveColorAttr(context, R.attr.colorSecondary);

        // Inject tint color into preference icons
        for (int pos = 0, len = screen.getPreferenceCount(); pos < len; pos++) {
            Preference pref = screen.getPreference(pos);
            // Get icon from the resource id if needed
            Drawable icon = pref.getIcon();

            if (icon != null)
                icon.setTint(color);
        }
    }

    /**
     * Copies the current labels and values into mutable lists and appends one label and the value
     * "contentProvider" to each, so the two arrays stay index-aligned. Each call appends another
     * copy. onCreatePreferences calls it after the other two add methods, so this choice ends up
     * last.
     */
    public final void addContentProviderChoice(ListPreference preference) {
        ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(preference.getEntries()));
        ArrayList<CharSequence> keys = new ArrayList<>(Arrays.asList(preference.getEntryValues()));

        // Add content provider
        values.add(getString(R.string.content_provider));
        keys.add("contentProvider");

        CharSequence[] newValues = values.toArray(new CharSequence[values.size()]);
        CharSequence[] newKeys = keys.toArray(new CharSequence[keys.size()]);

        preference.setEntries(newValues);
        preference.setEntryValues(newKeys);
    }

    /**
     * getExternalFilesDirs returns one directory per storage volume, so index 1 is a second
     * volume. It is offered only when that directory exists and is writable. The new label reuses
     * the label at index 1 plus " 2", for example "External" becomes "External 2", so the list
     * needs at least two entries.
     */
    public final void addExternalStorageChoice(ListPreference preference) {
        ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(preference.getEntries()));
        ArrayList<CharSequence> keys = new ArrayList<>(Arrays.asList(preference.getEntryValues()));

        File[] dirs = requireActivity().getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 1 && dirs[1] != null && dirs[1].canWrite()) {
            // Add second external storage choice
            values.add(values.get(1) + " 2");
            keys.add("external2");

            CharSequence[] newValues = values.toArray(new CharSequence[values.size()]);
            CharSequence[] newKeys = keys.toArray(new CharSequence[keys.size()]);

            preference.setEntries(newValues);
            preference.setEntryValues(newKeys);
        }
    }

    /**
     * A list whose values cannot include "custom" on Android 11 and later is why
     * onCreatePreferences remaps the backup place there.
     */
    public final void addCustomPathChoice(ListPreference preference) {
        // Custom path is offered only before Android 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(preference.getEntries()));
            ArrayList<CharSequence> keys = new ArrayList<>(Arrays.asList(preference.getEntryValues()));

            values.add(getString(R.string.database_place_custom));
            keys.add("custom");

            CharSequence[] newValues = values.toArray(new CharSequence[values.size()]);
            CharSequence[] newKeys = keys.toArray(new CharSequence[keys.size()]);

            preference.setEntries(newValues);
            preference.setEntryValues(newKeys);
        }
    }

    /**
     * Walks the screen's direct children and, for each category, requests visibility for every
     * child, which setPreferenceVisible narrows to those that match searchQuery. Top-level items
     * outside categories keep their current state.
     */
    public static void filterPreferences(NotepadPrefsFragment fragment) {
        for (int pos = 0; pos < fragment.getPreferenceScreen().getPreferenceCount(); pos++) {
            Preference pref = fragment.getPreferenceScreen().getPreference(pos);
            if (pref instanceof PreferenceCategory) {
                PreferenceGroup group = (PreferenceCategory) pref;

                for (int i = 0; i < group.getPreferenceCount(); i++)
                    fragment.setPreferenceVisible(group.getPreference(i), true);
            }
        }

        // Runs last so that the key buttons depend on whether a key exists, not only on the text
        // match the loop applied.
        fragment.updateKeyButtons();
    }

    /**
     * The caller lowercases searchQuery before storing it, so comparing against the lowercased
     * title and then the summary makes the search case-insensitive. For example, the query "font"
     * matches the title "Font size". The summary is checked only when the title fails.
     */
    public final boolean matchesQuery(Preference pref) {
        Boolean visible = pref.getTitle().toString().toLowerCase().contains(searchQuery);

        if (!visible)
            visible = pref.getSummary().toString().toLowerCase().contains(searchQuery);

        return visible;
    }

    /**
     * A request to hide always hides. A request to show is granted only if the preference matches
     * the current query, so with an empty query this behaves like a plain setVisible.
     */
    public final void setPreferenceVisible(Preference pref, boolean visible) {
        if(visible)
            visible = matchesQuery(pref);

        pref.setVisible(visible);
    }

    public final void updateBackupPath() {
        String path = null;

        // Get external storage path
        File dir = requireActivity().getExternalFilesDir(null);

        String place = backupPlacePref.getValue();
        switch (place) {
            case "external":
                path = (dir != null) ? dir.getPath() : requireActivity().getFilesDir().getPath();
                break;

            case "external2":
                File[] dirs = requireActivity().getExternalFilesDirs(null);

                if (dirs != null && dirs.length > 1 && dirs[1] != null)
                    dir = dirs[1];
                path = (dir != null) ? dir.getPath() : requireActivity().getFilesDir().getPath();
                break;

            case "internal":
                path = requireActivity().getFilesDir().getPath();
                break;
        }

        // Just use custom path if it's not direct file system path
        if (path == null)
            path = backupPathPref.getText();

        // Initialize with default path if needed
        if (path == null)
            path = app.backupPath;

        // Convert URI to the real path
        if (path.contains("://"))
            path = Uri.parse(path).getPath();

        // Add backup directory
        if (!path.endsWith("NotepadBackups")) {
            // Reached only when the folder name is not already the last part. A slash is added
            // only if missing, so "/x/files" and "/x/files/" both become
            // "/x/files/NotepadBackups", and repeated calls do not append twice.
            if (!path.endsWith("/"))
                path += "/";
            path += "NotepadBackups";
        }

        // The computed path is only shown as the summary. refreshBackupFolder is passed only the
        // activity.
        backupPathPref.setSummary(path);

        // Apply the changed backup path
        app.refreshBackupFolder(requireActivity());
    }

    /**
     * A null argument means the preference's current value. An unknown value leaves the summary
     * unchanged. The path field is editable only for custom or contentProvider, because
     * updateBackupPath ignores the stored path text for the fixed places.
     */
    public final void onBackupPlaceChanged(String newValue) {
        // Update UI according to choice
        if (newValue == null)
            newValue = backupPlacePref.getValue();
        // findIndexOfValue can find the appended values such as "external2" only because
        // onCreatePreferences adds those choices before calling this method.
        int pos = backupPlacePref.findIndexOfValue(newValue);
        if (pos >= 0) {
            String summary = backupPlacePref.getEntries()[pos].toString();
            backupPlacePref.setSummary(summary);
        }
        backupPathPref.setEnabled(newValue.equals("custom") || newValue.equals("contentProvider"));
    }

    /**
     * Follows the same place-to-directory rules as updateBackupPath, but falls back to app.dbPath
     * and ensures the path ends with "Notepad". For example, "/data/x/files" becomes
     * "/data/x/files/Notepad".
     */
    public final void updateDatabasePath() {
        String path = null;

        // Get external storage path
        File dir = requireActivity().getExternalFilesDir(null);

        String place = databasePlacePref.getValue();
        switch (place) {
            case "external":
                path = (dir != null) ? dir.getPath() : requireActivity().getFilesDir().getPath();
                break;

            case "external2":
                File[] dirs = requireActivity().getExternalFilesDirs(null);

                if (dirs != null && dirs.length > 1 && dirs[1] != null)
                    dir = dirs[1];
                path = (dir != null) ? dir.getPath() : requireActivity().getFilesDir().getPath();
                break;

            case "internal":
                path = requireActivity().getFilesDir().getPath();
                break;
        }

        // Just use custom path if it's not direct file system path
        if (path == null)
            path = databasePathPref.getText();

        // Initialize with default path if needed
        if (path == null)
            path = app.dbPath;

        // Convert URI to the real path
        if (path.contains("://"))
            path = Uri.parse(path).getPath();

        // Add database directory
        if (!path.endsWith("Notepad")) {
            if (!path.endsWith("/"))
                path += "/";
            path += "Notepad";
        }

        // As with the backup path, the derived text is only used for display. refreshDbFolder gets
        // the activity and true.
        databasePathPref.setSummary(path);

        // Apply the changed database path
        app.refreshDbFolder(requireActivity(), true);
    }

    public final void onDatabasePlaceChanged(String newValue) {
        // Update UI according to choice
        if (newValue == null) {
            // Unlike the backup variant, this reads the stored "DatabasePlace" value from
            // app.prefs and falls back to the list's current value when that key is unset.
            newValue = app.prefs.getString("DatabasePlace", databasePlacePref.getValue());
        }

        int pos = databasePlacePref.findIndexOfValue(newValue);
        if (pos >= 0) {
            String summary = databasePlacePref.getEntries()[pos].toString();
            databasePlacePref.setSummary(summary);
        }

        databasePathPref.setEnabled(newValue.equals("custom") || newValue.equals("contentProvider"));
    }

    /**
     * An unmatched value falls back to the label at index 1, not index 0. For example, a stale
     * value that is not in the list shows the second entry, so the list must have at least two
     * entries.
     */
    public final void updateListSummary(ListPreference pref, String value) {
        if (value == null)
            value = pref.getValue();
        int pos = pref.findIndexOfValue(value);
        CharSequence summary = (pos >= 0) ? pref.getEntries()[pos] : pref.getEntries()[1];
        pref.setSummary(summary.toString());
    }

    /**
     * With no value, this uses the stored "MaxStoredBackups" or "10". The label and the number are
     * joined with no separator added here, for example label + "10".
     */
    public final void updateMaxBackupsSummary(String value) {
        if (value == null) {
            value = app.prefs.getString("MaxStoredBackups", "10");
        }
        maxStoredBackupsPref.setSummary(getString(R.string.max_stored_backup) + value);
    }

    /**
     * The default set is {www, email}. The summary is the set's toString form, such as "[www,
     * email]", and its order follows the set's iteration order.
     */
    public final void updateAutoUrlSummary(Set<String> value) {
        if (value == null) {
            SharedPreferences prefs = app.prefs;
            HashSet<String> defaultValue = new HashSet<>();
            defaultValue.add("www");
            defaultValue.add("email");
            value = prefs.getStringSet("autoURLDetect", defaultValue);
        }
        String summary = value.toString();
        autoUrlDetectPref.setSummary(summary);
    }

    /**
     * A ratio becomes a whole percent by truncation: 1.5 shows as "150%", and any fraction of a
     * percent is dropped rather than rounded.
     */
    public final void updateListFontSizeSummary(float value) {
        int percent = (int) (value * 100.0F);
        listFontSizePref.setSummary(Integer.toString(percent) + "%");
    }

    /**
     * Uses the same truncating conversion as the list font size summary.
     */
    public final void updateNoteFontSizeSummary(float value) {
        int percent = (int) (value * 100.0F);
        noteFontSizePref.setSummary(Integer.toString(percent) + "%");
    }

    /**
     * Falls back to MainActivity.recentCount. For example, a count of 5 shows as "<summary> - 5".
     */
    public final void updateRecentCountSummary(String value) {
        if (value == null)
            value = Integer.toString(MainActivity.recentCount);
        recentCountPref.setSummary(getString(R.string.recent_count_summary)
                + " - "
                + value);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Post an update to the hosting activity
        FragmentActivity activity = requireActivity();

        // Posting defers invalidateOptionsMenu until after the current main-thread message, so the
        // menu is rebuilt once resume has finished. The no-argument Handler binds to the current
        // thread's looper.
        new Handler().post(activity::invalidateOptionsMenu);
    }

    /**
     * Load preferences from resources
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Required so that onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);

        // Set before any update method runs, because those methods read app.prefs, app.dbPath,
        // app.backupPath and the refresh methods.
        app = (App) requireActivity().getApplication();

        // Add preferences from resources
        addPreferencesFromResource(R.xml.preferences);

        // Get list of available storage roots
        ArrayList<Note> dirs = new ArrayList<>();

        // If listing "/" returns no entries, the roots become /sdcard plus, when a writable second
        // volume exists, a path built from the first two segments of its directory, such as
        // "storage" and the volume name. Otherwise "/" is the only root. The list is handed to the
        // database path dialog listener.
        Note file = Note.fromFile(new File("/"));
        if (file.listFiles().length == 0) {
            file = Note.fromFile(new File("/sdcard"));
            dirs.add(file);

            File[] mntList = requireActivity().getExternalFilesDirs(null);
            if (mntList != null && mntList.length > 1 && mntList[1] != null && mntList[1].canWrite()) {
                file = Note.fromFile(mntList[1]);
                List<String> parts = file.getUri().getPathSegments();
                if (parts.size() > 2 && parts.get(0).equalsIgnoreCase("storage")) {
                    file = Note.fromFile(new File(parts.get(0) + "/" + parts.get(1)));
                    // The volume root is kept only if it exists, is readable and can be listed.
                    if (file.exists() && file.canRead() && file.listFiles() != null)
                        dirs.add(file);
                }
            }
        }
        else {
            dirs.add(file);
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Runs after the XML is loaded so that the icons exist to be tinted.
        tintPreferenceIcons(requireContext(), screen);

        // Account sync
        DriveHelper.init(requireActivity());

        FragmentActivity activity = requireActivity();

        // Configure sync preferences
        SyncWorker2.accountPreference  = findPreference("googleAccount");
        SyncWorker2.notesSyncPreference  = findPreference("syncNotes");
        SyncWorker2.backupSyncPreference  = findPreference("syncBackups");

        SyncWorker2.accountPreference.setOnPreferenceClickListener(new SyncPreferenceClickListener(app, activity));

        // Notes sync and backup sync share a single change listener instance.
        SyncPreferenceChangeListener syncChangeListener = new SyncPreferenceChangeListener(activity, app);
        SyncWorker2.notesSyncPreference.setOnPreferenceChangeListener(syncChangeListener);
        SyncWorker2.backupSyncPreference.setOnPreferenceChangeListener(syncChangeListener);

        SyncWorker2.syncModePreference = findPreference("syncInterval");
        SyncWorker2.syncModePreference.setOnPreferenceChangeListener(new TextPreferenceChangeListener());
        SyncWorker2.setSyncMode(null);

        SyncWorker2.disableSwipePreference = findPreference("disableSwipe");
        SyncWorker2.disableSwipePreference.setOnPreferenceChangeListener(PreferenceValueListener.DISABLE_SWIPE_LISTENER);

        SyncWorker2.updateAccountState(activity);

        // Fill database path
        databasePathPref = findPreference("DatabasePath");
        databasePathPref.setOnPreferenceClickListener(new AcceptPreferenceClickListener());
        databasePathPref.dialogListener = new DatabasePathClickListener(this, dirs);

        // Change summary according to choice
        databasePlacePref = findPreference("DatabasePlace");
        databasePlacePref.setOnPreferenceChangeListener(new SearchModePreferenceListener(this));
        // The extra choices are appended before onDatabasePlaceChanged and updateDatabasePath, so
        // a saved value such as "external2" or "contentProvider" can be matched to its label.
        addExternalStorageChoice(databasePlacePref);
        addCustomPathChoice(databasePlacePref);
        addContentProviderChoice(databasePlacePref);

        onDatabasePlaceChanged(null);
        updateDatabasePath();

        // Fill backup path
        backupPathPref = findPreference("BackupPath");
        backupPathPref.setOnPreferenceClickListener(new ConsumePreferenceClickListener());
        backupPathPref.dialogListener = new StoragePathClickListener(this);

        // Change summary according to choice
        backupPlacePref  = findPreference("BackupPlace");
        backupPlacePref.setOnPreferenceChangeListener(new SearchQueryPreferenceListener(this));
        addExternalStorageChoice(backupPlacePref);
        addCustomPathChoice(backupPlacePref);
        addContentProviderChoice(backupPlacePref);
        // On Android 11 and later, "custom" is not among the offered values, so a custom place
        // whose stored path is a content URI is switched to contentProvider before the summary and
        // path are computed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (backupPlacePref.getValue().equals("custom") && app.backupPath.startsWith("content://")) {
                backupPlacePref.setValue("contentProvider");
            }
        }
        onBackupPlaceChanged(null);
        updateBackupPath();

        // Show the Android 11 backup warning once
        {
            // The static flag is cleared before the message is shown, so later openings skip it
            // while the flag stays false. The warning is shown only when the place is neither
            // custom nor contentProvider.
            String place = backupPlacePref.getValue();
            if (App.showAndroid11Warning && !place.equals("custom") && !place.equals("contentProvider")) {
                App.showAndroid11Warning = false;
                UiUtils.showMessage(requireActivity(), R.string.android11_backup_warning);
            }
        }

        // Key buttons
        createKeyPref = findPreference("createKey");
        changeKeyPref = findPreference("changeKey");
        clearKeyPref = findPreference("clearKey");
        // Requires all three key preferences to be looked up first, since updateKeyButtons sets
        // visibility on each.
        updateKeyButtons();
        createKeyPref.setOnPreferenceClickListener(new CreatePasswordClickListener(this));
        changeKeyPref.setOnPreferenceClickListener(new ChangePasswordClickListener(this));
        clearKeyPref.setOnPreferenceClickListener(new LastPasswordClickListener(this));

        // Backup rotation
        maxStoredBackupsPref = findPreference("MaxStoredBackups");
        maxStoredBackupsPref.setOnPreferenceClickListener(new BackupRotationClickListener(this));
        updateMaxBackupsSummary(null);

        // Colors theme
        Preference pref = findPreference("colorTheme");
        pref.setOnPreferenceClickListener(new SettingsThemeClickListener(this));

        // Change list and note font size
        listFontSizeDialog = new FontSizeDialog();
        // The note dialog copies these two strings. Each dialog's ratio comes from App and also
        // seeds its summary.
        listFontSizeDialog.sampleString = app.getString(R.string.preview_text);
        listFontSizeDialog.titleText = app.getString(R.string.font_size);
        listFontSizeDialog.ratio = App.listFontSizeRatio;
        listFontSizeDialog.listener = new ListFontSizeListener(this);

        listFontSizePref = findPreference("listFontSize");
        listFontSizePref.setOnPreferenceClickListener(new ClearTextPreferenceListener(this));
        updateListFontSizeSummary(listFontSizeDialog.ratio);

        listTypeFacePref = findPreference("listTypeFace");
        listTypeFacePref.setOnPreferenceChangeListener(new FontPreferenceChangeListener(this));
        // The summary shows the stored typeface value as-is, defaulting to "Sans", rather than the
        // matching entry label.
        String value = app.prefs.getString("listTypeFace", "Sans");
        listTypeFacePref.setSummary(value);

        // Note font size
        noteFontSizeDialog = new FontSizeDialog();
        noteFontSizeDialog.sampleString = listFontSizeDialog.sampleString;
        noteFontSizeDialog.titleText = listFontSizeDialog.titleText;
        noteFontSizeDialog.ratio = App.noteFontSizeRatio;
        noteFontSizeDialog.listener = new NoteFontSizeListener(this);

        noteFontSizePref = findPreference("noteFontSize");
        noteFontSizePref.setOnPreferenceClickListener(new ClearSearchPreferenceListener(this));
        updateNoteFontSizeSummary(noteFontSizeDialog.ratio);

        noteTypeFacePref = findPreference("noteTypeFace");
        noteTypeFacePref.setOnPreferenceChangeListener(new ThemePrefListener(this, 0));
        value = app.prefs.getString("noteTypeFace", "Sans");
        noteTypeFacePref.setSummary(value);

        pref = findPreference("centerListIcons");
        pref.setOnPreferenceChangeListener(PreferenceValueListener.CENTER_LIST_ICONS_LISTENER);

        pref = findPreference("hideTitle");
        pref.setOnPreferenceChangeListener(new BooleanPrefListener(this, 0));

        pref = findPreference("autoEdit");
        pref.setOnPreferenceChangeListener(new DoubleClickPrefListener(this, 0));

        pref = findPreference("useMDToolbar");
        pref.setOnPreferenceChangeListener(ToolbarPreferences.CHANGE_LISTENER);

        autoUrlDetectPref = findPreference("autoURLDetect");
        autoUrlDetectPref.setOnPreferenceChangeListener(new StringSetPrefListener(this));
        updateAutoUrlSummary(null);

        dateFormatPref = findPreference("dateFormat");
        dateFormatPref.setOnPreferenceChangeListener(new BooleanPrefListener(this, 1));
        {
            // Predefined format values
            CharSequence[] values = dateFormatPref.getEntryValues();
            // Entry 0 gets a fixed label, and entries from 1 onward show each pattern value
            // rendered by formatDate. The fixed size of 6 means the value array must not exceed
            // six items.
            CharSequence[] newValues = new CharSequence[6];

            // Add default value (visual)
            newValues[0] = getString(R.string.list_with_choice);

            // Assign visual values to list
            for (int i = 1; i < values.length; i++) {
                newValues[i] = DateFormatDialogFragment.formatDate(values[i].toString());
            }

            dateFormatPref.setEntries(newValues);
            // Runs after setEntries so the summary shows the formatted sample rather than the
            // original entry text.
            updateListSummary(dateFormatPref, null);
        }

        autoDeleteTrashPref = findPreference("AutoDeleteFilesFromTrash");
        autoDeleteTrashPref.setOnPreferenceChangeListener(new DoubleClickPrefListener(this, 1));
        updateListSummary(autoDeleteTrashPref, null);

        recentCountPref = findPreference("recent_count");
        recentCountPref.setOnPreferenceClickListener(new RecentCountPreferenceListener(this));
        updateRecentCountSummary(null);

        localePref = findPreference("locale");
        localePref.setOnPreferenceChangeListener(new ThemePrefListener(this, 1));
        updateListSummary(localePref, null);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_pref_menu, menu);

        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        // The action view of the search item is the AndroidX SearchView, and it is wired to this
        // activity's searchable configuration.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering runs on every keystroke as well as on submit. The query is lowercased
                // because matchesQuery compares it against lowercased titles and summaries.
                searchQuery = query.toLowerCase();
                filterPreferences(NotepadPrefsFragment.this);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query.toLowerCase();
                filterPreferences(NotepadPrefsFragment.this);
                return true;
            }
        });
    }

    public final void updateKeyButtons() {
        // An empty encrypted password means no key. Create is shown only without a key, and change
        // and clear only with a key, each still subject to the query. For example, with a key and
        // the query "create", the create button stays hidden.
        boolean hasKey = !app.encryptedPassword.isEmpty();
        setPreferenceVisible(createKeyPref, !hasKey);
        setPreferenceVisible(changeKeyPref, hasKey);
        setPreferenceVisible(clearKeyPref, hasKey);
    }
}
