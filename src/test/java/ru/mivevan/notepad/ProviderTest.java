/*
 * Tests NotepadContentProvider through a ContentResolver under Robolectric. Before each test,
 * registerProvider attaches the provider to its authority. The tests then build note or backup
 * URIs with the uri helper and check the row, MIME type and streams the resolver returns. They
 * also cover URIs the provider must refuse.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storage.Note;

/** The content provider other apps read notes and backups through, as a ContentResolver reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Set again before every test, after the provider is registered.
     */
    ContentResolver resolver;

    @Before
    public void registerProvider() {
        // Registration must come before any resolver call; otherwise no provider would serve the
        // "ru.mivevan.notepad.provider" authority that the URIs use.
        Robolectric.setupContentProvider(NotepadContentProvider.class, "ru.mivevan.notepad.provider");
        resolver = TestNotes.app().getContentResolver();
    }

    /**
     * Wraps the file as a Note to get the same content URI the app itself hands out.
     */
    static Uri uri(File file) {
        return NotepadContentProvider.buildUri(TestNotes.app(), Note.fromFile(file));
    }

    /**
     * Decodes the whole stream as UTF-8, and the try block closes it even when reading fails.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void noteUriGivesNameSizeTypeAndContentAndTakesWrites() throws Exception {
        Uri note = uri(TestNotes.write("Shop/my list.txt", "milk"));
        // The path after the authority repeats the note's path inside the notes folder, with its
        // space kept.
        assertEquals("content://ru.mivevan.notepad.provider/Shop/my list.txt", note.toString());
        try (Cursor row = resolver.query(note, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("my list.txt", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE counts bytes, and "milk" is four bytes in UTF-8.
            assertEquals(4, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", resolver.getType(note));
        assertEquals("milk", read(resolver.openInputStream(note)));
        // Mode "wt" truncates the file, so "eggs" replaces "milk" completely.
        try (OutputStream out = resolver.openOutputStream(note, "wt")) {
            out.write("eggs".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("eggs", read(resolver.openInputStream(note)));
    }

    @Test
    public void backupUriReadsFromTheBackupFolder() throws Exception {
        File backups = new File(TestNotes.app().backupFolder.getUri().getPath());
        File zip = new File(backups, "backup.zip");
        Files.write(zip.toPath(), "zip".getBytes(StandardCharsets.UTF_8));
        // A note with the same name proves that the backup URI is resolved in the backup folder,
        // not the notes folder.
        TestNotes.write("backup.zip", "not this one");
        Uri backup = uri(zip);
        assertEquals("content://ru.mivevan.notepad.provider/__BACKUP__/backup.zip", backup.toString());
        assertEquals("application/zip", resolver.getType(backup));
        assertEquals("zip", read(resolver.openInputStream(backup)));
    }

    @Test
    public void missingNotesAndPathsOutsideTheFoldersAreRefused() throws Exception {
        Uri gone = Uri.parse("content://ru.mivevan.notepad.provider/gone.txt");
        // For an unknown note, query and getType return null, and opening a stream throws
        // FileNotFoundException.
        assertNull(resolver.query(gone, null, null, null, null));
        assertNull(resolver.getType(gone));
        try {
            resolver.openInputStream(gone);
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // %2E%2E is a percent-encoded "..", which would lead out of the notes folder, so
            // opening must throw IllegalArgumentException.
            resolver.openInputStream(Uri.parse("content://ru.mivevan.notepad.provider/%2E%2E/secret.txt"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
