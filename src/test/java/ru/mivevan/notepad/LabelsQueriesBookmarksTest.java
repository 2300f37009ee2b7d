/*
 * Robolectric tests drive SecondActivity, launched with the EditLabels, EditQueries or
 * EditBookmarks action, and the main list's change-labels dialog. Each test seeds notes, .ini
 * files or the app's iniProperties before the screen starts, so the screen reads them on launch.
 * It then works the screen through menu items, item clicks or TestNotes.select, followed by
 * TestNotes.answer. Assertions read back the rows each adapter draws, the files under the notes
 * folder and the stored properties.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.notepad.listeners.TriStateCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** SecondActivity's labels, saved queries and bookmarks screens, and labels on a main-list selection. */
@RunWith(RobolectricTestRunner.class)
public class LabelsQueriesBookmarksTest {

    /**
     * Builds and sets up the activity with the action as its intent, and calls TestNotes.idle
     * before returning, so assertions run after that call rather than straight after setup.
     */
    static SecondActivity launch(String action) {
        SecondActivity activity = Robolectric.buildActivity(SecondActivity.class, new Intent(action)).setup().get();
        TestNotes.idle();
        return activity;
    }

    /**
     * Asks the adapter for every position with no view to reuse, so the result covers all items
     * and not just those laid out on screen. A row layout without android.R.id.text1 would end in
     * a NullPointerException.
     */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads a file by its path relative to the notes folder, for example "sub/b.txt.ini", through
     * NoteEditorTest.read.
     */
    static String ini(String name) throws Exception {
        return NoteEditorTest.read(new File(TestNotes.notesDir(), name));
    }

    /**
     * addAll adds to whatever the app's label list already holds, and LabelsFragment.saveLabels
     * stores the list, so a screen launched afterward starts from these names.
     */
    static void labels(String... names) {
        TestNotes.app().labels.addAll(Arrays.asList(names));
        LabelsFragment.saveLabels(TestNotes.app());
    }

    @Test
    public void labelsScreenListsAndAddsLabelsAndRefusesADuplicate() throws Exception {
        labels("home", "work");
        SecondActivity activity = launch("EditLabels");
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList("home", "work"), rows(list));

        // Adding "car" to home and work must give the rows car, home, work, and .notepad.ini must
        // hold l0=car, so stored index 0 matches the first row.
        shadowOf(activity).clickMenuItem(R.id.addLabel);
        TestNotes.answer("car");
        assertEquals(Arrays.asList("car", "home", "work"), rows(list));
        assertTrue(ini(".notepad.ini").contains("l0=car"));

