/*
 * Drives the screen that receives shared content. The receive helper starts SingleTaskActivity
 * with an ACTION_SEND or ACTION_SEND_MULTIPLE intent. The click and shown helpers press and read
 * its views, and TestNotes.idle lets the posted work finish after each press. The tests check the
 * preview, saving text as a new file in a chosen folder, and inserting it at the start or end of a
 * chosen note. They also check how shared streams are copied, listed or refused. Choices persist
 * in the app's preferences, so a later receive reopens with the note picked before.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.Note;

/** Content shared into the app (SingleTaskActivity with ReceiveFragment): saved as files or added to a note. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * Holds a file outside the app's folders; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static SingleTaskActivity receive(Intent intent) {
        // setClass targets SingleTaskActivity explicitly, whatever the share action is.
        intent.setClass(TestNotes.app(), SingleTaskActivity.class);
        return NoteEditorTest.launch(SingleTaskActivity.class, intent).get();
    }

    /**
     * A null subject still adds the extra, only with no value.
     */
    static Intent text(String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    static void click(SingleTaskActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling after each click lets the dialogs, saves and finishing it triggers run before the
        // test checks them.
        TestNotes.idle();
    }

    static String shown(SingleTaskActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sharedTextIsSavedAsANoteInTheChosenFolder() throws Exception {
        new File(TestNotes.notesDir(), "Inbox").mkdirs();
        SingleTaskActivity a = receive(text("Idea: x", "body"));
        // The preview lists each extra under its own heading: the subject first, then the text.
        assertEquals("SUBJECT:\nIdea: x\n\nTEXT:\nbody\n", shown(a, R.id.textView));
        click(a, R.id.edFolder);
        NoteEditorTest.choose("Inbox");
        TestNotes.answer(null);
        assertEquals("/Inbox", shown(a, R.id.edFolder));
        click(a, R.id.btSaveAsFile);
        // The subject becomes the file name with ":" replaced by "_", and the file holds the
        // subject line followed by the body.
        assertEquals("Idea: x\nbody", NoteEditorTest.read(new File(TestNotes.notesDir(), "Inbox/Idea_ x.txt")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharedTextGoesToTheStartOrEndOfTheChosenNote() throws Exception {
        File log = TestNotes.write("log.txt", "old");
        SingleTaskActivity a = receive(text(null, "first"));
        // Saving to a note stays disabled until a note is chosen.
        assertFalse(a.findViewById(R.id.btSaveToNote).isEnabled());
        click(a, R.id.edNote);
        NoteEditorTest.choose("log.txt");
        assertTrue(a.findViewById(R.id.btSaveToNote).isEnabled());
        click(a, R.id.rbInsertToBegin);
        click(a, R.id.btSaveToNote);
        // At the start, the new text comes first, then a "---" line and a blank line, then the old
        // content.
        assertEquals("first\n---\n\nold", NoteEditorTest.read(log));
        a = receive(text("S", "second"));
        // The second launch already shows the note chosen in the first one.
        assertEquals("/log.txt", shown(a, R.id.edNote));
        click(a, R.id.rbInsertToEnd);
        click(a, R.id.chInsertDate);
        click(a, R.id.edFormatDate);
        NoteEditorTest.pick(java.text.DateFormat.getDateInstance(0).format(new java.util.Date()));
        click(a, R.id.btSaveToNote);
        // At the end, the entry follows a "---" line and holds the full-style date from
        // getDateInstance(0), the subject and the text, each on its own line.
        assertEquals("first\n---\n\nold\n---\n" + java.text.DateFormat.getDateInstance(0).format(new java.util.Date())
                + "\nS\nsecond\n", NoteEditorTest.read(log));
        // The write leaves no ".~tmp" file beside the note.
        assertFalse(new File(TestNotes.notesDir(), "log.txt.~tmp").exists());
    }

    @Test
    public void sharedFilesAreCopiedAndFilesOfTheAppItselfRefused() throws Exception {
        File outside = tmp.newFile("photo.png");
        Files.write(outside.toPath(), new byte[] {1, 2, 3});
        SingleTaskActivity a = receive(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outside)));
        assertEquals("FILE:\nphoto.png\n", shown(a, R.id.textView));
        // The text-file settings are hidden when the share is a file rather than text.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.llTextFileSetting).getVisibility());
        click(a, R.id.btSaveAsFile);
        // The bytes are copied unchanged under the original name.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(TestNotes.notesDir(), "photo.png").toPath())));

        File prefs = new File(TestNotes.app().getApplicationInfo().dataDir, "private.txt");
        Files.write(prefs.toPath(), "secret".getBytes());
        a = receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(prefs)));
        // A file URI into the app's own data directory is refused, so the preview stays empty.
        assertEquals("", shown(a, R.id.textView));

        File one = TestNotes.write("one.txt", "1");
        File two = TestNotes.write("two.txt", "2");
        ArrayList<Uri> uris = new ArrayList<>();
        // Content URIs for the app's own notes are accepted, unlike file URIs into its data
        // directory.
        for (File f : new File[] {one, two}) uris.add(NotepadContentProvider.buildUri(TestNotes.app(), Note.fromFile(f)));
        a = receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals("FILES:\none.txt\ntwo.txt\n\n", shown(a, R.id.textView));
        click(a, R.id.btSaveAsFile);
        // two.txt already exists in the notes folder, so the copy is saved as "two - 1.txt"
        // instead of overwriting it.
        assertEquals("2", NoteEditorTest.read(new File(TestNotes.notesDir(), "two - 1.txt")));
        File log = TestNotes.write("log.txt", "L");
        // Presets the target note through the preference the screen reads at launch, so no note
        // has to be picked.
        TestNotes.app().prefs.edit().putString("SAVE_AS_FLD_NOTE", "/log.txt").apply();
        a = receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        click(a, R.id.btSaveToNote);
        // Each file is appended after a "---" line as its name without extension, then its
        // content, then a blank line.
        assertEquals("L\n---\none\n1\n\n---\ntwo\n2\n", NoteEditorTest.read(log));
    }
}
