package ru.mivevan.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    static MainActivity launchMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The titles of the rows of the list the main screen shows now. */
    static List<String> shownTitles(MainActivity activity) {
        ListView list = shownList(activity.getWindow().getDecorView());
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
}
