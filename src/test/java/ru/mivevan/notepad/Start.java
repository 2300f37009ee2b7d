/*
 * Seeds the app's notes folder from a folder on disk, then takes MainActivity through its start-up
 * under Robolectric and reports what the main screen shows. The copy must finish before the
 * activity is built, because the activity reads the notes folder while it starts. After setup and
 * an idle main looper, the decor view is given a fixed 1080 by 1920 size so its texts can be read
 * and its pixels drawn. The static helpers walk the view tree depth-first: one finds the list, one
 * prints it row by row, and one gathers a row's texts.
 */
package ru.mivevan.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start on its host, Robolectric: copies the folder given by -Dnotes into the notes
 * folder the app uses, launches MainActivity the way Android does, prints what the main screen
 * shows and saves a screenshot (-Dscreenshot, default target/screenshots/main.png).
 * Run: mvn -B -q test -Dtest=Start -Dnotes=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // A missing or empty -Dnotes stops the run before anything is copied or launched.
        String given = System.getProperty("notes");
        if (given == null || given.isEmpty())
            throw new IllegalArgumentException("give the notes folder with -Dnotes=/path/to/folder");
        App app = (App) RuntimeEnvironment.getApplication();
        Path notes = new File(App.getDbPath(app, app.prefs), "Notepad").toPath();
        Path from = new File(given).getAbsoluteFile().toPath();
        // Files.walk yields the given folder first and each folder before its contents, so
        // createDirectories has made a file's parent before that file is copied.
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // For example, from /x/src and p /x/src/Ideas/a.txt give Ideas/a.txt, so the note
                // lands in notes/Ideas/a.txt. The given folder itself relativizes to an empty path
                // and maps to notes.
                Path to = notes.resolve(from.relativize(p).toString());
                // Same-named files are overwritten, and files already in the notes folder that the
                // source lacks are kept.
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            // setup() takes the activity through create, start and resume. Idling the main looper
            // then runs the tasks those steps posted, so the screen is filled before it is read.
            MainActivity activity = controller.setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // Without an explicit measure and layout, the width and height could be zero, and
            // Bitmap.createBitmap would throw.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);

            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Notes folder: " + notes);
            System.out.println("Title: " + toolbar.getTitle());
            TabLayout tabs = activity.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++)
                System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
            // Only the first shown list is printed; if none is found, no items are printed.
            ListView list = findShownList(root);
            if (list != null) printList(list);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("screenshot", "target/screenshots/main.png"));
            // The parent is taken from the absolute file because a bare file name has no parent.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Searches depth-first in child order and returns the first ListView whose isShown() is true,
     * which means it and every ancestor are visible. Returns null when there is none.
     */
    private static ListView findShownList(View view) {
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findShownList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printList(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built anew from the adapter with no view to reuse, so rows scrolled out
            // of sight are printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Item " + i + ": " + texts(row).trim());
        }
    }

    /**
     * A TextView gives its text plus one space, a group joins its children's results in order, and
     * any other view gives an empty string. For example, a row holding texts Plan and today yields
     * "Plan today " and printList trims the trailing space.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) s.append(texts(group.getChildAt(i)));
        }
        return s.toString();
    }
}
