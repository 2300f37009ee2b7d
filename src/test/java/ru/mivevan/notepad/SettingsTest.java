/*
 * Opens SecondActivity's settings screen and drives each preference the way a user would: through
 * its change listener, its dialog or a click. Each test then checks the summary shown and the
 * value stored in the app's preferences or static flags. The open helper builds the activity and
 * idles so that work posted by the fragment completes. The choose, tapEntry and shownPicker
 * helpers handle the list and number dialogs. Other tests cover the drawer items that start the
 * settings and about screens, the close action on a notification, moving the notes and backup
 * folders with their files, and the settings search filter.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.notepad.listeners.DateFormatDialogFragment;

/** The settings screen: each preference's job through the listener the fragment wires. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup takes the activity through create, start and resume, and the idle call then runs
     * whatever the fragment posted.
     */
    static SecondActivity open(Intent intent) {
        SecondActivity activity = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
        TestNotes.idle();
        return activity;
    }

    static SecondActivity openSettings() {
        // The "ShowSettings" action makes SecondActivity show the settings fragment.
        return open(new Intent(TestNotes.app(), SecondActivity.class).setAction("ShowSettings"));
    }

    /** What the list dialog does with a chosen value. */
    static void choose(ListPreference pref, String value) {
        // A ListPreference keeps a value only if its change listener accepts it, so the listener
        // runs first, and a refusal leaves the old value in place.
        if (pref.callChangeListener(value)) pref.setValue(value);
        TestNotes.idle();
    }

    /** Opens the list preference's dialog and taps the entry shown with that text. */
    static void tapEntry(ListPreference pref, String entry) {
        pref.performClick();
        TestNotes.idle();
        android.widget.ListView list = TestNotes.shownDialog().getListView();
        // Rows are matched by the text shown, not by the stored value, and every matching row is
        // clicked.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(entry)) list.performItemClick(null, i, i);
        TestNotes.idle();
    }

    static NumberPicker shownPicker() {
        // Searches the dialog's view tree for its NumberPicker.
        return TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), NumberPicker.class);
    }

    @Test
    public void drawerItemsOpenTheSettingsAndAboutScreens() {
        MainActivity main = TestNotes.launchMain();
        TestNotes.drawer(main, R.id.action_settings);
        // The drawer item only starts an intent, so the test takes that intent from the shadow and
        // opens the activity itself.
        SecondActivity settings = open(shadowOf(main).getNextStartedActivity());
        assertEquals(settings.getString(R.string.action_settings), settings.getTitle().toString());
        // With no search active, the settings list shows entries such as DatabasePlace.
        assertTrue(settings.settingsFragment.findPreference("DatabasePlace").isVisible());
        TestNotes.drawer(main, R.id.action_about);
        SecondActivity about = open(shadowOf(main).getNextStartedActivity());
        assertEquals(about.getString(R.string.action_about), about.getTitle().toString());
    }

    @Test
    public void notificationsCloseButtonRemovesIt() {
        App app = TestNotes.app();
        App.showNotification(app, "Shopping", "milk", Uri.fromFile(new File(TestNotes.notesDir(), "Shopping.md")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The PendingIntent of the close button keeps the Intent it wraps. Starting
        // SingleTaskActivity with that Intent must finish the activity and remove the
        // notification.
        Intent close = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        SingleTaskActivity activity = Robolectric.buildActivity(SingleTaskActivity.class, close).create().get();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void searchShowsMatchingEntriesAndOnlyTheKeyButtonThatFits() {
        NotepadPrefsFragment f = openSettings().settingsFragment;
        // For this query, createKeyPref stays visible while changeKeyPref and the unrelated
        // DatabasePlace entry are hidden.
        f.searchView.setQuery("Password", false);
        assertTrue(f.createKeyPref.isVisible());
        assertFalse(f.changeKeyPref.isVisible());
        assertFalse(f.databasePlacePref.isVisible());
        // Clearing the query brings the entries back, but clearKeyPref stays hidden.
        f.searchView.setQuery("", false);
        assertTrue(f.databasePlacePref.isVisible());
        assertFalse(f.clearKeyPref.isVisible());
    }

    @Test
    public void newNotesPlaceTakesTheNotesAlongWhenTheUserAgrees() throws Exception {
        TestNotes.write("Ideas/plan.txt", "plan");
        App app = TestNotes.app();
        NotepadPrefsFragment f = openSettings().settingsFragment;
        choose(f.databasePlacePref, "internal");
        // Changing the place first asks whether to move the existing notes, and the answer below
        // agrees.
        assertEquals(app.getString(R.string.query_move_db_files), TestNotes.shownMessage());
        TestNotes.answer(null);
        File moved = new File(app.getFilesDir(), "Notepad/Ideas/plan.txt");
        // moved's parent is Notepad/Ideas, so its grandparent is the internal Notepad folder.
        String internal = moved.getParentFile().getParent();
        // The move runs in the background, so the test waits until the progress dialog is gone and
        // dbFolder points at the new folder.
        TestNotes.waitFor(() -> UiUtils.progressDialog == null && internal.equals(app.dbFolder.getUri().getPath()));
        assertTrue(moved.exists());
        assertEquals("Internal", f.databasePlacePref.getSummary().toString());
    }

    @Test
    public void pickedDocumentTreesBecomeTheNotesAndBackupFolders() throws Exception {
        App app = TestNotes.app();
        SecondActivity activity = openSettings();
        NotepadPrefsFragment f = activity.settingsFragment;
        File picked = new File(app.getFilesDir(), "picked");
        picked.mkdirs();

        choose(f.databasePlacePref, "contentProvider");
        // Choosing the document-tree place turns App.searchImmediate off.
        assertFalse(App.searchImmediate);
        f.databasePathPref.performClick();
        // The path entry starts an activity for result, and the folder-tree request travels inside
        // it as EXTRA_INTENT.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1041, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the picked folder makes the app keep its notes in a Notepad subfolder inside
        // it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestNotes.idle();
        assertEquals(new File(picked, "Notepad").getPath(), app.dbFolder.getUri().getPath());

        // The backups made so far move along into the new (empty) backup folder.
        new File(app.backupFolder.getUri().getPath(), "2001-01-01_00-00-01.zip").createNewFile();
        choose(f.backupPlacePref, "contentProvider");
        f.backupPathPref.performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The backup folder request uses its own request code, separate from the notes folder
        // request.
        assertEquals(1042, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File moved = new File(picked, "NotepadBackups/2001-01-01_00-00-01.zip");
        // The copy happens in the background, so the test waits for the file to appear in
        // NotepadBackups inside the picked folder.
        TestNotes.waitFor(() -> moved.exists() && app.backupFolder.getUri().getPath().equals(moved.getParent()));
    }

    @Test
    public void fontSizeDialogsStoreTheChosenRatios() {
        NotepadPrefsFragment f = openSettings().settingsFragment;
        SharedPreferences prefs = TestNotes.app().prefs;
        f.listFontSizePref.performClick();
        TestNotes.idle();
        // At progress 20 the dialog stores a ratio of 1.5, shown as 150%, and at progress 0 it
        // stores 0.5, shown as 50%.
        f.listFontSizeDialog.sizeSeekBar.setProgress(20);
        TestNotes.answer(null);
        assertEquals(1.5f, prefs.getFloat("listFontSizeRatio", 0), 0.001f);
        assertEquals("150%", f.listFontSizePref.getSummary().toString());

        f.noteFontSizePref.performClick();
        TestNotes.idle();
        f.noteFontSizeDialog.sizeSeekBar.setProgress(0);
        TestNotes.answer(null);
        assertEquals(0.5f, prefs.getFloat("noteFontSizeRatio", 0), 0.001f);
        assertEquals("50%", f.noteFontSizePref.getSummary().toString());
    }

    @Test
    public void listChoicesShowWhatWasChosen() {
        NotepadPrefsFragment f = openSettings().settingsFragment;
        choose(f.listTypeFacePref, "Serif");
        choose(f.noteTypeFacePref, "Monospace");
        assertEquals("Serif", f.listTypeFacePref.getSummary().toString());
        assertEquals("Monospace", f.noteTypeFacePref.getSummary().toString());

        // Date formats are listed as sample dates, the first as "choose each time".
        assertEquals(f.getString(R.string.list_with_choice), f.dateFormatPref.getEntries()[0].toString());
        // The stored value "2" is a format key, and the summary shows the sample that
        // DateFormatDialogFragment.formatDate produces for it.
        choose(f.dateFormatPref, "2");
        assertEquals(DateFormatDialogFragment.formatDate("2").toString(), f.dateFormatPref.getSummary().toString());

        choose(f.autoDeleteTrashPref, "30");
        // The summary shows the entry text of the chosen item, not the stored "30".
        assertEquals(f.autoDeleteTrashPref.getEntry().toString(), f.autoDeleteTrashPref.getSummary().toString());
        // This preference takes a set, and its summary shows the set's toString, here "[phone]".
        f.autoUrlDetectPref.callChangeListener(Collections.singleton("phone"));
        assertEquals("[phone]", f.autoUrlDetectPref.getSummary().toString());
    }

    @Test
    public void languageChoiceAppliesTheLocale() {
        NotepadPrefsFragment f = openSettings().settingsFragment;
        choose(f.localePref, "en");
        // Choosing a language sets needsRestart and changes the default Locale straight away.
        assertTrue(TestNotes.app().needsRestart);
        assertEquals(new Locale("en"), Locale.getDefault());
        assertEquals("English", f.localePref.getSummary().toString());
    }

    @Test
    public void switchesSetTheFlagsTheAppReads() {
        NotepadPrefsFragment f = openSettings().settingsFragment;
        // One click flips each switch. The checks below read the results from the app's flags and
        // from a new note screen.
        for (String key : new String[] {"hideTitle", "autoEdit", "centerListIcons", "useMDToolbar", "keepNoteScreenOn"})
            f.findPreference(key).performClick();
        SecondActivity note = open(new Intent(TestNotes.app(), SecondActivity.class).setAction("NewNote"));
        // With keepNoteScreenOn flipped, the new note window lacks FLAG_KEEP_SCREEN_ON.
        assertEquals(0, note.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(App.hideTitle);
        // dblClickEdit ends up disabled after autoEdit is flipped.
        assertFalse(f.findPreference("dblClickEdit").isEnabled());
        assertFalse(FileListFactory.useStandardLayout);
        assertFalse(NoteFragment.richTextEnabled);
    }

    @Test
    public void numberDialogsSetRecentCountAndBackupRotation() {
        NotepadPrefsFragment f = openSettings().settingsFragment;
        SharedPreferences prefs = TestNotes.app().prefs;
        f.recentCountPref.performClick();
        // Confirming the picker stores the count as the string "7" and also sets
        // MainActivity.recentCount.
        shownPicker().setValue(7);
        TestNotes.answer(null);
        assertEquals(7, MainActivity.recentCount);
        assertEquals("7", prefs.getString("recent_count", ""));
        assertTrue(f.recentCountPref.getSummary().toString().endsWith(" - 7"));

        f.maxStoredBackupsPref.performClick();
        // Before any change, the backup picker opens at 10.
        assertEquals(10, shownPicker().getValue());
        shownPicker().setValue(3);
        TestNotes.answer(null);
        assertEquals("3", prefs.getString("MaxStoredBackups", ""));
        // The summary is the string resource followed directly by the number.
        assertEquals(f.getString(R.string.max_stored_backup) + "3", f.maxStoredBackupsPref.getSummary().toString());
    }
}
