package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenListsTheNotesAndFoldersOfTheNotesFolder() throws Exception {
        TestNotes.write("Shopping.md", "# Shopping\nmilk");
        TestNotes.write("todo.txt", "call Bob");
        TestNotes.write("Ideas/plan.txt", "plan");
        MainActivity activity = TestNotes.launchMain();
        assertEquals(Arrays.asList("Ideas", "Shopping", "todo"), TestNotes.shownTitles(activity));
    }
}
