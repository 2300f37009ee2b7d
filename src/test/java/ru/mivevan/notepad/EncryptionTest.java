/*
 * Tests the password feature end to end through FileCrypto and the settings screen. It covers
 * creating the password, which is typed twice and stored as a verifier in .notepad.ini, and
 * locking selected notes into cipher files with ".locked" names. It also covers locking and
 * unlocking the session from the drawer, changing the password with re-encryption of locked notes,
 * and removing it, which decrypts both the notes and the trash. The derived key is static
 * FileCrypto state, so it is cleared after every test, and tests that work below the UI call
 * derivateKey themselves. The helpers createPassword, read, only and lock wrap the usual dialog
 * sequences so that tests read as user steps.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.Note;

/** Password and locked notes: create, change and remove the password, lock, unlock, encrypt. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @After
    public void forgetTheKey() {
        // The key is held in static FileCrypto state. Clearing it keeps one test's unlocked
        // session from reaching the next.
        FileCrypto.clearKeys();
    }

    /** Sets the password through the settings screen, as the user does. */
    static NotepadPrefsFragment createPassword(String password) {
        NotepadPrefsFragment f = SettingsTest.openSettings().settingsFragment;
        // Two prompts follow this tap: the password, then its repetition.
        f.createKeyPref.performClick();
        TestNotes.answer(password);
        TestNotes.answer(password);
        return f;
    }

    /** The note's content as the app reads it (decrypted while the key is known). */
    static String read(File file) throws IOException {
        // Reading through FileCrypto rather than the raw bytes means locked files come back
        // decrypted as long as a key is known.
        try (InputStream in = FileCrypto.openInputStream(TestNotes.app(), Note.fromFile(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static File only(File dir) {
        // Dot-prefixed names such as .notepad.ini are skipped. The array is put in the failure
        // message, so a wrong count shows what was found.
        File[] files = dir.listFiles((d, name) -> !name.startsWith("."));
        assertEquals(Arrays.toString(files), 1, files.length);
        return files[0];
    }

    /** Locks the rows at the positions (selection menu, then "yes"). */
    static void lock(MainActivity main, int... positions) throws Exception {
        TestNotes.select(main, R.id.action_encrypted, positions);
        TestNotes.answer(null);
        TestNotes.waitFor(() -> UiUtils.progressDialog == null);
        // A second answer closes the dialog still shown after the work ends.
        TestNotes.answer(null);
    }

    @Test
    public void newPasswordMustBeTypedTwiceAlikeAndIsKeptInTheIni() throws Exception {
        App app = TestNotes.app();
        NotepadPrefsFragment f = SettingsTest.openSettings().settingsFragment;
        f.createKeyPref.performClick();
        TestNotes.answer("secret");
        TestNotes.answer("other");
        assertEquals(app.getString(R.string.invalid_password), TestNotes.shownMessage());
        // Entries that differ store nothing, and encryptedPassword stays empty.
        assertEquals("", app.encryptedPassword);

        f = createPassword("secret");
        // Once a password exists, the create item is hidden and the change and clear items are
        // shown.
        assertFalse(f.createKeyPref.isVisible());
        assertTrue(f.changeKeyPref.isVisible() && f.clearKeyPref.isVisible());
        Note ini = Note.fromFile(new File(TestNotes.notesDir(), ".notepad.ini"));
        // The verifier is persisted in the notes ini under the key EncrypedPassword and read back
        // here with App.loadProperties.
        assertEquals(app.encryptedPassword, App.loadProperties(app, ini).getProperty("EncrypedPassword"));
        // checkPassword tests a candidate password against the stored verifier.
        assertTrue(FileCrypto.checkPassword("secret", app.encryptedPassword));
    }

    @Test
    public void lockedNoteIsCipherOnDiskOpensOnlyAfterUnlockingAndTheSelectionMenuMakesItPlain() throws Exception {
        TestNotes.write("diary.txt", "dear diary");
        MainActivity main = TestNotes.launchMain();
        createPassword("secret");
        lock(main, 0);
        File locked = only(TestNotes.notesDir());
        assertTrue(locked.getName().endsWith(".locked"));
        // On disk the bytes differ from the plain text, yet read() recovers it and the list still
        // titles the row "diary".
        assertNotEquals("dear diary", new String(Files.readAllBytes(locked.toPath()), StandardCharsets.UTF_8));
        assertEquals("dear diary", read(locked));
        assertEquals(Collections.singletonList("diary"), TestNotes.shownTitles(main));

        TestNotes.drawer(main, R.id.action_lock);
        // The drawer's lock item drops the key: opening the note then returns null and
        // checkAccessDenied reports true.
        assertTrue(FileCrypto.isLocked());
        assertNull(FileCrypto.openInputStream(main, Note.fromFile(locked)));
        assertTrue(FileCrypto.checkAccessDenied(main, Note.fromFile(locked)));

        TestNotes.drawer(main, R.id.action_lock_open);
        // A wrong password keeps the session locked and shows invalid_password. answer(null)
        // dismisses that message before the retry.
        TestNotes.answer("wrong");
        assertTrue(FileCrypto.isLocked());
        assertEquals(main.getString(R.string.invalid_password), TestNotes.shownMessage());
        TestNotes.answer(null);
        TestNotes.drawer(main, R.id.action_lock_open);
        TestNotes.answer("secret");
        assertEquals(main.getString(R.string.access_granted), TestNotes.shownMessage());
        assertEquals("dear diary", read(locked));
        assertEquals(Collections.singletonList("diary"), TestNotes.shownTitles(main));

        TestNotes.answer(null);
        // While the key is known, the same selection action on a locked row turns it back into
        // plain diary.txt.
        TestNotes.select(main, R.id.action_encrypted, 0);
        TestNotes.answer(null);
        TestNotes.waitFor(() -> UiUtils.progressDialog == null);
        assertEquals("dear diary", read(new File(TestNotes.notesDir(), "diary.txt")));
    }

    @Test
    public void changedPasswordReencryptsTheLockedNotes() throws Exception {
        App app = TestNotes.app();
        TestNotes.write("diary.txt", "dear diary");
        TestNotes.write("Trip/plan.txt", "plan");
        MainActivity main = TestNotes.launchMain();
        NotepadPrefsFragment f = createPassword("old");
        lock(main, 0, 1);

        f.changeKeyPref.performClick();
        // The first prompt asks for the current password, so "new" is rejected there.
        TestNotes.answer("new");
        assertEquals(app.getString(R.string.invalid_password), TestNotes.shownMessage());
        TestNotes.answer(null);
        f.changeKeyPref.performClick();
        // In the right order the prompts take the old password, then the new one twice.
        TestNotes.answer("old");
        TestNotes.answer("new");
        TestNotes.answer("new");
        TestNotes.waitFor(() -> UiUtils.progressDialog == null);
        assertEquals(app.getString(R.string.operation_complete), TestNotes.shownMessage());

        // With the keys cleared, "old" must fail against the new verifier. The reads below then
        // depend on the key from the successful check of "new".
        FileCrypto.clearKeys();
        assertFalse(FileCrypto.checkPassword("old", app.encryptedPassword));
        assertTrue(FileCrypto.checkPassword("new", app.encryptedPassword));
        File[] locked = TestNotes.notesDir().listFiles((d, name) -> name.endsWith(".locked"));
        // Both the note and the Trip folder were locked, so two ".locked" entries exist; the
        // folder holds its own locked note.
        assertEquals(2, locked.length);
        for (File file : locked) {
            File note = file.isDirectory() ? only(file) : file;
            assertEquals(file.isDirectory() ? "plan" : "dear diary", read(note));
            // decodeName turns the encrypted name back into the plain one; its boolean matches
            // whether the entry is a folder.
            assertEquals(file.isDirectory() ? "Trip" : "diary.txt", FileCrypto.decodeName(file.getName(), file.isDirectory()));
        }
    }

    @Test
    public void removedPasswordUnlocksEveryNoteAndTheTrash() throws Exception {
        App app = TestNotes.app();
        TestNotes.write("diary.txt", "dear diary");
        MainActivity main = TestNotes.launchMain();
        NotepadPrefsFragment f = createPassword("secret");
        lock(main, 0);
        // A trash entry is written already encrypted, named from the encrypted "old_DEL_1.txt"
        // plus ".locked". This lets the test check that removing the password decrypts the trash
        // as well.
        File trashed = new File(app.trashFolder.getUri().getPath(),
                FileCrypto.encrypt("old_DEL_1.txt") + ".locked");
        try (java.io.OutputStream out = FileCrypto.openOutputStream(app, Note.fromFile(trashed))) {
            out.write("thrown away".getBytes(StandardCharsets.UTF_8));
        }

        f.clearKeyPref.performClick();
        // Removing the password asks only for the current one.
        TestNotes.answer("secret");
        TestNotes.waitFor(() -> UiUtils.progressDialog == null);
        assertEquals("", app.encryptedPassword);
        // After removal no key is left, so isLocked reports true.
        assertTrue(FileCrypto.isLocked());
        File note = only(TestNotes.notesDir());
        assertEquals("diary.txt", note.getName());
        assertEquals("dear diary", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
        File trashNote = only(new File(app.trashFolder.getUri().getPath()));
        assertEquals("old_DEL_1.txt", trashNote.getName());
        assertEquals("thrown away", new String(Files.readAllBytes(trashNote.toPath()), StandardCharsets.UTF_8));
        assertTrue(f.createKeyPref.isVisible());
        assertFalse(f.clearKeyPref.isVisible());
    }

    @Test
    public void lockedNamesDecodeAndTakeNumberedNamesOnCollision() throws Exception {
        // This test works below the UI: deriving the key directly makes encryption usable without
        // any stored password.
        FileCrypto.derivateKey("secret");
        File dir = TestNotes.notesDir();
        TestNotes.write("Trip/plan.txt", "plan");
        TestNotes.write("Trip.ini", "color=3");
        Note trip = Note.fromFile(dir).findFile("Trip");
        assertTrue(FileCrypto.encryptNode(TestNotes.app(), trip, true));

        File lockedTrip = new File(dir, FileCrypto.encrypt("Trip") + ".locked");
        assertTrue(lockedTrip.isDirectory());
        // Trip.ini is the folder's sidecar, and it must follow the folder as the locked name plus
        // ".ini".
        assertTrue(new File(dir, lockedTrip.getName() + ".ini").exists());
        assertEquals("plan.txt", FileCrypto.decodeName(only(lockedTrip).getName(), false));
        assertEquals("plan", read(only(lockedTrip)));
        // A second "Trip" locked beside the first is named "Trip - 1".
        assertEquals("Trip - 1", FileCrypto.decodeName(
                FileCrypto.uniqueLockedName(Note.fromFile(dir), "Trip", true), true));

        // decryptAll over the notes folder restores Trip with a plain plan.txt, and the sidecar
        // goes back to Trip.ini.
        assertTrue(FileCrypto.decryptAll(TestNotes.app(), Note.fromFile(dir), null));
        assertArrayEquals(new String[] {"plan.txt"}, new File(dir, "Trip").list());
        assertTrue(new File(dir, "Trip.ini").exists());
        // A wrong password is refused and leaves no key behind.
        String verifier = FileCrypto.createVerifier("secret");
        assertFalse(FileCrypto.checkPassword("Secret", verifier));
        assertTrue(FileCrypto.isLocked());
        // A verifier string that is not in the expected form is refused with false rather than an
        // exception.
        assertFalse(FileCrypto.checkPassword("secret", "no verifier"));
    }

    @Test
    public void aNoteThatCannotBeLockedIsReportedAndCrashesNothing() throws Exception {
        // its locked name would pass the file system's 255 bytes
        TestNotes.write("x".repeat(190) + ".txt", "long");
        MainActivity main = TestNotes.launchMain();
        createPassword("secret");
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default uncaught-exception handler is swapped to record failures on background
        // threads. It is restored in finally so later tests keep the normal handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            TestNotes.select(main, R.id.action_encrypted, 0);
            TestNotes.answer(null);
            TestNotes.waitFor(() -> UiUtils.progressDialog == null);
            // A short pause gives a late worker-thread failure time to reach the recording handler
            // after the progress dialog closes.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The failed lock must be reported as operation_failed, and no thread may have died with
        // an uncaught exception.
        assertEquals(main.getString(R.string.operation_failed), TestNotes.shownMessage());
        assertNull(crash.get());
    }
}
