/*
 * Robolectric tests of MainActivity rely on TestNotes' statically imported helpers, such as write,
 * launchMain, tap, menu, drawer, answer, shownTitles, idle and main. Each test seeds the notes
 * folder, launches the main screen and works it through the FAB, the search view, the options
 * menu, the drawer and the back key. Checks cover shown titles, started intents, the current
 * fragment and stored preferences. The drawer is read both as a Menu by group and as drawn
 * RecyclerView rows by title, and main.pause().resume() stands for coming back from another
 * screen.
 */
package ru.mivevan.notepad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivevan.notepad.TestNotes.*;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs after every test, whether it passes or fails, so a key derived in one test is not still
     * set in the next.
     */
    @After
    public void lock() {
        FileCrypto.clearKeys();
    }

    @Test
    public void mainScreenListsTheNotesAndFoldersOfTheNotesFolder() throws Exception {
        write("Shopping.md", "# Shopping\nmilk");
        write("todo.txt", "call Bob");
        write("Ideas/plan.txt", "plan");
        MainActivity activity = launchMain();
        assertEquals(asList("Ideas", "Shopping", "todo"), shownTitles(activity));
    }

    @Test
    public void fabAddsANoteAndItsLongPressAFolder() throws Exception {
        write("todo.txt", "call Bob");
        MainActivity a = launchMain();
        a.fab.performClick();
        assertEquals("NewNote", shadowOf(a).getNextStartedActivity().getAction());
        a.fab.performLongClick();
        answer("Work");
        assertTrue(new File(notesDir(), "Work").isDirectory());
        assertEquals(asList("Work", "todo"), shownTitles(a));
    }

    @Test
    public void searchFindsNamesAndTextsBelowTheFolderAndItsOptionsNarrowIt() throws Exception {
        write("Shopping.md", "# Shopping\nMilk");
        write("todo.txt", "call Bob");
        write("Ideas/plan.txt", "buy milk");
        MainActivity a = launchMain();
        a.searchItem.expandActionView();
        // The default search ignores case and reads both names and texts below the folder, so
        // "MILK" finds plan.txt by its text, shown with its folder as "Ideas > plan", and also
        // finds Shopping.
        a.searchView.setQuery("MILK", true);
        assertEquals(asList("Ideas > plan", "Shopping"), shownTitles(a));
        // With case sensitivity on, "Milk" matches only Shopping's text; turning on names-only
        // then finds nothing, because no name contains "Milk".
        menu(a, R.id.action_search_caseSensitive);
        assertTrue(app().prefs.getBoolean("search_caseSensitive", false));
        a.searchView.setQuery("Milk", true);
        assertEquals(asList("Shopping"), shownTitles(a));
        menu(a, R.id.action_search_fileName_only);
        assertEquals(asList(), shownTitles(a));
        a.searchView.setQuery("Bob", false); // typing filters only with "search while typing"
        assertEquals(asList(), shownTitles(a));
        menu(a, R.id.action_search_immediate);
        menu(a, R.id.action_search_fileName_only);
        a.searchView.setQuery("Bob", false);
        assertEquals(asList("todo"), shownTitles(a));
        // With regular expressions and case sensitivity still on, "^(Mi|bu)" matches Shopping's
        // second line "Milk" and plan's "buy milk", which shows that ^ matches at the start of a
        // line and not only at the start of the text.
        menu(a, R.id.action_search_useRegExp);
        a.searchView.setQuery("^(Mi|bu)", true);
        assertEquals(asList("Ideas > plan", "Shopping"), shownTitles(a));
        a.searchItem.collapseActionView();
        idle();
        assertEquals(asList("Ideas", "Shopping", "todo"), shownTitles(a));
    }

    @Test
    public void regexSearchInFileNamesOnlyLeavesTextsUnread() throws Exception {
        write("Shopping.md", "Milk");
        write("Milk list.txt", "eggs");
        MainActivity a = launchMain();
        a.searchItem.expandActionView();
        menu(a, R.id.action_search_useRegExp);
        menu(a, R.id.action_search_fileName_only);
        // "^Mi" must match the name "Milk list", while Shopping stays out even though its text
        // starts with Milk, because names-only is on.
        a.searchView.setQuery("^Mi", true);
        assertEquals(asList("Milk list"), shownTitles(a));
    }

    @Test
    public void tabsHideByDefaultAndFolderArrowsStandInForThem() throws Exception {
        write("Ideas/plan.txt", "plan");
        MainActivity a = launchMain();
        tap(a, 0);
        assertEquals(asList("plan"), shownTitles(a));
        assertEquals(View.GONE, a.tabLayout.getVisibility());
        assertTrue(a.prevDirItem.isVisible());
        // With tabs hidden, the prev and next arrows step back to the root and then forward into
        // Ideas again.
        menu(a, R.id.action_prev_dir);
        assertEquals(asList("Ideas"), shownTitles(a));
        menu(a, R.id.action_next_dir);
        assertEquals(asList("plan"), shownTitles(a));
        // action_hide_tabs toggles the setting: the tab bar appears, the arrow hides, hideTabs is
        // stored as false and two tabs are shown.
        menu(a, R.id.action_hide_tabs);
        assertEquals(View.VISIBLE, a.tabLayout.getVisibility());
        assertFalse(a.prevDirItem.isVisible() || app().prefs.getBoolean("hideTabs", true));
        assertEquals(2, a.tabLayout.getTabCount());
    }

    @Test
    public void drawerSwitchesScreensAndStartsSettingsAboutAndExit() throws Exception {
        MainActivity a = launchMain();
        drawer(a, R.id.action_settings);
        assertEquals("ShowSettings", shadowOf(a).getNextStartedActivity().getAction());
        SettingsTest.openSettings().finish(); // stores the sync switches on; back on the main screen sync is checked
        // Pausing and resuming stands for the return from settings.
        main.pause().resume();
        idle();
        drawer(a, R.id.action_trash);
        assertTrue(a.currentFragment instanceof TrashFragment);
        drawer(a, R.id.action_restore);
        assertTrue(a.currentFragment instanceof RestoreFragment);
        drawer(a, R.id.action_notes);
        assertTrue(a.currentFragment instanceof ListFragment);
        drawer(a, R.id.action_about);
        assertEquals("ShowAbout", shadowOf(a).getNextStartedActivity().getAction());
        drawer(a, R.id.action_exit);
        assertTrue(a.isFinishing());
    }

    /**
     * Keeps, in menu order, only the items whose group id and item id both equal the given id; an
     * item with another id inside the group, or with that id outside the group, is left out.
     */
    private static List<String> titles(Menu menu, int group) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == group)
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * Checks only the item id and not the group, and returns the first item whose title matches;
     * with no match the test fails with an AssertionError that names the title.
     */
    private static MenuItem item(Menu menu, int group, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == group && menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        throw new AssertionError(title);
    }

    @Test
    public void onAndroid10ResumingWithTheStoragePermissionDeniedDoesNotAskAgain() {
        // SDK_INT is forced to 29 for this test and set to 35 in the finally block, so the tests
        // that follow do not run with 29.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 29);
        try {
            MainActivity a = launchMain();
            main.pause().resume();
            assertNull(shadowOf(a).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void openedNotesAreListedAsRecentAndCanBeReopenedOrCleared() throws Exception {
        write("todo.txt", "call Bob");
        write("plan.md", "plan");
        MainActivity a = launchMain();
        tap(a, 1);
        assertEquals("OpenNote", shadowOf(a).getNextStartedActivity().getAction());
        tap(a, 0);
        main.pause().resume(); // back from the editor
        Menu nav = a.navigationView.getMenu();
        drawer(a, R.id.recent);
        assertTrue(a.recentExpanded);
        assertEquals(asList("plan", "todo"), titles(nav, R.id.grp_recent));
        a.onNavigationItemSelected(item(nav, R.id.grp_recent, "todo"));
        assertEquals("todo.txt", app().openedNote.getName());
        // A row's action view removes only that entry, and the Recent header's action view clears
        // the rest.
        item(nav, R.id.grp_recent, "plan").getActionView().performClick();
        assertEquals(asList("todo"), titles(nav, R.id.grp_recent));
        nav.findItem(R.id.recent).getActionView().performClick();
        assertEquals(asList(), titles(nav, R.id.grp_recent));
        drawer(a, R.id.recent);
        assertFalse(a.recentExpanded);
    }

    @Test
    public void bookmarkedFoldersOpenFromTheDrawer() throws Exception {
        write("Ideas/plan.txt", "plan");
        MainActivity a = launchMain();
        tap(a, 0);
        // The bookmark added while inside Ideas shows in the drawer; selecting it from the trash
        // screen returns to the list, opened at Ideas.
        menu(a, R.id.action_addBookmark);
        drawer(a, R.id.action_trash);
        Menu nav = a.navigationView.getMenu();
        assertEquals(asList("Ideas"), titles(nav, R.id.grp_bookmarks));
        a.onNavigationItemSelected(item(nav, R.id.grp_bookmarks, "Ideas"));
        idle();
        assertTrue(a.currentFragment instanceof ListFragment);
        assertEquals(asList("plan"), shownTitles(a));
    }

    @Test
    public void savedQueriesRunAsASearch() throws Exception {
        write("todo.txt", "call Bob");
        write("plan.txt", "plan");
        MainActivity a = launchMain();
        drawer(a, R.id.addQuery);
        answer("bob");
        Menu nav = a.navigationView.getMenu();
        assertEquals(asList("bob"), titles(nav, R.id.grp_queries));
        a.onNavigationItemSelected(item(nav, R.id.grp_queries, "bob"));
        idle();
        assertEquals(asList("todo"), shownTitles(a));
    }

    @Test
    public void labelChipsFilterTheCurrentFolder() throws Exception {
        write("todo.txt", "call Bob");
        write("plan.txt", "plan");
        write("plan.txt.ini", "l0=work\n");
        MainActivity a = launchMain();
        // The work chip is the first child of the labels group's ChipGroup. It filters the list to
        // plan, whose .ini has l0=work, and the title becomes "[#work]"; back then clears the
        // filter and restores "Notes".
        drawer(a, R.id.addLabel);
        answer("work");
        drawer(a, R.id.labels);
        com.google.android.material.chip.ChipGroup chips = (com.google.android.material.chip.ChipGroup)
                a.navigationView.getMenu().findItem(R.id.grp_labels).getActionView();
        chips.getChildAt(0).performClick();
        idle();
        assertEquals(asList("plan"), shownTitles(a));
        assertEquals("[#work]", a.getTitle().toString());
        a.onBackPressed();
        assertEquals(asList("plan", "todo"), shownTitles(a));
        assertEquals("Notes", a.getTitle().toString());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToNotesThenGoesUpThenLeaves() throws Exception {
        write("Ideas/plan.txt", "plan");
        MainActivity a = launchMain();
        tap(a, 0);
        drawer(a, R.id.action_trash);
        a.drawerLayout.openDrawer(a.navigationView, false);
        a.onBackPressed(); // only closes the drawer
        assertTrue(a.currentFragment instanceof TrashFragment);
        a.drawerLayout.closeDrawer(a.navigationView, false); // the closing animation needs drawing
        a.onBackPressed();
        idle();
        assertTrue(a.currentFragment instanceof ListFragment);
        assertEquals(asList("plan"), shownTitles(a));
        // Inside Ideas, back goes up to the root without finishing; only back at the root finishes
        // the activity.
        a.onBackPressed();
        assertEquals(asList("Ideas"), shownTitles(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void listRowsOpenByKind() throws Exception {
        write("photo.jpg", "x");
        write("clip.mp4", "x");
        write("doc.pdf", "x");
        // The .locked file is named after FileCrypto.encrypt("diary.txt") under a key derived from
        // "secret". The keys are cleared before launch, so tapping the file must ask for the
        // password.
        FileCrypto.derivateKey("secret");
        write(FileCrypto.encrypt("diary.txt") + ".locked", "x");
        FileCrypto.clearKeys();
        MainActivity a = launchMain();
        List<String> rows = shownTitles(a);
        tap(a, rows.indexOf("photo.jpg"));
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, rows.indexOf("clip.mp4"));
        assertEquals(VideoViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, rows.indexOf("doc.pdf"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The encrypted row's title isn't known in advance, so it is found by its .locked ending.
        tap(a, rows.indexOf(rows.stream().filter(r -> r.endsWith(".locked")).findFirst().get()));

        assertEquals(a.getString(R.string.enter_password), ((android.widget.TextView) shownDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** The drawer's rows as drawn, by title. */
    private static Map<String, View> rows(MainActivity a) {
        // Keys each laid-out child of the drawer's RecyclerView by its first TextView and skips
        // children without one. Only rows currently laid out are seen, and a later row with the
        // same text replaces the earlier view but keeps the earlier place.
        Map<String, View> rows = new LinkedHashMap<>();
        RecyclerView list = findView(a.navigationView, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = findView(list.getChildAt(i), TextView.class);
            if (text != null) rows.put(text.getText().toString(), list.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void drawerRowsFollowTheMenuAfterARowTap() throws Exception {
        File todo = write("todo.txt", "call Bob");
        write("plan.txt", "plan");
        MainActivity a = launchMain();
        tap(a, 1);
        main.pause().resume(); // back from the editor
        rows(a).get("Recent").performClick();
        idle();
        todo.delete();
        rows(a).get("todo").performClick();
        idle();
        answer(null); // "File does not exist"
        // Titles 3 to 5 must then read Recent, No files, Bookmarks, which shows the drawn rows
        // follow the menu after the entry is dropped.
        assertEquals(asList("Recent", "No files", "Bookmarks"), new ArrayList<>(rows(a).keySet()).subList(3, 6));
        // After a password is set and note 0 is locked, the drawer has a Lock row; clicking it
        // must put Unlock between Trash and Recent.
        EncryptionTest.createPassword("secret");
        EncryptionTest.lock(a, 0);
        rows(a).get("Lock").performClick();
        idle();
        assertEquals(asList("Trash", "Unlock", "Recent"), new ArrayList<>(rows(a).keySet()).subList(2, 5));
    }
}
