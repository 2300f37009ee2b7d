/*
 * Covers making and keeping backups: the manual "back up now" action with rotation to the
 * MaxStoredBackups limit, and restoring a chosen zip over the notes. It also covers the daily
 * AutoBackupReceiver broadcast, which also empties aged trash, the alarm that fires that
 * broadcast, and the review prompt countdown. The static helpers backupDir, names, entries and zip
 * are shared with BackupRestoreTest. zip writes a fixture archive from alternating name and text
 * arguments, while names and entries return sorted listings so assertions do not depend on file
 * system order. The NeedBackup preference ties these together: a backup clears it, clearing all
 * backups sets it, and markBackupNeeded sets it directly before a broadcast.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import app.notepad.listeners.DefaultSettings;
import app.notepad.listeners.ReviewAndMoveListener;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

/** Backups: back up now, rotation, restore, the daily auto backup with trash cleanup, and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Turns the app's backup folder document into a File through its URI path, so tests can list
     * and write it directly.
     */
    static File backupDir() {
        return new File(TestNotes.app().backupFolder.getUri().getPath());
    }

    /**
     * Returns a sorted copy of the directory's names, since list() gives no order. For a missing
     * directory list() returns null, and Arrays.asList then throws.
     */
    static List<String> names(File dir) {
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        Collections.sort(names);
        return names;
    }

    /**
     * Reads every entry name of the zip, including directory entries such as "Ideas/", and sorts
     * them.
     */
    static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            Collections.list(file.entries()).forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Arguments alternate between entry name and text, so zip(f, "a.txt", "a") writes one entry
     * a.txt holding "a". An odd count indexes past the end after the last name. With no text
     * arguments the call writes an archive with no entries, which the rotation test uses to fill
     * the folder.
     */
    static void zip(File to, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Same route as BackupRestoreTest.backups: the main screen, then the backup list from the
     * drawer.
     */
    static MainActivity backupScreen() {
        MainActivity main = TestNotes.launchMain();
        TestNotes.drawer(main, R.id.action_restore);
        return main;
    }

    @Test
    public void backUpNowZipsTheNotesAndKeepsOnlyTheNewestBackups() throws Exception {
        App app = TestNotes.app();
        TestNotes.write("Shopping.md", "milk");
        TestNotes.write("Ideas/plan.txt", "plan");
        // The limit is stored as a string value. With two old backups already present, the new
        // backup must push out the oldest one.
        app.prefs.edit().putString("MaxStoredBackups", "2").commit();
        MainActivity main = backupScreen();
        // Two empty archives with old timestamped names are created; only the later one should
        // survive rotation.
        zip(new File(backupDir(), "2001-01-01_00-00-01.zip"));
        zip(new File(backupDir(), "2001-01-01_00-00-02.zip"));

        TestNotes.menu(main, R.id.action_add);
        TestNotes.waitFor(() -> UiUtils.progressDialog == null);
        assertEquals(app.getString(R.string.backup_successfully), ShadowToast.getTextOfLatestToast());
        List<String> backups = names(backupDir());
        assertEquals(2, backups.size());
        // After sorting, index 0 is the surviving old backup and index 1 is the new one, whose
        // name sorts after it. Its entries show the folder and both notes.
        assertEquals("2001-01-01_00-00-02.zip", backups.get(0));
        assertEquals(Arrays.asList("Ideas/", "Ideas/plan.txt", "Shopping.md"),
                entries(new File(backupDir(), backups.get(1))));
        // A fresh backup must clear NeedBackup. The default of true makes a missing key fail the
        // check.
        assertFalse(app.prefs.getBoolean("NeedBackup", true));

        // Clearing all backups empties the folder and sets NeedBackup again. Here the default of
        // false proves the key was really written.
        TestNotes.menu(main, R.id.action_clear_all);
        TestNotes.answer(null);
        assertEquals(0, backupDir().list().length);
        assertTrue(app.prefs.getBoolean("NeedBackup", false));
    }

    @Test
    public void chosenBackupReplacesTheNotes() throws Exception {
        App app = TestNotes.app();
        TestNotes.write("today.txt", "today");
        MainActivity main = backupScreen();
        // The zip is added after the screen opened, so the tab is refreshed and the looper run
        // before the list shows it.
        zip(new File(backupDir(), "2001-01-01_00-00-02.zip"), "Old/then.txt", "then");
        TestNotes.fragment(main).refreshCurrentTab();
        TestNotes.idle();
        assertEquals(Arrays.asList("2001-01-01_00-00-02"), TestNotes.shownTitles(main));

        TestNotes.select(main, R.id.action_restore, 0);
        TestNotes.answer(null);
        TestNotes.waitFor(() -> UiUtils.progressDialog == null);
        assertEquals(app.getString(R.string.operation_complete), ShadowToast.getTextOfLatestToast());
        // Restoring replaces the notes rather than merging: today.txt is gone and only the
        // backup's folder remains.
        assertEquals(Collections.singletonList("Old"), names(TestNotes.notesDir()));
        assertEquals(Collections.singletonList("then.txt"), names(new File(TestNotes.notesDir(), "Old")));
    }

    @Test
    public void dailyBroadcastBacksUpChangedNotesAndEmptiesOldTrash() throws Exception {
        App app = TestNotes.app();
        TestNotes.write("note.txt", "text");
        File trash = new File(App.getTrashFolder(app).getUri().getPath());
        // Trash names carry a timestamp in seconds after "_DEL_". The entries dated now minus 8
        // days (8 * 86400 s) are expected to be purged, for both the plain file and the folder
        // with contents. The entry dated now minus 6 days is expected to stay.
        long now = System.currentTimeMillis() / 1000;
        File old = new File(trash, "old_DEL_" + (now - 8 * 86400) + ".txt");
        File recent = new File(trash, "recent_DEL_" + (now - 6 * 86400) + ".txt");
        File oldFolder = new File(trash, "Trip_DEL_" + (now - 8 * 86400));
        new File(oldFolder, "plan.txt").getParentFile().mkdirs();
        for (File f : new File[] {old, recent, new File(oldFolder, "plan.txt")}) f.createNewFile();

        app.sendBroadcast(new Intent(app, AutoBackupReceiver.class));
        TestNotes.idle();
        // Only the 6-day-old entry survives the broadcast, and the single backup holds only
        // note.txt.
        assertEquals(Collections.singletonList(recent.getName()), names(trash));
        File backups = new File(App.getBackupFolder(app).getUri().getPath());
        assertEquals(1, backups.list().length);
        assertEquals(Collections.singletonList("note.txt"), entries(backups.listFiles()[0]));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result is reported as a notification whose "android.text" extra carries the success
        // string.
        assertEquals(app.getString(R.string.backup_successfully),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

        // Nothing changed since: no second backup; changed, but the daily backup switched off: none either.
        app.sendBroadcast(new Intent(app, AutoBackupReceiver.class));
        TestNotes.idle();
        assertEquals(1, backups.list().length);
        // Tapping the AutoBackup preference switches it off. markBackupNeeded then marks the notes
        // as changed, so the switch is the only reason left for no backup being made.
        SettingsTest.openSettings().settingsFragment.findPreference("AutoBackup").performClick();
        App.markBackupNeeded(app);
        app.sendBroadcast(new Intent(app, AutoBackupReceiver.class));
        TestNotes.idle();
        assertEquals(1, backups.list().length);
    }

    @Test
    public void dailyBackupSwitchSetsTheAlarmOnReturnFromSettings() {
        // The alarm state is read only after the settings change and a pause and resume of the
        // main activity.
        AlarmManager alarms = (AlarmManager) TestNotes.app().getSystemService(Context.ALARM_SERVICE);
        TestNotes.launchMain();
        NotepadPrefsFragment f = SettingsTest.openSettings().settingsFragment;
        SettingsTest.choose(f.autoDeleteTrashPref, "-1"); // the trash cleanup needs no alarm either
        f.findPreference("AutoBackup").performClick();
        // Pausing and resuming the main activity acts as the return from settings, which is when
        // the alarm is set or dropped.
        TestNotes.main.pause().resume();
        // With auto backup off and trash cleanup at "-1", no alarm may be scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        f.findPreference("AutoBackup").performClick();
        TestNotes.main.pause().resume();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void startArmsTheDailyAlarmAndBootArmsItAgain() {
        App app = TestNotes.app();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No setup happens before this read, so the alarm must already have been armed when the
        // app started.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm repeats daily and fires at hour 3 in local time.
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AutoBackupReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The boot receiver has to be enabled; its broadcast is what re-arms the alarm below.
        ComponentName boot = new ComponentName(app, DeviceBootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(boot));

        // Both the scheduled alarm and its PendingIntent are cancelled, so the next check passes
        // only if the boot broadcast schedules a new alarm.
        alarms.cancel(alarm.operation);
        alarm.operation.cancel();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(boot));
        TestNotes.idle();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void reviewIsRequestedWhenTheCountdownReachesZero() {
        App app = TestNotes.app();
        // The static DefaultSettings fields are set directly: services available, no review asked
        // yet, and a countdown of 1 so the coming launch reaches zero.
        DefaultSettings.playServicesAvailable = true;
        DefaultSettings.reviewRequested = false;
        DefaultSettings.reviewCountdown = 1;
        long before = System.currentTimeMillis();
        MainActivity main = TestNotes.launchMain();
        assertTrue(DefaultSettings.reviewRequested);
        // LastReviewQuery must be stamped with a time no earlier than just before the launch.
        assertTrue(app.prefs.getLong("LastReviewQuery", 0) >= before);
        // Play's successful answer launches Play Core's review dialog (declared by its manifest)
        new ReviewAndMoveListener(ReviewManagerFactory.create(main), main).onComplete(new FakeReviewManager(main).requestReviewFlow());
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