        // A second "home" must bring the label_already_exists toast, and the size check catches a
        // duplicate that was added despite the toast.
        shadowOf(activity).clickMenuItem(R.id.addLabel);
        TestNotes.answer("home");
        assertEquals(activity.getString(R.string.label_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(3, TestNotes.app().labels.size());
    }

    @Test
    public void renamingAndDeletingLabelsRewritesTheNotesThatCarryThem() throws Exception {
        // a.txt.ini carries home as l0 and work as l1, and sub/b.txt.ini carries work as l0, so
        // renaming row 1 must reach a note in a subfolder and keep each note's slot: l1=job in a
        // and l0=job in b.
        labels("home", "work");
        TestNotes.write("a.txt", "a");
        TestNotes.write("a.txt.ini", "l0=home\nl1=work\n");
        TestNotes.write("sub/b.txt.ini", "l0=work\n");
        SecondActivity activity = launch("EditLabels");
        ListView list = activity.findViewById(R.id.listView);

        TestNotes.select(activity, R.id.rename, 1);
        TestNotes.answer("job");
        assertEquals(Arrays.asList("home", "job"), rows(list));
        assertTrue(ini("a.txt.ini").contains("l1=job"));
        assertTrue(ini("sub/b.txt.ini").contains("l0=job"));

        // Deleting row 0 (home) shifts a's remaining label down, so l1=job becomes l0=job and no
        // "home" is left in the file.
        TestNotes.select(activity, R.id.delete, 0);
        TestNotes.answer(null);
        assertEquals(Arrays.asList("job"), rows(list));
        assertTrue(ini("a.txt.ini").contains("l0=job"));
        assertFalse(ini("a.txt.ini").contains("home"));
    }

    @Test
    public void anEmptyEntryDoesNotCutTheStoredLabelOrQueryList() {
        // Empty text given to both the add step and the rename step must leave home and work as
        // they were.
        labels("home", "work");
        SecondActivity labelsScreen = launch("EditLabels");
        shadowOf(labelsScreen).clickMenuItem(R.id.addLabel);
        TestNotes.answer("");
        TestNotes.select(labelsScreen, R.id.rename, 1);
        TestNotes.answer("");
        assertEquals(Arrays.asList("home", "work"), rows(labelsScreen.findViewById(R.id.listView)));

        // Queries are seeded straight into iniProperties as q0 and q1; for these, an empty edit of
        // row 0 must still leave two entries in the list loaded with the "qt" and "q" keys.
        TestNotes.app().iniProperties.setProperty("q0", "milk");
        TestNotes.app().iniProperties.setProperty("q1", "bread");
        SecondActivity queriesScreen = launch("EditQueries");
        ((ListView) queriesScreen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        TestNotes.answer("");
        assertEquals(2, BookmarkEntry.loadList(TestNotes.app(), "qt", "q").size());
    }

    @Test
    public void changingLabelsOfSeveralNotesKeepsMixedLabelsAsEachNoteHasThem() throws Exception {
        labels("home", "work");
        TestNotes.write("a.txt", "a");
        TestNotes.write("a.txt.ini", "l0=home\n");
        TestNotes.write("b.txt", "b");
        TestNotes.write("b.txt.ini", "l0=home\nl1=work\n");
        MainActivity main = TestNotes.launchMain();
        TestNotes.select(main, R.id.action_changeLabels, 0, 1);

        // The check boxes sit in the first child of the dialog's ScrollView, in the order the
        // labels were stored, so child 0 is home and child 1 is work.
        LinearLayout boxes = (LinearLayout) TestNotes.findView(
                TestNotes.shownDialog().getWindow().getDecorView(), ScrollView.class).getChildAt(0);
        TriStateCheckBox home = (TriStateCheckBox) boxes.getChildAt(0), work = (TriStateCheckBox) boxes.getChildAt(1);
        // Across the two selected notes, home is on both (state 1) and work only on b (state -1).
        // One click on home then removes it from both notes, and b's work moves into slot l0.
        assertEquals(1, home.getState());
        assertEquals(-1, work.getState());
        home.performClick();
        TestNotes.answer(null);
        assertFalse(ini("a.txt.ini").contains("l0="));
        assertTrue(ini("b.txt.ini").contains("l0=work"));
        assertFalse(ini("b.txt.ini").contains("home"));
    }

    @Test
    public void aLabelsDialogRecreatedWithItsScreenClosesItself() throws Exception {
        labels("home");
        TestNotes.write("a.txt", "a");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestNotes.idle();
        TestNotes.select(controller.get(), R.id.action_changeLabels, 0);
        // Building through a controller lets recreate() destroy and rebuild MainActivity while the
        // labels dialog is open; afterwards no LabelsDialog may be both added and shown as a
        // dialog.
        controller.recreate();
        TestNotes.idle();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof LabelsDialog && f.isAdded() && ((LabelsDialog) f).getShowsDialog()));
    }

