/*
 * Robolectric tests of the note editor, NoteFragment hosted in SecondActivity or
 * SingleTaskActivity, driven the way a user would drive it: through the Intent App.openNote sends,
 * the options menu, the bottom edit toolbar and the dialogs these open. The static helpers here
 * are shared with MarkdownPreviewTest. open and launch build the activity and idle the main
 * looper, and menu and editMenu fire one item and idle again. choose, pick and fields reach into
 * the dialog that TestNotes reports as shown. Most editing tests first fire action_save, which
 * toggles edit mode, and then check the text, the written file or the started Intent.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import storage.Note;

/** The note editor (NoteFragment in SecondActivity), opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    /** Opens the file through App.openNote, as the lists do, and runs the Intent it sends. */
    static ActivityController<SecondActivity> open(File file, String query, boolean readOnly) {
        // openNote is called from a plain Activity so the Intent it starts can be read back from
        // that activity's shadow and replayed into SecondActivity.
        Activity caller = Robolectric.buildActivity(Activity.class).get();
        TestNotes.app().openNote(caller, Note.fromFile(file), query, readOnly);
        return launch(SecondActivity.class, shadowOf(caller).getNextStartedActivity());
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, and visible() attaches the window so views get
        // sizes and layouts, which the touch and scroll checks rely on; the idle then runs
        // whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        TestNotes.idle();
        return controller;
    }

    static NoteFragment openNote(File file) {
        return open(file, "", false).get().noteFragment;
    }

    /** An item of the options menu, as the toolbar hands it to the activity. */
    static void menu(NoteFragment f, int id) {
        // The item is performed directly on the fragment's menu, reaching the same handler as a
        // toolbar tap; queued main-looper work is then run.
        f.menu.performIdentifierAction(id, 0);
        TestNotes.idle();
    }

    /** An item of the bottom edit toolbar (CallbackAdapter). */
    static void editMenu(NoteFragment f, int id) {
        // Items of the bottom bar live in the activity's toolbarEdit2 ActionMenuView, not in the
        // fragment's options menu.
        ActionMenuView bar = f.requireActivity().findViewById(R.id.toolbarEdit2);
        bar.getMenu().performIdentifierAction(id, 0);
        TestNotes.idle();
    }

    /** Picks the entry with this file name in the shown file chooser. */
    static void choose(String name) {
        ListView list = TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), ListView.class);
        // Every row whose file name matches is clicked; picking a folder row opens it, so a path
        // is walked one call per level, as choose("Sub") followed by choose("b c.txt") does.
        for (int i = 0; i < list.getCount(); i++)
            if (((FileListFactory.FileEntry) list.getAdapter().getItem(i)).file.getName().equals(name))
                list.performItemClick(null, i, i);
        TestNotes.idle();
    }

    static String read(File file) throws Exception {
        // Decodes as UTF-8, the encoding the saving tests expect on disk.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openNoteShowsTitleAndTextAndSavesAnEditOnPause() throws Exception {
        // The file uses a CRLF break and a trailing newline; the field shows LF only and no final
        // newline, and the file saved after the edit keeps that form.
        File file = TestNotes.write("todo.txt", "call Bob\r\nbuy milk\n");
        ActivityController<SecondActivity> c = open(file, "", false);
        NoteFragment f = c.get().noteFragment;
        assertEquals("todo", f.titleEdit.getText().toString());
        assertEquals("call Bob\nbuy milk", f.noteEdit.getText().toString());
        // The activity title is the app's title, not the note's name, which sits in titleEdit
        // instead.
        assertEquals(f.getString(R.string.app_title), c.get().getTitle().toString());
        menu(f, R.id.action_save);
        assertTrue(f.editMode);
        f.noteEdit.getText().append("\nbread");
        // Pausing alone writes the edit; no save item is fired before the read.
        c.pause();
        assertEquals("call Bob\nbuy milk\nbread", read(file));
    }

    @Test
    public void readOnlyNoteHasNoMenuAndCannotBeTyped() throws Exception {
        NoteFragment f = open(TestNotes.write("old.txt", "kept"), "", true).get().noteFragment;
        assertTrue(f.readOnly);
        // A read-only note gets an empty options menu and no key listener on either field, so
        // nothing can be typed.
        assertEquals(0, f.menu.size());
        assertNull(f.noteEdit.getKeyListener());
        assertNull(f.titleEdit.getKeyListener());
    }

    @Test
    public void newNoteFromTheMainScreenIsSavedUnderItsFirstLine() throws Exception {
        // An existing note already has the name the new one would get, which forces the ' - 1'
        // suffix.
        TestNotes.write("Plan_ week.txt", "older");
        MainActivity main = TestNotes.launchMain();
        main.addNote();
        ActivityController<SecondActivity> c = launch(SecondActivity.class, shadowOf(main).getNextStartedActivity());
        NoteFragment f = c.get().noteFragment;
        assertTrue(f.editMode);
        // The title follows the first line: '# ' is dropped and ':' turns into '_', so '# Plan:
        // week' yields 'Plan_ week'.
        f.noteEdit.setText("# Plan: week\nmonday");
        assertEquals("Plan_ week", f.titleEdit.getText().toString());
        c.pause();
        assertEquals("# Plan: week\nmonday", read(new File(TestNotes.notesDir(), "Plan_ week - 1.txt")));
        assertEquals("older", read(new File(TestNotes.notesDir(), "Plan_ week.txt")));
        // Two save toggles after resuming leave and re-enter edit mode, and the note stays on its
        // suffixed file rather than the older note's name.
        c.resume();
        menu(f, R.id.action_save);
        menu(f, R.id.action_save);
        assertEquals("Plan_ week - 1.txt", f.currentFile.getName());
    }

    @Test
    public void changedTitleRenamesTheNoteWhenLeavingEditMode() throws Exception {
        File file = TestNotes.write("a.txt", "text");
        NoteFragment f = openNote(file);
        menu(f, R.id.action_save);
        f.titleEdit.setText("b");
        // Leaving edit mode with a new title moves the file: a.txt is gone, its text is in b.txt,
        // and b.txt becomes currentFile.
        menu(f, R.id.action_save);
        assertFalse(f.editMode);
        assertFalse(file.exists());
        assertEquals("text", read(new File(TestNotes.notesDir(), "b.txt")));
        assertEquals("b.txt", f.currentFile.getName());
    }

    @Test
    public void noteThatCannotBeWrittenStaysUnsavedAndTheUserIsTold() throws Exception {
        File file = TestNotes.write("w.txt", "old");
        NoteFragment f = openNote(file);
        menu(f, R.id.action_save);
        f.noteEdit.getText().append(" new");
        // Replacing the file with a folder of the same name makes the write fail, so the note
        // stays dirty and the failure toast is shown.
        assertTrue(file.delete() && file.mkdir());
        menu(f, R.id.action_save);
        assertTrue(f.dirty);
        assertEquals(f.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAtTheEndScrollsToTheBottomFromAnyOffset() throws Exception {
        StringBuilder text = new StringBuilder();
        // 300 lines are far taller than the view, so there is room for the scroll position to
        // differ from the bottom.
        for (int i = 0; i < 300; i++) text.append("line ").append(i).append('\n');
        NoteFragment f = openNote(TestNotes.write("long.txt", text.toString()));
        // The bottom scroll position is the content's bottom minus the visible height; opening
        // leaves the view there.
        int bottom = f.scrollView.getChildAt(0).getBottom() - f.scrollView.getHeight();
        assertEquals(bottom, f.scrollView.getScrollY());
        f.scrollView.scrollTo(0, bottom / 3);
        // After a scroll to a third of the way down, the task posted with the text length as its
        // offset brings the view back to that same bottom.
        f.scrollView.post(new app.notepad.listeners.ScrollToPositionTask(f, f.noteEdit.length()));
        TestNotes.idle();
        assertEquals(bottom, f.scrollView.getScrollY());
    }

    @Test
    public void undoRedoAndUndoAllFromTheEditToolbar() throws Exception {
        NoteFragment f = openNote(TestNotes.write("u.txt", "one"));
        menu(f, R.id.action_save);
        // Two appends make two undo steps: the first undo leaves 'one two', and the second returns
        // to the saved 'one' and clears dirty.
        f.noteEdit.getText().append(" two");
        f.noteEdit.getText().append(" three");
        editMenu(f, R.id.action_undo);
        assertEquals("one two", f.noteEdit.getText().toString());
        editMenu(f, R.id.action_undo);
        assertFalse(f.dirty);
        editMenu(f, R.id.action_redo);
        editMenu(f, R.id.action_redo);
        assertEquals("one two three", f.noteEdit.getText().toString());
        // Once the undo-all dialog is answered, both the renamed title and the text are back to
        // their opening values and the note is clean.
        f.titleEdit.setText("renamed");
        editMenu(f, R.id.action_undo_all);
        TestNotes.answer(null);
        assertEquals("one", f.noteEdit.getText().toString());
        assertEquals("u", f.titleEdit.getText().toString());
        assertFalse(f.dirty);
    }

    @Test
    public void searchHighlightsMatchesAndSteps() throws Exception {
        // Matching ignores case: both 'Milk' and 'milk' are highlighted, and the counter starts at
        // the first of the two.
        NoteFragment f = open(TestNotes.write("s.txt", "Milk, bread, milk"), "milk", false).get().noteFragment;
        assertEquals(2, f.searchHighlighter.highlights.size());
        assertEquals("1/2", f.searchPositionItem.getTitle().toString());
        menu(f, R.id.action_search_next);
        assertEquals("2/2", f.searchPositionItem.getTitle().toString());
        // At the last match the next item is disabled.
        assertFalse(f.searchNextItem.isEnabled());
        menu(f, R.id.action_search_prev);
        assertEquals("1/2", f.searchPositionItem.getTitle().toString());
        f.searchView.setQuery("bread", true);
        TestNotes.idle();
        assertEquals("1/1", f.searchPositionItem.getTitle().toString());
        menu(f, R.id.action_save);
        // The one-second idle lets the search rerun after the edit, so the new 'bread' raises the
        // count to two.
        f.noteEdit.append(" bread");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1/2", f.searchPositionItem.getTitle().toString());
        f.searchItem.collapseActionView();
        TestNotes.idle();
        // Collapsing the search removes every highlight span from the 17 characters of the opening
        // text.
        assertEquals(0, f.noteEdit.getText().getSpans(0, 17, SearchHighlighter.HighlightSpan.class).length);
    }

    @Test
    public void insertDateSymbolAndTable() throws Exception {
        NoteFragment f = openNote(TestNotes.write("i.txt", ""));
        menu(f, R.id.action_save);
        // The stored dateFormat '2' is the style handed to DateFormat.getDateInstance, as the
        // expected string shows.
        TestNotes.app().prefs.edit().putString("dateFormat", "2").apply();
        editMenu(f, R.id.action_insertDateTime);
        assertEquals(DateFormat.getDateInstance(2).format(new Date()), f.noteEdit.getText().toString());
        f.noteEdit.setText("");
        editMenu(f, R.id.action_insertSpecialChar);
        android.widget.GridView grid = TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), android.widget.GridView.class);
        // Position 1 of the symbol grid is inserted and also stored as the recent symbol under
        // InsertSymbolDialog-recent.
        grid.performItemClick(null, 1, 1);
        assertEquals("\u2611", f.noteEdit.getText().toString());
        assertEquals("\u2611", TestNotes.app().prefs.getString("InsertSymbolDialog-recent", ""));
        f.noteEdit.setText("");
        editMenu(f, R.id.action_insert_table);
        TestNotes.answer(null);
        // The default table has two columns, a header row, a separator and two body rows, with a
        // newline before and after; inserting it switches the note's extension to .md.
        assertEquals("\n|   |   |\n|---|---|\n|   |   |\n|   |   |\n", f.noteEdit.getText().toString());
        assertEquals(".md", f.extension);
    }

    @Test
    public void markdownToolbarFormatsAndTheNoteBecomesMarkdown() throws Exception {
        File file = TestNotes.write("f.txt", "word\nline");
        NoteFragment f = openNote(file);
        menu(f, R.id.action_save);
        menu(f, R.id.action_markdown);
        assertEquals(".md", f.extension);
        f.noteEdit.setSelection(0, 4);
        editMenu(f, R.id.action_bold);
        assertEquals("**word**\nline", f.noteEdit.getText().toString());
        // Offset 10 is inside 'line' (9 characters precede it), so both prefixes go on that line;
        // the quote marker lands before the '##' added first.
        f.noteEdit.setSelection(10);
        editMenu(f, R.id.action_h2);
        editMenu(f, R.id.action_quote);
        assertEquals("**word**\n>## line", f.noteEdit.getText().toString());
        // The 0..14 selection spans both lines, so the check box is prefixed to each of them.
        f.noteEdit.setSelection(0, 14);
        editMenu(f, R.id.action_check);
        assertEquals("\u2610 **word**\n\u2610 >## line", f.noteEdit.getText().toString());
        // Leaving edit mode saves under the new extension: f.txt is gone, f.md holds the text, and
        // the view shows it rendered with one bold span.
        menu(f, R.id.action_save);
        assertFalse(file.exists());
        assertEquals("\u2610 **word**\n\u2610 >## line", read(new File(TestNotes.notesDir(), "f.md")));
        assertEquals(1, f.noteEdit.getText().getSpans(0, f.noteEdit.length(), io.noties.markwon.core.spans.StrongEmphasisSpan.class).length);
    }

    @Test
    public void moveLinesPasteAndContinueAList() throws Exception {
        NoteFragment f = openNote(TestNotes.write("m.txt", "aa\nbb\ncc"));
        menu(f, R.id.action_save);
        // Offset 4 is in 'bb' at column 1; after the line moves up, the caret keeps column 1 of
        // the moved line.
        f.noteEdit.setSelection(4);
        editMenu(f, R.id.action_moveLineUp);
        assertEquals("bb\naa\ncc", f.noteEdit.getText().toString());
        assertEquals(1, f.noteEdit.getSelectionStart());
        editMenu(f, R.id.action_moveLineDown);
        editMenu(f, R.id.action_moveLineDown);
        assertEquals("aa\ncc\nbb", f.noteEdit.getText().toString());
        // The moved line is already last, so moving it down again changes nothing.
        editMenu(f, R.id.action_moveLineDown);
        assertEquals("aa\ncc\nbb", f.noteEdit.getText().toString());
        ClipboardManager clip = (ClipboardManager) f.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("", "- x"));
        f.noteEdit.setSelection(0);
        editMenu(f, R.id.action_paste);
        // Pasting '- x' at offset 0 gives '- xaa'; a newline typed at offset 3 ends that list
        // item, and the editor continues the list by prefixing '- ' to the split-off 'aa'.
        f.noteEdit.getText().insert(3, "\n");
        TestNotes.idle();
        assertEquals("- x\n- aa\ncc\nbb", f.noteEdit.getText().toString());
    }

    /** The text fields of the shown dialog, in order. */
    static List<EditText> fields(View v, List<EditText> out) {
        // Walks the tree depth-first, each view before its children, so the fields come back in
        // layout order.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void insertAndEditALink() throws Exception {
        NoteFragment f = openNote(TestNotes.write("l.txt", "see "));
        menu(f, R.id.action_save);
        f.noteEdit.setSelection(4);
        editMenu(f, R.id.action_insert_link);
        List<EditText> in = fields(TestNotes.shownDialog().getWindow().getDecorView(), new ArrayList<>());
        // The first field is the link text and the second its address.
        in.get(0).setText("site");
        in.get(1).setText("http://a.b");
        TestNotes.answer(null);
        assertEquals("see [site](http://a.b)", f.noteEdit.getText().toString());
        assertEquals(".md", f.extension);
        // Offset 6 is inside '[site]', so the dialog opens on the existing link with its address
        // filled in, and the answer replaces only that address.
        f.noteEdit.setSelection(6);
        editMenu(f, R.id.action_insert_link);
        in = fields(TestNotes.shownDialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals("http://a.b", in.get(1).getText().toString());
        in.get(1).setText("http://c.d");
        TestNotes.answer(null);
        assertEquals("see [site](http://c.d)", f.noteEdit.getText().toString());
    }

    @Test
    public void insertLinkToANoteAndAnImageFromTheChooser() throws Exception {
        TestNotes.write("Sub/b c.txt", "b");
        TestNotes.write("pic.png", "png");
        NoteFragment f = openNote(TestNotes.write("k.txt", ""));
        menu(f, R.id.action_save);
        editMenu(f, R.id.action_insert_link_to_file);
        choose("Sub");
        choose("b c.txt");
        // The link text is the file name; the target is the path from the notes folder, with the
        // space encoded as %20.
        assertEquals("[b c.txt](file:///Sub/b%20c.txt)", f.noteEdit.getText().toString());
        f.noteEdit.setText("");
        editMenu(f, R.id.action_insertImage);
        // A file that is not an image brings up a warning dialog instead of inserting a link; once
        // it is dismissed the chooser is still usable.
        choose("k.txt");
        assertEquals(f.getString(R.string.check_image_warning), TestNotes.shownMessage());
        TestNotes.shownDialog().dismiss();
        choose("pic.png");
        assertEquals("![](file:///pic.png)", f.noteEdit.getText().toString());
    }

    /** Picks the row of the shown list dialog that reads text. */
    static void pick(String text) {
        ListView list = TestNotes.shownDialog().getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(text)) list.performItemClick(null, i, i);
        TestNotes.idle();
    }

    @Test
    public void chosenCharsetReopensTheNoteAndSavingWritesUtf8() throws Exception {
        File file = new File(TestNotes.notesDir(), "cp.txt");
        // The text is stored in windows-1251, so it only reads back as these three characters once
        // that charset is chosen.
        Files.write(file.toPath(), "\u043c\u0438\u0440".getBytes("windows-1251"));
        NoteFragment f = openNote(file);
        menu(f, R.id.action_change_charset);
        pick("windows-1251");
        assertEquals("\u043c\u0438\u0440", f.noteEdit.getText().toString());
        // After the follow-up dialog is answered, the file decodes as UTF-8 to the same text, so
        // the note was rewritten in UTF-8.
        TestNotes.answer(null);
        assertEquals("\u043c\u0438\u0440", read(file));
    }

    @Test
    public void shareCopyAndPrintTheNote() throws Exception {
        NoteFragment f = openNote(TestNotes.write("Trip.txt", "tickets"));
        menu(f, R.id.action_share);
        // Sharing starts a chooser whose EXTRA_INTENT is the SEND Intent, carrying the title as
        // subject and the body as text.
        Intent chooser = shadowOf(f.requireActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("tickets", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(f, R.id.action_copy_to_clipboard);
        ClipboardManager clip = (ClipboardManager) f.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tickets", clip.getPrimaryClip().getItemAt(0).getText().toString());
        menu(f, R.id.action_print);
        // The print page is the title, a blank line, then the body.
        assertEquals("Trip\n\ntickets", shadowOf(f.printWebView).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf(f.printWebView).getWebViewClient() instanceof app.notepad.listeners.PrintWebViewClient);
        // The page-loaded call the platform makes; the print service itself is absent on this host.
        shadowOf(f.printWebView).getWebViewClient().onPageFinished(f.printWebView, null);
        TestNotes.idle();
        // Once the page has loaded, no dialog is left shown.
        assertNull(TestNotes.shownDialog());
    }

    @Test
    public void pinnedNotificationOpensTheNoteAndItsCloseActionRemovesIt() throws Exception {
        NoteFragment f = openNote(TestNotes.write("Pin.txt", "remember"));
        menu(f, R.id.action_notify);
        android.app.NotificationManager nm = (android.app.NotificationManager) f.requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Pin", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        // The notification's content Intent opens the note in SingleTaskActivity; its first action
        // finishes that activity and clears the notification.
        NoteFragment opened = launch(SingleTaskActivity.class, shadowOf(n.contentIntent).getSavedIntent()).get().noteFragment;
        assertEquals("remember", opened.noteEdit.getText().toString());
        ActivityController<SingleTaskActivity> close = launch(SingleTaskActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertTrue(close.get().isFinishing());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bookmarkShortcutAndToolbarItems() throws Exception {
        NoteFragment f = openNote(TestNotes.write("Dir/bm.txt", "b"));
        menu(f, R.id.addBookmark);
        // The bookmark stores the note's path from the notes folder, here /Dir/bm.txt, with an
        // empty first field.
        assertTrue(BookmarkEntry.loadList(TestNotes.app(), "bt", "b").contains(new BookmarkEntry("", "/Dir/bm.txt")));
        menu(f, R.id.action_addShortcut);
        android.content.pm.ShortcutManager sm = f.requireContext().getSystemService(android.content.pm.ShortcutManager.class);
        android.content.pm.ShortcutInfo info = sm.getPinnedShortcuts().get(0);
        assertEquals("bm", info.getShortLabel().toString());
        // The pinned shortcut uses the note's name as its label and opens the note through
        // OpenNoteUri.
        assertEquals("OpenNoteUri", info.getIntent().getAction());
        menu(f, R.id.action_save);
        View panel = f.requireActivity().findViewById(R.id.topPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Hiding the edit toolbar collapses topPanel and stores show_edit_toolbar as false, so the
        // choice persists.
        menu(f, R.id.action_show_toolbar);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(TestNotes.app().prefs.getBoolean("show_edit_toolbar", true));
    }

    @Test
    public void reloadsAChangedFileOnResumeAndClosesWhenItIsGone() throws Exception {
        File file = TestNotes.write("r.txt", "old");
        ActivityController<SecondActivity> c = open(file, "", false);
        c.pause();
        TestNotes.write("r.txt", "new");
        // Moving the modification time 5 s ahead makes the file look changed since it was read, so
        // resume reloads it.
        file.setLastModified(file.lastModified() + 5000);
        c.resume();
        assertEquals("new", c.get().noteFragment.noteEdit.getText().toString());
        c.pause();
        // Once the file is gone, resume finishes the activity.
        file.delete();
        c.resume();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void recreationKeepsTheNoteAndItsEditMode() throws Exception {
        ActivityController<SecondActivity> c = open(TestNotes.write("Dir/keep.txt", "kept"), "", false);
        menu(c.get().noteFragment, R.id.action_save);
        c.recreate();
        TestNotes.idle();
        // After recreation the activity's noteFragment field may be null, so the fragment is
        // looked up by its id.
        NoteFragment f = c.get().noteFragment == null
                ? (NoteFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.note_fragment_note) : c.get().noteFragment;
        assertEquals("kept", f.noteEdit.getText().toString());
        assertEquals("keep", f.titleEdit.getText().toString());
        assertTrue(f.editMode);
    }

    @Test
    public void infoSavesFirstAndCountsLinesWordsAndCharacters() throws Exception {
        ActivityController<SecondActivity> c = open(TestNotes.write("w.txt", "  Hello, world!"), "", false);
        menu(c.get().noteFragment, R.id.action_save);
        // The info dialog saves first; the text '  Hello, world!' plus 'second line' gives 2
        // lines, 4 words and 26 characters, the sum of the lines' 15 and 11.
        c.get().noteFragment.noteEdit.append("\nsecond line");
        shadowOf(c.get()).clickMenuItem(R.id.action_info);
        TestNotes.idle();
        String info = TestNotes.shownMessage();
        assertTrue(info, info.contains(c.get().getString(R.string.number_of_lines) + "2\n"
                + c.get().getString(R.string.number_of_words) + "4\n" + c.get().getString(R.string.number_of_chars) + "26\n"));
    }

    @Test
    public void deleteFromTheEditorMovesTheNoteToTrash() throws Exception {
        File file = TestNotes.write("gone.txt", "x");
        ActivityController<SecondActivity> c = open(file, "", false);
        shadowOf(c.get()).clickMenuItem(R.id.action_delete);
        TestNotes.idle();
        assertFalse(file.exists());
        assertTrue(c.get().isFinishing());
        assertFalse(c.get().noteFragment.dirty);
    }

    @Test
    public void labelsAddedInTheEditorAreSavedWithTheNote() throws Exception {
        File file = TestNotes.write("lab.txt", "x");
        ActivityController<SecondActivity> c = open(file, "", false);
        NoteFragment f = c.get().noteFragment;
        menu(f, R.id.addLabel);
        // The label answered in the dialog becomes one chip; pausing writes it with the note, and
        // a fresh open shows it again.
        TestNotes.answer("Work");
        assertEquals(1, f.labelsGroup.getChildCount());
        c.pause();
        java.util.TreeSet<String> saved = new java.util.TreeSet<>();
        // The labels are read back from the note's file into a sorted set.
        LabelsFragment.readLabelsFromFile(f.requireContext(), f.currentFile, saved);
        assertEquals("[Work]", saved.toString());
        assertEquals("Work", ((com.google.android.material.chip.Chip) openNote(file).labelsGroup.getChildAt(0)).getText().toString());
    }

    @Test
    public void dateFormatChoiceAndRegexSearchOption() throws Exception {
        TestNotes.app().prefs.edit().putString("dateFormat", "show_choice").apply();
        NoteFragment f = openNote(TestNotes.write("dc.txt", "a1 b22"));
        menu(f, R.id.action_save);
        f.noteEdit.setSelection(0);
        editMenu(f, R.id.action_insertDateTime);
        // With show_choice the date item offers a list of formats; the full-style entry is picked
        // and inserted before the text at offset 0.
        pick(DateFormat.getDateInstance(0).format(new Date()));
        assertTrue(f.noteEdit.getText().toString().endsWith("a1 b22"));
        assertTrue(f.noteEdit.length() > 10);
        f.searchItem.expandActionView();
        menu(f, R.id.action_search_useRegExp);
        // In regex mode '[ab][0-9]+' matches 'a1' and 'b22', and the option is kept in
        // search_useRegexp.
        f.searchView.setQuery("[ab][0-9]+", true);
        TestNotes.idle();
        assertEquals(2, f.searchHighlighter.highlights.size());
        assertTrue(TestNotes.app().prefs.getBoolean("search_useRegexp", false));
    }

    @Test
    public void lockedNoteOpensDecryptedAndClosesWhileLocked() throws Exception {
        // The key derived from the passphrase is set before encrypt and openOutputStream use it
        // below; clearKeys at the end removes it again.
        FileCrypto.derivateKey("secret");
        // A locked note's file name is the encrypted name plus .locked, and the editor shows the
        // decrypted title.
        File file = new File(TestNotes.notesDir(), FileCrypto.encrypt("Diary.txt") + ".locked");
        try (java.io.OutputStream os = FileCrypto.openOutputStream(TestNotes.app(), Note.fromFile(file))) {
            os.write("dear".getBytes(StandardCharsets.UTF_8));
        }
        NoteFragment f = openNote(file);
        assertEquals("Diary", f.titleEdit.getText().toString());
        assertEquals("dear", f.noteEdit.getText().toString());
        menu(f, R.id.action_save);
        f.titleEdit.setText("Journal");
        f.noteEdit.append("!");
        menu(f, R.id.action_save);
        // Renaming re-encrypts the file name; the raw bytes do not contain the plain text, while
        // readFileUtf8 decrypts it.
        File renamed = new File(TestNotes.notesDir(), FileCrypto.encrypt("Journal.txt") + ".locked");
        assertFalse(file.exists());
        assertEquals("dear!", NoteFragment.readFileUtf8(TestNotes.app(), Note.fromFile(renamed)));
        assertFalse(read(renamed).contains("dear"));
        // With the keys cleared, opening the note by its URI finishes the activity.
        FileCrypto.clearKeys();
        Intent uri = new Intent(TestNotes.app(), SingleTaskActivity.class).setAction("OpenNoteUri")
                .setData(NotepadContentProvider.buildUri(TestNotes.app(), Note.fromFile(renamed)));
        assertTrue(launch(SingleTaskActivity.class, uri).get().isFinishing());
    }

    @Test
    public void widgetAndUriIntentsOpenTheNoteOrRefuse() throws Exception {
        TestNotes.write("Dir/w.txt", "widget note");
        // WIDGET_NOTE_ plus the widget id maps id 7 to a note path; id 8 has no entry, so the
        // configuration fragment appears instead.
        TestNotes.app().prefs.edit().putString("WIDGET_NOTE_7", "/Dir/w.txt").apply();
        Intent widget = new Intent(TestNotes.app(), SingleTaskActivity.class).setAction("WidgetOpenNote").putExtra("appWidgetID", 7);
        assertEquals("widget note", launch(SingleTaskActivity.class, widget).get().noteFragment.noteEdit.getText().toString());
        SingleTaskActivity config = launch(SingleTaskActivity.class, new Intent(widget).putExtra("appWidgetID", 8)).get();
        assertNotNull(config.getSupportFragmentManager().findFragmentByTag("widget_config"));
        // A provider URI for a missing file finishes the activity and shows the
        // file_does_not_exists toast.
        Intent missing = new Intent(TestNotes.app(), SingleTaskActivity.class).setAction("OpenNoteUri")
                .setData(android.net.Uri.parse("content://ru.mivevan.notepad.provider/none.txt"));
        assertTrue(launch(SingleTaskActivity.class, missing).get().isFinishing());
        assertEquals(TestNotes.app().getString(R.string.file_does_not_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteFontSizeChosenInSettingsAppliesToNotesOpenedAfterIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SecondActivity settings = launch(SecondActivity.class,
                new Intent(TestNotes.app(), SecondActivity.class).setAction("ShowSettings")).get();
        main.pause();
        settings.settingsFragment.findPreference("noteFontSize").performClick();
        TestNotes.idle();
        // The dialog's SeekBar is set to progress 20 and answered; the later check expects 1.5
        // times 18 sp for the note text.
        TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), android.widget.SeekBar.class).setProgress(20);
        TestNotes.answer(null);
        // No Drive account on this host: the sync check on the main screen's resume stays off.
        TestNotes.app().prefs.edit().putBoolean("syncNotes", false).putBoolean("syncBackups", false).apply();
        main.resume();
        // Notes opened after the change use the new size, converted from sp to pixels with the
        // display metrics.
        NoteFragment f = openNote(TestNotes.write("big.txt", "x"));
        float px = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 1.5f * 18,
                f.getResources().getDisplayMetrics());
        assertEquals(px, f.noteEdit.getTextSize(), 0.01f);
    }

    @Test
    public void aNewIntentToTheOpenSingleTaskEditorShowsTheOtherNote() throws Exception {
        Intent first = new Intent(TestNotes.app(), SingleTaskActivity.class).setAction("OpenNoteUri")
                .setData(NotepadContentProvider.buildUri(TestNotes.app(), Note.fromFile(TestNotes.write("one.txt", "1"))));
        ActivityController<SingleTaskActivity> c = launch(SingleTaskActivity.class, first);
        menu(c.get().noteFragment, R.id.action_save);
        c.get().noteFragment.noteEdit.append("+");
        // A new Intent to the running single-task editor first saves the edited note, so one.txt
        // holds '1+', and then shows two.txt.
        c.newIntent(new Intent(first).setData(NotepadContentProvider.buildUri(TestNotes.app(), Note.fromFile(TestNotes.write("two.txt", "2")))));
        TestNotes.idle();
        assertEquals("2", c.get().noteFragment.noteEdit.getText().toString());
        assertEquals("two", c.get().noteFragment.titleEdit.getText().toString());
        assertEquals("1+", read(new File(TestNotes.notesDir(), "one.txt")));
        Toolbar bar = c.get().findViewById(R.id.toolbar);
        // This activity's toolbar shows the activity title and a navigation icon, and its own menu
        // toggles edit mode just as the fragment menu does.
        assertEquals(c.get().getTitle(), bar.getTitle());
        assertNotNull(bar.getNavigationIcon());
        boolean edit = c.get().noteFragment.editMode;
        bar.getMenu().performIdentifierAction(R.id.action_save, 0);
        assertEquals(!edit, c.get().noteFragment.editMode);
    }

    @Test
    public void aTitleDerivedFromTheBodyIsHiddenAndLeftOutOfPrint() throws Exception {
        // hideTitle applies after reloadSettings; a title equal to the body's first line is then
        // hidden and left out of the printed page.
        TestNotes.app().prefs.edit().putBoolean("hideTitle", true).apply();
        TestNotes.app().reloadSettings();
        NoteFragment f = openNote(TestNotes.write("Buy milk.txt", "Buy milk\nand bread"));
        assertEquals(View.GONE, f.titleEdit.getVisibility());
        menu(f, R.id.action_print);
        assertEquals("Buy milk\nand bread", shadowOf(f.printWebView).getLastLoadDataWithBaseURL().data);
        // A title that differs from the first line stays visible.
        assertEquals(View.VISIBLE, openNote(TestNotes.write("Other.txt", "Buy milk")).titleEdit.getVisibility());
    }
}
