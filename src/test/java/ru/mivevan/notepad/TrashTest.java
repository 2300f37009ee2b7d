/*
 * Tests the trash as the main screen shows it once its drawer entry is picked. Trashed notes are
 * written straight into the trash folder under names that carry a "_DEL_" stamp. The tests check
 * that listing and moving out drop the stamp, that a ".ini" sidecar travels with its note, and
 * that a locked note's encrypted name survives the round trip. They also check that deleting and
 * emptying ask first. File moves run in the background, so tests wait until the progress dialog is
 * gone.
 */
package ru.mivevan.notepad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivevan.notepad.TestNotes.*;

import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    @After
    public void lock() {
        // FileCrypto keeps its keys statically, so a key derived in one test is cleared before the
        // next.
        FileCrypto.clearKeys();
    }

    static File trashDir() {
        // Takes the path of the app's trash folder Uri as a local file path.
        return new File(app().trashFolder.getUri().getPath());
    }

    static File trashed(String path, String text) throws Exception {
        // Unlike TestNotes.write, this writes under the trash folder, and the name is used exactly
        // as given, stamp included.
        File file = new File(trashDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static MainActivity trashScreen() {
        MainActivity a = launchMain();
        drawer(a, R.id.action_trash);
        return a;
    }

    @Test
    public void trashListsNotesWithoutTheirStampAndOpensThemReadOnly() throws Exception {
        trashed("todo_DEL_1700000000.txt", "call Bob");
        trashed("Old_DEL_1700000001/x.txt", "x");
        MainActivity a = trashScreen();
        assertEquals(asList("Old", "todo"), shownTitles(a));
        assertFalse(a.fab.isShown());
        tap(a, 1);
        assertEquals("OpenNoteReadOnle", shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(app().prefs.contains("r0")); // not a recent file
        select(a, R.id.action_info, 1);
        String info = ((android.widget.TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.startsWith(new File(trashDir(), "todo_DEL_1700000000.txt").getPath()));
        // The word count label is followed directly by 2, the number of words in the note's text.
        assertTrue(info, info.contains(a.getString(R.string.number_of_words) + 2));
        // Row 0 is the trashed folder; tapping it lists its content, "x".
        tap(a, 0);
        assertEquals(asList("x"), shownTitles(a));
        tap(a, 0); // a note of a trashed folder is titled by its folder
        String title = NoteEditorTest.launch(SecondActivity.class, shadowOf(a).getNextStartedActivity()).get().getTitle().toString();
        assertTrue(title, title.endsWith("Old"));
    }

    @Test
    public void movedOutOfTheTrashANoteLosesItsStampAndTakesItsSidecar() throws Exception {
        trashed("todo_DEL_1700000000.txt", "call Bob");
        trashed("todo_DEL_1700000000.txt.ini", "color=3");
        write("Dst/z.txt", "z");
        MainActivity a = trashScreen();
        // Row 0 is the only note, since the ".ini" file beside it gives no row; Dst holds a note,
        // so the folder exists for the picker.
        select(a, R.id.action_moveTo, 0);
        FolderListTest.pick("Dst");
        waitFor(() -> UiUtils.progressDialog == null);
        assertEquals("call Bob", new String(Files.readAllBytes(new File(notesDir(), "Dst/todo.txt").toPath())));
        assertTrue(new File(notesDir(), "Dst/todo.txt.ini").exists());
        // Nothing is left in the trash, so the sidecar moved with the note.
        assertEquals(0, trashDir().list().length);
        assertEquals(asList(), shownTitles(a));
    }

    @Test
    public void aLockedNoteKeepsItsNameThroughTheTrash() throws Exception {
        FileCrypto.derivateKey("pw");
        // The name is encrypted with the key derived from "pw" and carries the ".locked" suffix.
        write(FileCrypto.encrypt("diary.txt") + ".locked", "x");
        MainActivity a = launchMain();
        select(a, R.id.action_delete, 0);
        waitFor(() -> UiUtils.progressDialog == null);
        String inTrash = trashDir().list()[0];
        // The stamp is added inside the encrypted name: decrypting the trashed name without its
        // suffix gives "diary_DEL_", digits and ".txt".
        assertTrue(FileCrypto.decrypt(inTrash.replace(".locked", "")).matches("diary_DEL_\\d+\\.txt"));
        drawer(a, R.id.action_trash);
        select(a, R.id.action_moveTo, 0);
        answer(null); // into the notes folder
        waitFor(() -> UiUtils.progressDialog == null);
        String[] notes = notesDir().list((d, n) -> n.endsWith(".locked"));
        assertEquals("diary.txt", FileCrypto.decodeName(notes[0], false));
    }

    @Test
    public void deleteInTheTrashIsForGoodAfterAsking() throws Exception {
        trashed("todo_DEL_1700000000.txt", "call Bob");
        trashed("todo_DEL_1700000000.txt.ini", "color=3");
        trashed("plan_DEL_1700000000.txt", "plan");
        MainActivity a = trashScreen();
        select(a, R.id.action_delete, 1);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, trashDir().list().length);
        select(a, R.id.action_delete, 1);
        answer(null);
        assertEquals(asList("plan_DEL_1700000000.txt"), asList(trashDir().list()));
        assertEquals(asList("plan"), shownTitles(a));
    }

    @Test
    public void emptyTrashClearsItAfterAsking() throws Exception {
        trashed("todo_DEL_1700000000.txt", "call Bob");
        trashed("Old_DEL_1700000001/x.txt", "x");
        MainActivity a = trashScreen();
        menu(a, R.id.action_empty_trash);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps both entries, the note and the trashed folder.
        assertEquals(2, trashDir().list().length);
        menu(a, R.id.action_empty_trash);
        answer(null);
        assertEquals(0, trashDir().list().length);
        assertEquals(a.getString(R.string.trash_cleaned), ShadowToast.getTextOfLatestToast());
        assertEquals(asList(), shownTitles(a));
    }
}
