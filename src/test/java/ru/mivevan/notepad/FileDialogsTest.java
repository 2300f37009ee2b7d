/*
 * Drives two dialogs opened from the main list's selection menu. The first is the properties
 * dialog, checked for its colour grid, its line and word counts, and the hide toggle that puts a
 * leading dot on a note and its sidecar. The second is the folder picker, whose neutral button
 * creates a folder that then receives the moved note. inDialog and title read views of whichever
 * dialog TestNotes reports as shown.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file properties dialog and the folder picker, opened from the main list's selection menu. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogsTest {

    static <T extends android.view.View> T inDialog(Class<T> type) {
        // Searches the shown dialog's whole window, through its decor view, for a view of the
        // given type.
        return TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), type);
    }

    static String title() {
        return ((TextView) TestNotes.shownDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void propertiesOfANoteShowItsCountsColourAndHideIt() throws Exception {
        File todo = TestNotes.write("todo.txt", "call Bob\nbuy milk");
        MainActivity main = TestNotes.launchMain();
        TestNotes.select(main, R.id.action_info, 0);
        // The neutral button opens the colour choice, and tapping grid child 4 must write color=4
        // to the note's sidecar.
        TestNotes.answer(null, DialogInterface.BUTTON_NEUTRAL);
        inDialog(GridLayout.class).getChildAt(4).performClick();
        assertTrue(NoteEditorTest.read(new File(todo.getPath() + ".ini")).contains("color=4"));

        TestNotes.select(main, R.id.action_info, 0);
        ViewGroup fields = (ViewGroup) inDialog(EditText.class).getParent();
        String info = ((TextView) fields.getChildAt(1)).getText().toString();
        // "call Bob\nbuy milk" has 2 lines and 4 words. Each count directly follows its label
        // text.
        assertTrue(info, info.contains(main.getString(R.string.number_of_lines) + 2));
        assertTrue(info, info.contains(main.getString(R.string.number_of_words) + 4));
        // Child 2 of the fields row toggles hiding, which puts a dot in front of the text in the
        // name field.
        fields.getChildAt(2).performClick();
        assertEquals(".todo", ((EditText) fields.getChildAt(0)).getText().toString());
        TestNotes.answer(null);
        assertFalse(todo.exists());
        // Hiding renames both the note and its ".ini" sidecar.
        assertTrue(new File(TestNotes.notesDir(), ".todo.txt").exists());
        assertTrue(new File(TestNotes.notesDir(), ".todo.txt.ini").exists());
    }

    @Test
    public void folderPickerMovesTheSelectionIntoAFolderItCreates() throws Exception {
        TestNotes.write("Ideas/plan.txt", "plan");
        TestNotes.write("todo.txt", "call Bob");
        MainActivity main = TestNotes.launchMain();
        TestNotes.select(main, R.id.action_moveTo, 1);
        assertEquals(main.getString(R.string.select_directory), title());
        TestNotes.shownDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button prompts for a new folder name. Choosing the new folder then shows it
        // as the picker's title before OK is pressed.
        TestNotes.answer("Archive");
        NoteEditorTest.choose("Archive");
        assertEquals("Archive", title());
        TestNotes.answer(null);
        File moved = new File(TestNotes.notesDir(), "Archive/todo.txt");
        // The move completes asynchronously, so the test waits for the file to appear before
        // checking the source is gone.
        TestNotes.waitFor(moved::exists);
        assertFalse(new File(TestNotes.notesDir(), "todo.txt").exists());
    }
}
