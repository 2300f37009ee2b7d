/*
 * Tests the main note list: folders opening as tabs and reopened on start, and the sort and
 * view-mode dialogs with global and per-folder settings. It also tests the selection menu's
 * actions: delete to the trash or for good, copy and move through the folder picker, colour,
 * labels, rename, share, open-with and clipboard. Locked-folder cases derive a key with
 * FileCrypto.derivateKey and build encrypted names on disk by hand, so the key is cleared after
 * each test. Per-note and per-folder settings are checked through sidecar, which loads the ".ini"
 * file beside a path as Properties. trash lists the trash folder.
 */
package ru.mivevan.notepad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivevan.notepad.TestNotes.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.notepad.listeners.ListViewModeDialog;
import app.notepad.listeners.SortDialog;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {

    @After
    public void lock() {
        // The key is static FileCrypto state; clearing it stops a derived key from carrying over
        // into the next test.
        FileCrypto.clearKeys();
    }

    static Properties sidecar(String path) throws Exception {
        Properties p = new Properties();
        // Loads "<path>.ini" under the notes folder. A missing sidecar makes the stream
        // constructor throw, which fails the test.
        try (FileInputStream in = new FileInputStream(new File(notesDir(), path + ".ini"))) {
            p.load(in);
        }
        return p;
    }

    static String[] trash() {
        // list() returns null when the trash folder does not exist.
        return new File(app().trashFolder.getUri().getPath()).list();
    }

    /** Taps the folder rows of the path ("Dst/Sub") in the shown folder picker, then its OK button. */
    static void pick(String folder) {
        // Each path segment is looked up by name among the list's current rows and clicked, going
        // one folder deeper per segment before OK is pressed.
        ListView list = findView(shownDialog().getWindow().getDecorView(), ListView.class);
        for (String name : folder.split("/"))
            for (int i = 0; i < list.getCount(); i++)
                if (((FileListFactory.FileEntry) list.getAdapter().getItem(i)).name.equals(name))
                    list.performItemClick(null, i, 0);
        answer(null);
    }

    @Test
    public void tappedFoldersOpenAsTabsAndTheLastOneReopensOnStart() throws Exception {
        write("Ideas/Old/x.txt", "x");
        MainActivity a = launchMain();
        // The two taps on row 0 open Ideas and then Old, giving three tabs: the root and one per
        // folder.
        tap(a, 0);
        tap(a, 0);
        assertEquals(asList("x"), shownTitles(a));
        assertEquals(3, a.tabLayout.getTabCount());
        // The deepest open folder is saved as CurrentDir, so a fresh launch reopens it.
        assertEquals("/Ideas/Old", app().prefs.getString("CurrentDir", ""));
        assertEquals(asList("x"), shownTitles(launchMain()));
        TestNotes.main.pause().stop().destroy();
        // With Old deleted, the next launch falls back to Ideas, which is now empty and needs only
        // two tabs.
        new File(notesDir(), "Ideas/Old/x.txt").delete();
        new File(notesDir(), "Ideas/Old").delete();
        assertEquals(asList(), shownTitles(launchMain())); // the deepest folder still there
        assertEquals(2, TestNotes.main.get().tabLayout.getTabCount());
    }

    @Test
    public void sortDialogOrdersByTimeWithFoldersBelowAndKeepsIt() throws Exception {
        // a gets a later modification time than b, and Z is a folder.
        write("a.txt", "a").setLastModified(1_100_000_000_000L);
        write("b.txt", "b").setLastModified(1_000_000_000_000L);
        write("Z/z.txt", "z");
        MainActivity a = launchMain();
        // Default order puts folders first and then titles in ascending order.
        assertEquals(asList("Z", "a", "b"), shownTitles(a));
        menu(a, R.id.action_sortMode);
        SortDialog sort = fragment(a).sortSettings;
        assertNull(sort.ownSortBox); // the notes folder has no own sort
        sort.timeRadio.performClick();
        sort.foldersBox.performClick();
        answer(null);
        // Time order puts the older b before a, and with folders below, Z comes last.
        assertEquals(asList("b", "a", "Z"), shownTitles(a));
        // Both choices go into global preferences, and a new launch keeps the order.
        assertTrue(app().prefs.getBoolean("List_SortByDate", false) && app().prefs.getBoolean("List_SortFoldersBelow", false));
        assertEquals(asList("b", "a", "Z"), shownTitles(launchMain()));
    }

    @Test
    public void thirdSortChoiceOrdersFoldersByTitleAndFilesByTimeAsItsLabelSays() throws Exception {
        write("a.txt", "a").setLastModified(1_100_000_000_000L);
        write("b.txt", "b").setLastModified(1_000_000_000_000L);
        write("Y/y.txt", "y");
        write("Z/z.txt", "z");
        // Y is newer than Z, yet folders still sort by title (Y, Z), while files sort by time with
        // the older b before a.
        new File(notesDir(), "Y").setLastModified(1_100_000_000_000L);
        new File(notesDir(), "Z").setLastModified(1_000_000_000_000L);
        MainActivity a = launchMain();
        menu(a, R.id.action_sortMode);
        SortDialog sort = fragment(a).sortSettings;
        assertEquals("Folders by title, files by time", sort.time2Radio.getText().toString());
        sort.time2Radio.performClick();
        answer(null);
        assertEquals(asList("Y", "Z", "b", "a"), shownTitles(a));
    }

    @Test
    public void aFoldersOwnSortIsKeptInItsSidecarAndAppliesThereOnly() throws Exception {
        write("Z/a.txt", "a");
        write("Z/b.txt", "b");
        write("c.txt", "c");
        write("d.txt", "d");
        MainActivity a = launchMain();
        tap(a, 0);
        menu(a, R.id.action_sortMode);
        SortDialog sort = fragment(a).sortSettings;
        // The own-sort box gives this folder its own settings. Unticking ascending then reverses
        // the titles to b, a.
        sort.ownSortBox.performClick();
        sort.ascendingBox.performClick();
        answer(null);
        assertEquals(asList("b", "a"), shownTitles(a));
        assertEquals("true", sidecar("Z").getProperty("OwnSortMode"));
        assertEquals("false", sidecar("Z").getProperty("SortAscending"));
        // Global prefs gain no ascending key, and the parent list keeps its default order.
        assertFalse(app().prefs.contains("List_SortAscending"));
        menu(a, R.id.action_prev_dir);
        assertEquals(asList("Z", "c", "d"), shownTitles(a));
    }

    @Test
    public void viewModeHidesHiddenFilesAndTheInfoLine() throws Exception {
        write(".secret.txt", "s");
        write("a.txt", "a");
        MainActivity a = launchMain();
        // Dot-files are shown by default; turning showHiddenBox off drops ".secret".
        assertEquals(asList(".secret", "a"), shownTitles(a));
        menu(a, R.id.action_listViewMode);
        ListViewModeDialog mode = fragment(a).viewModeDialog;
        mode.showHiddenBox.performClick();
        answer(null);
        assertEquals(asList("a"), shownTitles(a));
        // Defaulting to 0x200 makes a missing key fail the check; the stored value must have bit
        // 0x200 cleared.
        assertEquals(0, app().prefs.getInt("List_ViewMode", 0x200) & 0x200);
    }

    @Test
    public void aLockedNoteCutShortShowsAReadErrorAsItsPreview() throws Exception {
        FileCrypto.derivateKey("pw");
        // Five zero bytes stored under an encrypted name make a locked note that is cut short.
        Files.write(new File(notesDir(), FileCrypto.encrypt("diary.txt") + ".locked").toPath(), new byte[5]);
        MainActivity a = launchMain();
        menu(a, R.id.action_listViewMode);
        // The second radio in the view-mode dialog turns on a preview. The shown row then joins
        // the title with the read error text.
        findView(shownDialog().getWindow().getDecorView(), android.widget.RadioGroup.class).getChildAt(1).performClick();
        answer(null);
        assertEquals(asList("diaryError reading file"), shownTitles(a));
    }

    @Test
    public void selectAllChecksEveryRow() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        MainActivity a = launchMain();
        ListView list = fragment(a).getCurrentListView();
        // Tapping a row's icon checks just that row instead of opening it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageView).performClick(); // icon tap
        assertTrue(list.isItemChecked(1) && !list.isItemChecked(0));
        menu(a, R.id.action_selectAll);
        assertEquals(2, list.getCheckedItemCount());
        assertFalse(fragment(a).showsFloatingButton()); // no FAB while rows are checked
    }

    @Test
    public void openSortOrViewDialogsSurviveARotation() throws Exception {
        write("a.txt", "a");
        launchMain();
        // Each dialog is opened and the activity recreated while it is up. The list must still
        // show the note afterwards.
        menu(main.get(), R.id.action_sortMode);
        main.recreate();
        idle();
        menu(main.get(), R.id.action_listViewMode);
        main.recreate();
        idle();
        assertEquals(asList("a"), shownTitles(main.get()));
    }

    @Test
    public void aFolderMadeInALockedFolderIsLockedAndNoneWhileLocked() throws Exception {
        FileCrypto.derivateKey("pw");
        // A locked folder is just an encrypted name plus ".locked", created directly on disk.
        File secret = new File(notesDir(), FileCrypto.encrypt("Secret") + ".locked");
        secret.mkdirs();
        MainActivity a = launchMain();
        assertEquals(asList("Secret"), shownTitles(a));
        tap(a, 0);
        // A long press on the FAB asks for a folder name. Inside a locked folder the new folder
        // gets an encrypted ".locked" name.
        a.fab.performLongClick();
        answer("Sub");
        String sub = secret.list()[0];
        assertTrue(sub.endsWith(".locked"));
        assertEquals("Sub", FileCrypto.decodeName(sub, true));
        FileCrypto.clearKeys();
        // Resetting ShadowDialog clears the last shown dialog, so the null check proves that no
        // new prompt opened.
        ShadowDialog.reset();
        a.fab.performLongClick();
        assertEquals(a.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
    }

    @Test
    public void listMenuAddsNotesFoldersAndGalleryPictures() throws Exception {
        write("Z/z.txt", "z");
        MainActivity a = launchMain();
        tap(a, 0);
        menu(a, R.id.action_add);
        // Inside Z, Add starts "NewNote", New folder creates Z/Sub, and the gallery pick is
        // answered with a temp file whose three bytes must land in Z.
        assertEquals("NewNote", shadowOf(a).getNextStartedActivity().getAction());
        menu(a, R.id.action_newFolder);
        answer("Sub");
        assertTrue(new File(notesDir(), "Z/Sub").isDirectory());
        menu(a, R.id.action_insertFromGallery);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("pic", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertEquals(3, new File(notesDir(), "Z/" + picture.getName()).length());
    }

    @Test
    public void shareAndOpenWithHandTheNotesToOtherApps() throws Exception {
        write("a.txt", "a");
        write("b.pdf", "b");
        MainActivity a = launchMain();
        // Rows 0 and 1 are a.txt and b.pdf. Sharing both wraps SEND_MULTIPLE in a chooser, and
        // open-with on the pdf sends VIEW with its MIME type.
        select(a, R.id.action_share, 0, 1);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        select(a, R.id.action_open_with, 1);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void colourIsKeptInTheSidecarUntilReset() throws Exception {
        write("a.txt", "a");
        MainActivity a = launchMain();
        select(a, R.id.action_changeColor, 0);
        // Tapping grid child 3 stores color=3. The neutral button later resets the colour, which
        // removes the key from the sidecar.
        findView(shownDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(3).performClick();
        idle();
        assertEquals("3", sidecar("a.txt").getProperty("color"));
        select(a, R.id.action_changeColor, 0);
        answer(null, DialogInterface.BUTTON_NEUTRAL);
        assertNull(sidecar("a.txt").getProperty("color"));
    }

    @Test
    public void deleteMovesTheNoteAndItsSidecarToTheTrashUnderAStampedName() throws Exception {
        write("a.txt", "a");
        write("a.txt.ini", "color=3");
        write("b.txt", "b");
        MainActivity a = launchMain();
        select(a, R.id.action_delete, 0);
        // Deleting moves the note and its sidecar under a trash name with "_DEL_" and digits
        // inserted before the extension. Sorting puts the note before its ".ini".
        waitFor(() -> UiUtils.progressDialog == null);
        assertEquals(asList("b"), shownTitles(a));
        String[] trashed = trash();
        java.util.Arrays.sort(trashed);
        assertEquals(2, trashed.length);
        assertTrue(trashed[0], trashed[0].matches("a_DEL_\\d+\\.txt"));
        assertEquals(trashed[0] + ".ini", trashed[1]);
    }

    @Test
    public void aFolderHoldingLockedNotesIsNotDeletedWhileLocked() throws Exception {
        FileCrypto.derivateKey("pw");
        // The note is written under an encrypted name while a key exists, and the key is then
        // cleared, so folder Z holds content that cannot be opened.
        File locked = write("Z/" + FileCrypto.encrypt("a.txt") + ".locked", "x");
        FileCrypto.clearKeys();
        MainActivity a = launchMain();
        select(a, R.id.action_delete, 0);
        // The delete is refused with child_access_denied, and nothing reaches the trash.
        assertEquals(a.getString(R.string.child_access_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(locked.exists());
        assertEquals(0, trash().length);
    }

    @Test
    public void withoutTrashDeleteAsksAndDeletesForGood() throws Exception {
        write("a.txt", "a");
        write("a.txt.ini", "color=3");
        MainActivity a = launchMain();
        androidx.preference.ListPreference trashDays = SettingsTest.openSettings().settingsFragment.autoDeleteTrashPref;
        // Choosing "Don't use the trash" makes delete ask first. NEGATIVE keeps the note, and
        // confirming removes the note and its sidecar without any trash entry.
        SettingsTest.tapEntry(trashDays, "Don't use the trash");
        assertEquals("Don't use the trash", trashDays.getSummary().toString());
        select(a, R.id.action_delete, 0);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(notesDir(), "a.txt").exists());
        select(a, R.id.action_delete, 0);
        answer(null);
        assertFalse(new File(notesDir(), "a.txt").exists() || new File(notesDir(), "a.txt.ini").exists());
        assertEquals(0, trash().length);
        assertEquals(asList(), shownTitles(a));
    }

    @Test
    public void copyToCopiesAndKeepsTheOriginal() throws Exception {
        write("a.txt", "a");
        write("a.txt.ini", "color=3");
        write("Dst/Sub/z.txt", "z");
        MainActivity a = launchMain();
        // Rows sort as Dst, then a, so row 1 is a.txt. Its sidecar colour travels with the copy.
        select(a, R.id.action_copy_to, 1);
        pick("Dst");
        waitFor(() -> UiUtils.progressDialog == null);
        assertTrue(new File(notesDir(), "a.txt").exists());
        assertEquals("3", sidecar("Dst/a.txt").getProperty("color"));
        // Row 0 is Dst itself.
        select(a, R.id.action_copy_to, 0); // a folder into itself is refused
        pick("Dst");
        assertEquals(a.getString(R.string.can_not_copy_file), shownText());
        shownDialog().dismiss();
        select(a, R.id.action_copy_to, 0); // nor into a folder inside it
        pick("Dst/Sub");
        assertEquals(a.getString(R.string.can_not_copy_file), shownText());
    }

    /** Checks a and b, a being gone from the disk meanwhile, and moves or copies them into a locked folder. */
    static File intoLockedFolderWithANoteGone(int action) throws Exception {
        // The key is derived and Secret created before launch. a.txt is deleted after the list was
        // built, so the selection of rows 1 and 2 (a, b) includes a note that is gone.
        FileCrypto.derivateKey("pw");
        File secret = new File(notesDir(), FileCrypto.encrypt("Secret") + ".locked");
        secret.mkdirs();
        write("a.txt", "a");
        write("b.txt", "b");
        MainActivity a = launchMain();
        new File(notesDir(), "a.txt").delete();
        select(a, action, 1, 2);
        pick("Secret");
        waitFor(() -> UiUtils.progressDialog == null);
        // Returns where the locked copy of b is expected inside Secret.
        return new File(secret, FileCrypto.encrypt("b.txt") + ".locked");
    }

    @Test
    public void moveIntoALockedFolderGoesOnPastANoteThatIsGone() throws Exception {
        assertEquals("b", EncryptionTest.read(intoLockedFolderWithANoteGone(R.id.action_moveTo)));
        // A move also removes the plain b.txt.
        assertFalse(new File(notesDir(), "b.txt").exists());
    }

    @Test
    public void copyIntoALockedFolderGoesOnPastANoteThatIsGone() throws Exception {
        assertEquals("b", EncryptionTest.read(intoLockedFolderWithANoteGone(R.id.action_copy_to)));
    }

    @Test
    public void aLockedNoteCopiedIntoALockedFolderIsCopiedAsItIs() throws Exception {
        FileCrypto.derivateKey("pw");
        File secret = new File(notesDir(), FileCrypto.encrypt("Secret") + ".locked");
        secret.mkdirs();
        // diary is written already encrypted. Copying it into a locked folder must keep its
        // encrypted name and readable content.
        File diary = new File(notesDir(), FileCrypto.encrypt("diary.txt") + ".locked");
        try (java.io.OutputStream out = FileCrypto.openOutputStream(app(), storage.Note.fromFile(diary))) {
            out.write("dear diary".getBytes());
        }
        MainActivity a = launchMain();
        select(a, R.id.action_copy_to, 1);
        pick("Secret");
        waitFor(() -> UiUtils.progressDialog == null);
        assertEquals(String.format(a.getString(R.string.file_copied_to_folder), "Secret"), ShadowToast.getTextOfLatestToast());
        assertEquals("dear diary", EncryptionTest.read(new File(secret, diary.getName())));
    }

    static String shownText() {
        // Reads the message text of the dialog that is shown.
        return ((android.widget.TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theFirstLabelIsAddedToTheCheckedNotes() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        MainActivity a = launchMain();
        select(a, R.id.action_changeLabels, 0, 1);
        answer("work"); // no labels yet: the new label goes to both
        // Each note's sidecar gets the label under l0, and the app's label list then holds it.
        assertEquals("work", sidecar("a.txt").getProperty("l0"));
        assertEquals("work", sidecar("b.txt").getProperty("l0"));
        assertEquals(asList("work"), new ArrayList<>(app().labels));
    }

    @Test
    public void copyToClipboardCopiesTextOrThePath() throws Exception {
        write("a.txt", "call Bob");
        write("Pics/p.jpg", "x");
        MainActivity a = launchMain();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Row 1 is a.txt, whose text is copied. Inside Pics, copying the picture puts its path
        // from the notes root on the clipboard instead.
        select(a, R.id.action_copy_to_clipboard, 1);
        assertEquals("call Bob", clip.getText().toString());
        tap(a, 0);
        select(a, R.id.action_copy_to_clipboard, 0);
        assertEquals("/Pics/p.jpg", clip.getText().toString());
    }

    @Test
    public void renameKeepsTheExtensionAndMovesBookmarksAndWidgets() throws Exception {
        write("Ideas/a.txt", "a");
        write("Ideas/a.txt.ini", "color=3\nl0=work");
        MainActivity a = launchMain();
        tap(a, 0);
        // The Ideas folder is bookmarked while it is open, and a widget preference points at the
        // note. Both must follow the renames below.
        menu(a, R.id.action_addBookmark);
        app().prefs.edit().putString("WIDGET_NOTE_7", "/Ideas/a.txt").apply();
        select(a, R.id.action_rename, 0);
        answer("b");
        assertEquals("3", sidecar("Ideas/b.txt").getProperty("color"));
        assertEquals(asList("b"), shownTitles(a));
        ListView list = fragment(a).getCurrentListView();
        // The rendered row keeps one chip, for the label carried over in the sidecar.
        android.view.View row = list.getAdapter().getView(0, null, list); // still shows its label
        assertEquals(1, ((android.view.ViewGroup) row.findViewById(R.id.chipGroup)).getChildCount());
        assertEquals("/Ideas/b.txt", app().prefs.getString("WIDGET_NOTE_7", ""));
        // Back at the root, row 0 is the Ideas folder. Renaming it must rewrite bookmark b0 to
        // "/Plans".
        menu(a, R.id.action_prev_dir);
        select(a, R.id.action_rename, 0);
        answer("Plans");
        assertEquals("/Plans", app().iniProperties.getProperty("b0"));
    }

    @Test
    public void renameOntoATakenNameLeavesBothNotes() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        MainActivity a = launchMain();
        select(a, R.id.action_rename, 0);
        // Renaming a.txt onto the taken name "b" must not overwrite b.txt: b keeps its text, and
        // both titles remain.
        answer("b");
        assertEquals("b", new String(Files.readAllBytes(new File(notesDir(), "b.txt").toPath())));
        assertEquals(asList("a", "b"), shownTitles(a));
    }
}
