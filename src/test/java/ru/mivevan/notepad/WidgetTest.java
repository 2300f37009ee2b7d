/*
 * Exercises the note widgets as the system drives them, plus the screens that configure them or
 * make launcher shortcuts. A widget is placed by binding its id to a provider in the shadow
 * AppWidgetManager and, optionally, storing its note under "WIDGET_NOTE_" plus the id. An update
 * broadcast then goes straight to a provider instance, and tests read and click the views the
 * shadow builds from the resulting RemoteViews. A click yields the Intent the application started,
 * which tests hand to Robolectric to launch the target activity.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Home-screen widgets as the system drives them, their settings screen, and launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(TestNotes.app());
    }

    /** Places a widget of the provider, as the launcher does, with the note (null: none) chosen for it. */
    static void place(Class<? extends AppWidgetProvider> provider, int id, String note) {
        // Only the provider is set; binding the id to it gives later updates a widget to fill.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(TestNotes.app(), provider);
        shadowOf(manager()).addBoundWidget(id, info);
        // The stored path is relative to the notes folder with a leading slash, as the widget
        // title shows it.
        if (note != null) TestNotes.app().prefs.edit().putString("WIDGET_NOTE_" + id, note).apply();
    }

    /** The system's update broadcast to the provider. */
    static void update(AppWidgetProvider provider, int... ids) {
        // onReceive is called directly; AppWidgetProvider turns this action and its ids extra into
        // an onUpdate call.
        provider.onReceive(TestNotes.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    static String text(int widget, int view) {
        // Reads from the view the shadow built from the widget's latest RemoteViews; throws if
        // that id has none.
        return ((TextView) shadowOf(manager()).getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** Taps a view of the widget and returns the Intent its PendingIntent started. */
    static Intent tap(int widget, int view) {
        shadowOf(manager()).getViewFor(widget).findViewById(view).performClick();
        // The started activity is recorded on the application's shadow.
        return shadowOf(TestNotes.app()).getNextStartedActivity();
    }

    @Test
    public void noteWidgetShowsItsNoteAndOpensTheNoteOrItsSettings() throws Exception {
        TestNotes.write("Shop/list.md", "# Milk");
        place(NoteWidget.class, 5, "/Shop/list.md");
        update(new NoteWidget(), 5);
        assertEquals("/Shop/list.md", text(5, R.id.widget_title));
        // The Markdown heading "# Milk" shows as "Milk"; trim drops whitespace around the widget
        // text.
        assertEquals("Milk", text(5, R.id.widget_note).trim());

        // The note tap and the title tap both carry the widget id under "appWidgetID", with
        // different actions.
        Intent open = tap(5, R.id.widget_note_layout);
        assertEquals(SingleTaskActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("WidgetOpenNote", open.getAction());
        assertEquals(5, open.getIntExtra("appWidgetID", 0));
        Intent settings = tap(5, R.id.widget_title);
        assertEquals("WidgetConfigure", settings.getAction());
        assertEquals(5, settings.getIntExtra("appWidgetID", 0));
        // With the note deleted, launching the same open Intent shows the widget hint in place of
        // the note.
        assertTrue(new File(TestNotes.notesDir(), "Shop/list.md").delete());
        SingleTaskActivity gone = Robolectric.buildActivity(SingleTaskActivity.class, open).setup().get();
        assertEquals(TestNotes.app().getString(R.string.note_widget_hint),
                ((TextView) gone.findViewById(R.id.edNote)).getText().toString());
    }

    @Test
    public void smallWidgetShowsItsNoteAndBothWidgetsForgetTheirSettingsWhenRemoved() throws Exception {
        TestNotes.write("todo.txt", "call Bob");
        place(NoteWidgetSmall.class, 7, "/todo.txt");
        place(NoteWidget.class, 8, "/todo.txt");
        TestNotes.app().prefs.edit().putInt("WIDGET_THEME_COLOR_7", 3).putInt("WIDGET_THEME_COLOR_8", 3).apply();
        // Id 8 is bound to NoteWidget, so updating it through NoteWidgetSmall gives it no views.
        update(new NoteWidgetSmall(), 7, 8);
        assertEquals("call Bob", text(7, R.id.widget_note));
        assertEquals(null, shadowOf(manager()).getViewFor(8));

        new NoteWidgetSmall().onDeleted(TestNotes.app(), new int[] {7});
        new NoteWidget().onDeleted(TestNotes.app(), new int[] {8});
        // Deleting each widget through its own provider removes every "WIDGET_" key, the colour
        // keys included.
        for (String key : TestNotes.app().prefs.getAll().keySet()) assertFalse(key, key.startsWith("WIDGET_"));
    }

    @Test
    public void settingsScreenChoosesTheNoteAndTheTitleColour() throws Exception {
        TestNotes.write("Shop/list.md", "# Milk");
        TestNotes.write("photo.png", "png");
        place(NoteWidget.class, 5, null);
        update(new NoteWidget(), 5);
        // Without a chosen note the title shows the app name, and tapping the note area opens the
        // settings screen.
        assertEquals(TestNotes.app().getString(R.string.app_name), text(5, R.id.widget_title));
        SecondActivity screen = Robolectric.buildActivity(SecondActivity.class, tap(5, R.id.widget_note_layout)).setup().get();
        TextView note = screen.findViewById(R.id.edNote), colour = screen.findViewById(R.id.edColor);
        assertEquals(screen.getString(R.string.note_widget_hint), note.getText().toString());

        note.performClick();
        NoteEditorTest.choose("photo.png");
        // Choosing the PNG is refused with a warning, which the positive answer closes; then a
        // folder and a note inside it are picked.
        assertEquals(screen.getString(R.string.check_note_warning), message());
        TestNotes.answer(null);
        NoteEditorTest.choose("Shop");
        NoteEditorTest.choose("list.md");
        assertEquals("/Shop/list.md", note.getText().toString());
        assertEquals("/Shop/list.md", TestNotes.app().prefs.getString("WIDGET_NOTE_5", ""));
        // The choice is stored and the placed widget is updated at once.
        assertEquals("/Shop/list.md", text(5, R.id.widget_title));

        colour.performClick();
        GridLayout swatches = TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), GridLayout.class);
        // Swatch 3 stores index 3, named "Deep Purple"; the neutral button of the colour dialog
        // removes the key instead.
        swatches.getChildAt(3).performClick();
        TestNotes.idle();
        assertEquals(3, TestNotes.app().prefs.getInt("WIDGET_THEME_COLOR_5", -1));
        assertEquals("Deep Purple", colour.getText().toString());
        colour.performClick();
        TestNotes.answer(null, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(TestNotes.app().prefs.contains("WIDGET_THEME_COLOR_5"));
    }

    @Test
    public void pinnedShortcutOpensItsNoteAndAPropertiesRenameRepointsShortcutWidgetAndBookmark() throws Exception {
        File todo = TestNotes.write("todo.txt", "call Bob");
        NoteEditorTest.menu(NoteEditorTest.openNote(todo), R.id.action_addShortcut);
        ShortcutInfo pinned = shortcuts().getPinnedShortcuts().get(0);
        // The first pinned shortcut gets id "1" and the note name without extension as label, and
        // opens the note by its provider Uri.
        assertEquals("1", pinned.getId());
        assertEquals("todo", pinned.getShortLabel().toString());
        assertEquals("content://ru.mivevan.notepad.provider/todo.txt", pinned.getIntent().getDataString());
        SingleTaskActivity opened = Robolectric.buildActivity(SingleTaskActivity.class, pinned.getIntent()).setup().get();
        assertEquals("todo.txt", opened.noteFragment.currentFile.getName());

        place(NoteWidget.class, 5, "/todo.txt");
        place(NoteWidgetSmall.class, 6, "/todo.txt");
        // A bookmark "b0" in the ini properties points at the same note as both widgets.
        TestNotes.app().iniProperties.setProperty("b0", "/todo.txt");
        MainActivity main = TestNotes.launchMain();
        TestNotes.select(main, R.id.action_info, 0);
        // Typing a new name into the properties dialog renames the file, keeping its ".txt"
        // extension.
        TestNotes.answer("chores");
        assertTrue(new File(TestNotes.notesDir(), "chores.txt").exists());
        assertEquals("content://ru.mivevan.notepad.provider/chores.txt",
                shortcuts().getPinnedShortcuts().get(0).getIntent().getDataString());
        assertEquals("/chores.txt", TestNotes.app().prefs.getString("WIDGET_NOTE_5", ""));
        assertEquals("/chores.txt", text(5, R.id.widget_title));
        assertEquals("/chores.txt", text(6, R.id.widget_title));
        // The rename reaches the shortcut's Uri, the stored widget note, both widget titles and
        // the bookmark.
        assertEquals("/chores.txt", TestNotes.app().iniProperties.getProperty("b0"));
    }

    @Test
    public void aShortcutIsRefusedWithAReasonForAnUnsavedNoteOrALauncherThatCannotPin() throws Exception {
        SecondActivity newNote = Robolectric.buildActivity(SecondActivity.class, new Intent("NewNote")).setup().get();
        // A note that was never saved has no file, so the shortcut is refused with a toast.
        NoteEditorTest.menu(newNote.noteFragment, R.id.action_addShortcut);
        assertEquals(newNote.getString(R.string.file_is_not_created), ShadowToast.getTextOfLatestToast());

        // With pinning reported unsupported, a saved note still gets no shortcut, only the failure
        // toast.
        shadowOf(shortcuts()).setIsRequestPinShortcutSupported(false);
        NoteEditorTest.menu(NoteEditorTest.openNote(TestNotes.write("todo.txt", "call Bob")), R.id.action_addShortcut);
        assertEquals(newNote.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shortcuts().getPinnedShortcuts().isEmpty());
    }

    @Test
    public void launcherCreateShortcutReturnsTheChosenNotesShortcut() throws Exception {
        TestNotes.write("todo.txt", "call Bob");
        SecondActivity screen = Robolectric.buildActivity(SecondActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // For ACTION_CREATE_SHORTCUT the colour field is hidden, and picking a note finishes the
        // screen with its shortcut as the result.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.edColorInputLayout).getVisibility());
        screen.findViewById(R.id.edNote).performClick();
        NoteEditorTest.choose("todo.txt");
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("todo", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the note by its content Uri with the "OpenNoteUri" action.
        assertEquals("OpenNoteUri", open.getAction());
        assertEquals("content://ru.mivevan.notepad.provider/todo.txt", open.getDataString());
    }

    static ShortcutManager shortcuts() {
        return TestNotes.app().getSystemService(ShortcutManager.class);
    }

    static String message() {
        // Message text of the dialog showing now; throws if no alert dialog is showing.
        return ((TextView) TestNotes.shownDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
