/*
 * Exercises the backup list screen under Robolectric. Each test seeds zip files into the backup
 * folder with BackupTest.zip, opens the list from the drawer's restore item, and drives it through
 * the shared TestNotes helpers. The tests cover browsing a zip as a read-only tab and copying one
 * note back out of it. They also cover restoring a zip whose .notepad.ini carries bookmark and
 * label keys, and the export and import round trips through the document chooser. In those round
 * trips the chosen location is handed back by hand with receiveResult.
 */
package ru.mivevan.notepad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivevan.notepad.BackupTest.backupDir;
import static ru.mivevan.notepad.BackupTest.zip;
import static ru.mivevan.notepad.TestNotes.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backup list: browsing a backup, exporting and importing backups (making and restoring: BackupTest). */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Opens the main screen and switches it to the backup list through the drawer, which is where
     * every test here starts.
     */
    static MainActivity backups() throws Exception {
        MainActivity a = launchMain();
        drawer(a, R.id.action_restore);
        return a;
    }

    @Test
    public void aTappedBackupIsBrowsedReadOnlyAndLeavingDropsIt() throws Exception {
        write("today.txt", "today");
        // The zip holds a folder entry and a top-level note, so browsing should list "Old" and
        // "a". The backup's row title is its file name without ".zip".
        zip(new File(backupDir(), "2001-01-01_00-00-01.zip"), "Old/then.txt", "then", "a.txt", "a");
        MainActivity a = backups();
        assertEquals(asList("2001-01-01_00-00-01"), shownTitles(a));
        tap(a, 0);
        // Opening a backup runs behind a progress dialog, so the list is checked only once that
        // dialog has gone.
        waitFor(() -> UiUtils.progressDialog == null);
        assertEquals(asList("Old", "a"), shownTitles(a));
        // The browsed backup appears as a second tab, at index 1, titled with the zip's full file
        // name.
        assertEquals("2001-01-01_00-00-01.zip", fragment(a).getTitleAt(1));
        tap(a, 1);
        assertEquals("OpenNoteReadOnle", shadowOf(a).getNextStartedActivity().getAction());
        // Opening a note from the backup must not unpack anything into the live notes folder.
        // Dot-prefixed names such as the ini are filtered out of the check.
        assertEquals(asList("today.txt"), asList(notesDir().list((d, n) -> !n.startsWith("."))));
        // Row 1 is "a", after the folder row "Old", so this copies a.txt from the backup into the
        // live notes.
        select(a, R.id.action_copy_to, 1); // one note back from the backup
        answer(null);
        waitFor(() -> UiUtils.progressDialog == null);
        assertTrue(new File(notesDir(), "a.txt").exists());
        menu(a, R.id.action_prev_dir);
        assertEquals(asList("2001-01-01_00-00-01"), shownTitles(a));
        // Going back from the backup list must return to the plain note list, and by then the
        // "tmp_backup" folder under the app's files dir must be gone.
        a.onBackPressed();
        idle();
        assertTrue(a.currentFragment instanceof ListFragment);
        assertFalse(new File(app().getFilesDir(), "tmp_backup").exists());
    }

    @Test
    public void restoredBookmarksAndLabelsReachTheDrawer() throws Exception {
        // The ini lines set b0 to the bookmark path "/Old", leave bt0 empty and set l0 to the
        // label "work". Restoring must push these into the navigation drawer and the app's labels.
        zip(new File(backupDir(), "2001-01-01_00-00-01.zip"), "Old/then.txt", "then",
                ".notepad.ini", "b0=/Old\nbt0=\nl0=work\n");
        MainActivity a = backups();
        select(a, R.id.action_restore, 0);
        answer(null);
        waitFor(() -> UiUtils.progressDialog == null);
        android.view.Menu nav = a.navigationView.getMenu();
        assertEquals("Old", nav.findItem(R.id.grp_bookmarks).getTitle().toString());
        assertTrue(nav.findItem(R.id.grp_labels) != null && app().labels.contains("work"));
    }

    @Test
    public void exportCopiesTheBackupWhereTheUserChooses() throws Exception {
        File backup = new File(backupDir(), "2001-01-01_00-00-01.zip");
        zip(backup, "a.txt", "a");
        MainActivity a = backups();
        select(a, R.id.action_export, 0);
        // Export starts a chooser for a result. The intent it wraps is a CREATE_DOCUMENT request
        // that suggests the backup's own file name.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent create = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("2001-01-01_00-00-01.zip", create.getStringExtra(Intent.EXTRA_TITLE));
        File target = File.createTempFile("export", ".zip");
        // The user's pick is simulated by returning a file URI to a temp file, and the assertion
        // then demands a byte-for-byte copy of the zip.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void importCopiesAChosenZipIntoTheBackups() throws Exception {
        zip(new File(backupDir(), "2001-01-01_00-00-01.zip"), "a.txt", "a");
        MainActivity a = backups();
        menu(a, R.id.action_import_backup);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The imported zip sits outside the backup folder under a timestamp-style name. After
        // import it must be in the backup folder and listed after the older backup.
        File outside = new File(Files.createTempDirectory("import").toFile(), "2002-02-02_00-00-00.zip");
        zip(outside, "b.txt", "b");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(outside)));
        idle();
        assertTrue(new File(backupDir(), outside.getName()).exists());
        assertEquals(asList("2001-01-01_00-00-01", "2002-02-02_00-00-00"), shownTitles(a));
    }
}