    @Test
    public void queriesScreenAddsEditsTitlesMovesAndDeletesQueries() {
        TestNotes.app().iniProperties.setProperty("q0", "milk");
        SecondActivity activity = launch("EditQueries");
        ListView list = activity.findViewById(R.id.listView);
        // Adding "bread" and then "milk" again must give milk, bread: a query that is already
        // stored is not added a second time, and the new query follows the existing one.
        shadowOf(activity).clickMenuItem(R.id.addQuery);
        TestNotes.answer("bread");
        shadowOf(activity).clickMenuItem(R.id.addQuery);
        TestNotes.answer("milk");
        assertEquals(Arrays.asList("milk", "bread"), rows(list));

        // Clicking row 0 changes milk to eggs, and renameTitle on row 1 gives bread the title
        // Bakery, drawn above it as "Bakery\nbread". moveLineUp then brings that row to the top.
        list.performItemClick(null, 0, 0);
        TestNotes.answer("eggs");
        TestNotes.select(activity, R.id.renameTitle, 1);
        TestNotes.answer("Bakery");
        TestNotes.select(activity, R.id.action_moveLineUp);
        assertEquals(Arrays.asList("Bakery\nbread", "eggs"), rows(list));

        // Deleting the Bakery row leaves one stored query and no qt0 key, so the title went away
        // with its entry instead of passing to eggs.
        TestNotes.select(activity, R.id.delItem);
        TestNotes.answer(null);
        assertEquals(Arrays.asList("eggs"), rows(list));
        assertEquals(1, BookmarkEntry.loadList(TestNotes.app(), "qt", "q").size());
        assertNull(TestNotes.app().iniProperties.getProperty("qt0"));
    }

    @Test
    public void bookmarksScreenDropsMissingTargetsAndOpensEachKind() throws Exception {
        TestNotes.write("Ideas/plan.txt", "plan");
        TestNotes.write("Ideas/note.md", "# note");
        TestNotes.write("photo.png", "png");
        // /gone.txt has no file behind it, and bt2 titles /Ideas/note.md. On launch the missing
        // target is dropped and note.md moves up to b1 while still showing its title. Rows show
        // names without extensions, with a title placed above the name.
        String[] stored = {"/Ideas", "/gone.txt", "/Ideas/note.md", "/photo.png"};
        for (int i = 0; i < stored.length; i++) TestNotes.app().iniProperties.setProperty("b" + i, stored[i]);
        TestNotes.app().iniProperties.setProperty("bt2", "Mine");
        SecondActivity activity = launch("EditBookmarks");
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Ideas", "Mine\nnote", "photo"), rows(list));
        assertEquals("/Ideas/note.md", TestNotes.app().iniProperties.getProperty("b1"));

        // Each kind of row opens differently: the folder only toasts its path, the .md note starts
        // an OpenNote intent and becomes openedNote, and the image starts PhotoViewActivity with a
        // content URI made of the provider authority and the path.
        list.performItemClick(null, 0, 0);
        assertEquals("/Ideas", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 0);
        assertEquals("OpenNote", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("note.md", TestNotes.app().openedNote.getName());
        list.performItemClick(null, 2, 0);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("content://ru.mivevan.notepad.provider/photo.png", photo.getDataString());
    }

    @Test
    public void aBookmarkedHiddenFolderKeepsItsLeadingDot() throws Exception {
        TestNotes.write(".Archive/old.txt", "old");
        // The leading dot must not be treated as the start of an extension, so the row reads
        // ".Archive" in full.
        TestNotes.app().iniProperties.setProperty("b0", "/.Archive");
        assertEquals(Arrays.asList(".Archive"), rows(launch("EditBookmarks").findViewById(R.id.listView)));
    }

    @Test
    public void bookmarksAreAddedThroughTheFolderChooserOnceEachAndDeleted() throws Exception {
        TestNotes.write("Ideas/plan.txt", "plan");
        SecondActivity activity = launch("EditBookmarks");
        ListView list = activity.findViewById(R.id.listView);
        // Rounds 0 and 2 click the chooser's first row (Ideas), while round 1 clicks none and so
        // adds the root, drawn as app_title. Round 2 repeats Ideas and must bring the
        // bookmark_already_exists toast.
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(R.id.addBookmark);
            if (i != 1) TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), ListView.class)
                    .performItemClick(null, 0, 0);
            TestNotes.answer(null);
        }
        assertEquals(activity.getString(R.string.bookmark_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ideas", activity.getString(R.string.app_title)), rows(list));

        // Deleting Ideas moves the root bookmark up into b0, stored as "/".
        TestNotes.select(activity, R.id.delItem, 0);
        TestNotes.answer(null);
        assertEquals(Arrays.asList(activity.getString(R.string.app_title)), rows(list));
        assertEquals("/", TestNotes.app().iniProperties.getProperty("b0"));
    }
}
