package ru.mivevan.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.content.DialogInterface;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Shared test support: the app's notes folder, notes written into it, and the main screen's list. */
final class TestNotes {
    private TestNotes() {}

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The folder the app keeps its notes in by default (created by App.onCreate). */
    static File notesDir() {
        File dir = new File(App.getDbPath(app(), app().prefs), "Notepad");
        dir.mkdirs();
        return dir;
    }

    static File write(String path, String text) throws IOException {
        File file = new File(notesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen launched last (its lifecycle can be driven, e.g. pause().resume()). */
    static ActivityController<MainActivity> main;

    static MainActivity launchMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** The titles of the rows of the list the main screen shows now. */
    static List<String> shownTitles(MainActivity activity) {
        ListView list = activity.currentFragment != null ? fragment(activity).getCurrentListView()
                : shownList(activity.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    static ListView shownList(View view) {
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static FolderPagerFragment fragment(MainActivity activity) {
        return (FolderPagerFragment) activity.currentFragment;
    }

    /** Picks an item of the options menu (the activity's and its fragment's) as a tap does. */
    static void menu(MainActivity activity, int id) {
        activity.optionsMenu.performIdentifierAction(id, 0);
        idle();
    }

    /** Picks an item of the navigation drawer. */
    static void drawer(MainActivity activity, int id) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(id));
        idle();
    }

    /** Checks the rows at the positions of the shown list and picks an item of the selection menu. */
    static void select(android.app.Activity activity, int itemId, int... positions) {
        ListView list = activity instanceof MainActivity ? fragment((MainActivity) activity).getCurrentListView()
                : shownList(activity.getWindow().getDecorView());
        for (int p : positions) list.setItemChecked(p, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps the row at the position of the shown list. */
    static void tap(MainActivity activity, int position) {
        ListView list = fragment(activity).getCurrentListView();
        list.performItemClick(null, position, 0);
        idle();
    }

    /** The AlertDialog shown last and still showing (progress dialogs skipped), or null. */
    static AlertDialog shownDialog() {
        List<android.app.Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i) instanceof AlertDialog && all.get(i).isShowing()) return (AlertDialog) all.get(i);
        return null;
    }

    static String shownMessage() {
        TextView message = shownDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Types text (if not null) into the shown dialog's text field and presses the button. */
    static void answer(String text, int button) {
        AlertDialog dialog = shownDialog();
        if (text != null) findView(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    static void answer(String text) {
        answer(text, DialogInterface.BUTTON_POSITIVE);
    }

    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
