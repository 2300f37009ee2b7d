/*
 * Drives the theme settings screen the way a user does and checks what each choice leaves behind:
 * stored preference values, static theme and list flags, and the colours a newly opened screen
 * resolves. Each test opens SecondActivity with the "ShowThemeSettings" action, takes the
 * ThemeSettingsFragment from the frame layout, and clicks a preference or a picker swatch. It then
 * often reopens the screen, because several of these choices show only on an activity created
 * afterwards. AppCompat's static set of activity delegates is emptied around each test, so a night
 * mode change recreates no activity left over from other tests.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The theme screen: colour pickers, night mode, rich theme and list colour choices. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * Activities of earlier tests in this JVM are never destroyed, so AppCompat still holds their
     * delegates and a night mode change would recreate them too; forget them.
     */
    @Before
    public void forgetEarlierTestsActivities() {
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    /** Back to "follow the system" without recreating this test's activities in later tests. */
    @After
    public void followTheSystemAgain() {
        // The set is emptied before the reset, since setNightMode with this test's delegates still
        // registered would recreate its activities.
        forgetEarlierTestsActivities();
        ThemeHelper.setNightMode(-1);
    }

    static SecondActivity openThemes() {
        // The "ShowThemeSettings" action is what makes SecondActivity show the theme screen.
        return SettingsTest.open(new Intent(TestNotes.app(), SecondActivity.class).setAction("ShowThemeSettings"));
    }

    static ThemeSettingsFragment themes(SecondActivity activity) {
        // The cast assumes the theme fragment sits in R.id.frame_layout; another fragment there
        // throws ClassCastException.
        return (ThemeSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** colorPrimary as the given activity shows it, and as the given style defines it. */
    static int primary(android.content.Context context) {
        return ThemeHelper.resolveColorAttr(context, R.attr.colorPrimary);
    }

    /**
     * Wrapping the application context in a bare style gives the colour that style defines,
     * whatever theme the stored preferences select, so a live screen can be compared against it.
     */
    static int primaryOf(int style) {
        return primary(new ContextThemeWrapper(TestNotes.app(), style));
    }

    @Test
    public void colourThemeEntryOpensTheThemeScreen() {
        // The click only records an Intent, which the test then opens itself; with default
        // preferences the accent summary reads "Blue".
        NotepadPrefsFragment f = SettingsTest.openSettings().settingsFragment;
        f.findPreference("colorTheme").performClick();
        SecondActivity activity = SettingsTest.open(shadowOf(f.requireActivity()).getNextStartedActivity());
        assertEquals(activity.getString(R.string.color_theme_summary), activity.getTitle().toString());
        assertEquals("Blue", themes(activity).accentColorPref.getSummary().toString());
    }

    @Test
    public void pickedPrimaryColourBecomesTheThemeAndTheFolderColourFollowsIt() {
        SharedPreferences prefs = TestNotes.app().prefs;
        // Primary and folder colour both start at index 8, so the folder colour ending at 4 shows
        // that it follows the new primary colour; commit writes them before the screen opens.
        prefs.edit().putInt("ThemePrimaryColor", 8).putInt("DefFolderColor", 8).commit();
        ThemeSettingsFragment t = themes(openThemes());
        t.primaryColorPref.performClick();
        assertTrue(t.primaryColorPicker.dialog.isShowing());
        t.primaryColorPicker.grid.getChildAt(4).performClick();
        // Runs what the swatch click posted to the main looper before the preferences are read.
        TestNotes.idle();
        assertEquals(4, prefs.getInt("ThemePrimaryColor", -1));
        assertEquals(4, prefs.getInt("DefFolderColor", -1));
        assertEquals("indigo_blue", prefs.getString("AppThemeKey2", ""));
        assertEquals(null, t.primaryColorPicker.dialog);
        SecondActivity again = openThemes();
        assertEquals(primaryOf(R.style.Indigo_Blue), primary(again));
        // The status bar and the recents entry take the new colours too.
        assertEquals(ThemeHelper.resolveColorAttr(again, R.attr.colorPrimaryVariant), again.getWindow().getStatusBarColor());
        // The task description is read by reflection from the activity's field; its colour and
        // label must match the reopened screen.
        android.app.ActivityManager.TaskDescription task = ReflectionHelpers.getField(again, "mTaskDescription");
        assertEquals(primary(again), task.getPrimaryColor());
        assertEquals(again.getTitle().toString(), task.getLabel());
    }

    @Test
    public void accentAndFolderColourPickersStoreTheirChoice() {
        SharedPreferences prefs = TestNotes.app().prefs;
        ThemeSettingsFragment t = themes(openThemes());
        t.accentColorPref.performClick();
        // The accent picker offers 16 colours; swatch 13 yields the "white_amber" key and sets
        // ThemeHelper.themeId to the matching style at once, without reopening the screen.
        assertEquals(16, t.accentColorPicker.colors.length);
        t.accentColorPicker.grid.getChildAt(13).performClick();
        assertEquals(13, prefs.getInt("ThemeAccentColor", -1));
        assertEquals("white_amber", prefs.getString("AppThemeKey2", ""));
        assertEquals(R.style.White_Amber, ThemeHelper.themeId);

        t.defFolderColorPref.performClick();
        // The folder colour lands both in preferences and in the static App.defaultFolderColor,
        // and the summary names it, "Purple" for index 2.
        t.defFolderColorPicker.grid.getChildAt(2).performClick();
        assertEquals(2, prefs.getInt("DefFolderColor", -1));
        assertEquals(2, App.defaultFolderColor);
        assertEquals("Purple", t.defFolderColorPref.getSummary().toString());
    }

    @Test
    public void nightModeChoiceReachesTheDelegatesAndLightModeDisablesRichTheme() {
        ThemeSettingsFragment t = themes(openThemes());
        // Value "2" sets AppCompat's default to MODE_NIGHT_YES; the screen is reopened so the
        // summary and the rich theme switch come from a new fragment.
        SettingsTest.choose(t.nightModePref, "2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(ThemeHelper.isNightMode(TestNotes.app()));
        t = themes(openThemes());
        assertEquals("Dark", t.nightModePref.getSummary().toString());
        assertTrue(t.richThemePref.isEnabled());

        // After value "1", a newly opened screen shows the rich theme option disabled.
        SettingsTest.choose(t.nightModePref, "1");
        assertFalse(themes(openThemes()).richThemePref.isEnabled());
    }

    /**
     * Native graphics mode makes Robolectric really draw into bitmaps, so the pixel read below is
     * the painted colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whiteFolderColourLeavesANoteIconItsOwnCircleColour() throws Exception {
        ThemeSettingsFragment t = themes(openThemes());
        t.defFolderColorPref.performClick();
        // Swatch 19 becomes the default folder colour before any note or list exists.
        t.defFolderColorPicker.grid.getChildAt(19).performClick();
        TestNotes.write("a.txt", "a");
        android.widget.ListView list = TestNotes.fragment(TestNotes.launchMain()).getCurrentListView();
        android.widget.ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView);
        // The expected colour is the folder colour at the accent's index, not the chosen folder
        // colour, so with this choice the circle is painted from the accent.
        android.graphics.Bitmap circle = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap();
        // Above the glyph, which is inset 6 dp, and below the 1 dp outline.
        assertEquals(App.folderColors[App.themeAccentColor], circle.getPixel(circle.getWidth() / 2, UiUtils.dpToPx(icon.getContext(), 3)));
    }

    @Test
    public void richThemePaintsTheWindowBackground() {
        ThemeSettingsFragment t = themes(openThemes());
        // One click turns the rich theme on; the reopened window's background is then a
        // ColorDrawable of -1, which as an ARGB int is opaque white.
        t.richThemePref.performClick();
        assertTrue(ThemeHelper.highContrast);
        SecondActivity again = openThemes();
        assertEquals(-1, ((ColorDrawable) again.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void listColourChoicesSetTheListFlags() {
        ThemeSettingsFragment t = themes(openThemes());
        // Both flags change at once: "badge" clears ThumbnailLoader.useFixedColors, and "2" sets
        // FileListFactory.infoMode to 2, shown as "Strong".
        SettingsTest.choose(t.customColorModePref, "badge");
        assertFalse(ThumbnailLoader.useFixedColors);
        assertEquals("Badge only", t.customColorModePref.getSummary().toString());
        SettingsTest.choose(t.openFolderHighlightPref, "2");
        assertEquals(2, FileListFactory.infoMode);
        assertEquals("Strong", t.openFolderHighlightPref.getSummary().toString());
    }

    @Test
    public void startTurnsOldColourIndexesIntoTheThemeAndNightMode() {
        App app = TestNotes.app();
        // Removing AppThemeKey2 and rerunning App.onCreate on the same instance makes startup
        // rebuild the key from the stored indexes. Primary 4 and accent 13 give "indigo_amber",
        // matching indigo for 4 and amber for 13 in the picker tests, and night mode string "2"
        // turns night mode on.
        app.prefs.edit().remove("AppThemeKey2").putInt("ThemePrimaryColor", 4).putInt("ThemeAccentColor", 13)
                .putString("ThemeNightMode", "2").commit();
        app.onCreate();
        assertEquals("indigo_amber", app.prefs.getString("AppThemeKey2", ""));
        assertEquals(R.style.Indigo_Amber, ThemeHelper.themeId);
        assertTrue(ThemeHelper.isNightMode(app));
        assertEquals(primaryOf(R.style.Indigo_Amber), primary(openThemes()));
    }
}
