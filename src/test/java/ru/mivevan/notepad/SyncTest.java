/*
 * Tests sign-in, the sync settings, periodic sync scheduling and two-way sync between the local
 * notes folder and a Drive server run per test. Before each test the server starts on a fresh
 * folder and its address reaches the app through system properties. After each test the server
 * stops, and the static state in DriveHelper and SyncWorker2 is reset so that no test inherits
 * another's account or switches. Both sides are read into sorted path-to-text maps with folder
 * keys ending in "/", so one assertEquals compares the whole cloud tree with the whole local tree.
 * The tests act through the UI (settings clicks, menu items, pull-to-refresh) and wait for the
 * refresh spinner to stop.
 */
package ru.mivevan.notepad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivevan.notepad.TestNotes.*;

import android.content.Intent;

import android.widget.AbsListView;
import android.widget.ListView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import driveserver.DriveServer;

/** Google account and Drive sync, against the stand-in Drive server started on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Drive's folder MIME type, used to tell folders from notes when listing the cloud.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DriveServer server;
    /**
     * Its one thread is a daemon, so it never keeps the JVM alive after the tests end. It is used
     * to query WorkManager's database away from the test's thread.
     */
    ExecutorService tasks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    @Before
    public void startServer() throws IOException {
        // Each test gets an empty drive in its own temporary folder, and port 0 is passed as the
        // port.
        server = DriveServer.start(tmp.newFolder("drive"), 0);
        System.setProperty("drive.rootUrl", server.getRootUrl());
        System.setProperty("google.signin.account", "tester@example.com");
    }

    @After
    public void stopServer() {
        server.stop();
        // These are static fields, so they are cleared here; otherwise the next test would start
        // signed in or with sync switches left on.
        DriveHelper.signedInAccount = null;
        DriveHelper.driveService = null;
        SyncWorker2.accountChanged = SyncWorker2.notesSyncEnabled = SyncWorker2.backupSyncEnabled = false;
        SyncWorker2.lastLockTime = 0;
        System.clearProperty("drive.rootUrl");
        System.clearProperty("google.signin.account");
    }

    /**
     * This is the client the app built at sign-in, so the tests change the cloud through the same
     * service. It is null until signIn has run.
     */
    static com.google.api.services.drive.Drive drive() {
        return DriveHelper.driveService;
    }

    /** Signs in from the settings screen as the user does: the account row, the sign-in screen, its answer. */
    static SecondActivity signIn() {
        SecondActivity settings = SettingsTest.openSettings();
        settings.settingsFragment.findPreference("googleAccount").performClick();
        // The account row starts the sign-in screen for a result; that request is taken here and
        // run as a real SignInHubActivity.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        ShadowActivity hub = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, request).setup().get());
        // The hub's result code and intent are handed back to the settings screen as the system
        // would, and idle() lets the posted work finish.
        shadowOf(settings).receiveResult(request, hub.getResultCode(), hub.getResultIntent());
        idle();
        return settings;
    }

    static SwipeRefreshLayout swipe(MainActivity a) {
        return a.findViewById(R.id.swipeRefreshLayout);
    }

    /** Waits for the sync the main screen started (its list shows the refresh spinner meanwhile). */
    static void waitSync(MainActivity a) throws InterruptedException {
        // If no sync was started, the spinner is already off and this returns at once.
        waitFor(() -> !swipe(a).isRefreshing());
    }

    /** Signed in (both switches on by default); the main screen's first sync done. */
    static MainActivity synced() throws Exception {
        signIn();
        MainActivity main = launchMain();
        waitSync(main);
        return main;
    }

    /** How many sync runs the sync log tells of. */
    static int runs() throws IOException {
        // Counts how often the syncStarted text occurs. Splitting with limit -1 keeps trailing
        // empty parts, so a log ending in the marker still counts; for example, "S a S b" splits
        // into three parts, which gives 2 runs. Pattern.quote makes the text match literally. A
        // missing log makes readAllBytes throw.
        String log = new String(Files.readAllBytes(new java.io.File(notesDir(), ".sync.log").toPath()), StandardCharsets.UTF_8);
        return log.split(java.util.regex.Pattern.quote(app().getString(R.string.syncStarted)), -1).length - 1;
    }

    /** A change the app makes to the notes asks for a sync (App.markBackupNeeded); then "sync now". */
    static void syncNow(MainActivity a) throws InterruptedException {
        App.markBackupNeeded(a);
        menu(a, R.id.action_sync);
        waitSync(a);
    }

    /** The cloud copy of a local root folder: path -> file ("/" ends folder paths). */
    static Map<String, File> cloudFiles(String root) throws IOException {
        Map<String, File> tree = new TreeMap<>();
        // findFolderByName is called without a null check, so a missing root folder makes this
        // throw.
        list(DriveHelper.findFolderByName(root).getId(), "", tree);
        return tree;
    }

    /**
     * Depth-first over children that are not trashed. A folder's key gets a trailing "/" and its
     * children extend the path, as in /Ideas/ and /Ideas/plan.txt.
     */
    static void list(String id, String path, Map<String, File> tree) throws IOException {
        for (File f : drive().files().list().setQ("'" + id + "' in parents and not trashed")
                .setFields("files(id, name, mimeType, parents, modifiedTime)").execute().getFiles()) {
            String p = path + "/" + f.getName();
            boolean folder = FOLDER.equals(f.getMimeType());
            tree.put(folder ? p + "/" : p, f);
            if (folder) list(f.getId(), p, tree);
        }
    }

    /** The cloud copy as path -> text ("" for folders). */
    static Map<String, String> cloud(String root) throws IOException {
        Map<String, String> texts = new TreeMap<>();
        for (Map.Entry<String, File> e : cloudFiles(root).entrySet())
            texts.put(e.getKey(), e.getKey().endsWith("/") ? "" : new String(drive().files().get(e.getValue().getId())
                    .executeMediaAsInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return texts;
    }

    /** The local notes folder as path -> text, in the same form (the sync log left out). */
    static Map<String, String> local() throws IOException {
        Map<String, String> texts = new TreeMap<>();
        Path root = notesDir().toPath();
        try (Stream<Path> all = Files.walk(root)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // The root itself relativizes to "/" and is skipped. Only the top-level sync log
                // is left out.
                String rel = "/" + root.relativize(p);
                if (p.equals(root) || rel.equals("/.sync.log")) continue;
                boolean folder = Files.isDirectory(p);
                texts.put(folder ? rel + "/" : rel, folder ? "" : new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    /** Another device's change: a note put in the cloud folder parent, modified at time. */
    static File put(String parentId, String name, String text, long time) throws IOException {
        // The modified time is set explicitly so the tests decide which side counts as newer.
        return drive().files().create(new File().setName(name).setParents(Collections.singletonList(parentId)).setMimeType("text/plain")
                .setModifiedTime(new DateTime(time)), ByteArrayContent.fromString("text/plain", text)).execute();
    }

    /** Another device's notes folder, made before this one's first sync. */
    static String cloudNotesFolder() throws IOException {
        // The folder is created with no parent and is named Notepad, like the local folder, so the
        // first sync must pair the two.
        return drive().files().create(new File().setName("Notepad").setMimeType(FOLDER)).execute().getId();
    }

    static java.io.File writeAt(String path, String text, long time) throws IOException {
        java.io.File f = write(path, text);
        // The time is set after writing, because writing would otherwise give the file the current
        // time.
        f.setLastModified(time);
        return f;
    }

    static Map<String, String> map(String... pathsAndTexts) {
        Map<String, String> m = new TreeMap<>();
        // Arguments come in path, text pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndTexts.length; i += 2) m.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
        return m;
    }

    static final long HOUR = 3600000;

    /** The toast of a failed sync. */
    static String failure(int message) {
        // The text of the toast, which the tests compare with ShadowToast's latest.
        return app().getString(message) + ". " + app().getString(R.string.seeSyncLogFile);
    }

    @Test
    public void signInFromSettingsShowsTheAccountAndOpensTheSyncSwitches() {
        // Before sign-in, the notes switch is disabled.
        assertFalse(SettingsTest.openSettings().settingsFragment.findPreference("syncNotes").isEnabled());
        NotepadPrefsFragment f = signIn().settingsFragment;
        assertEquals("tester@example.com", f.findPreference("googleAccount").getSummary());
        assertTrue(f.findPreference("syncNotes").isEnabled());
        assertTrue(f.findPreference("syncInterval").isEnabled());
        assertTrue(SyncWorker2.notesSyncEnabled && SyncWorker2.backupSyncEnabled);
    }

    @Test
    public void signOutAsksThenForgetsTheAccountTheSwitchesAndTheSyncState() throws Exception {
        write("a.txt", "alpha");
        synced();
        java.io.File state = new java.io.File(app().getFilesDir(), "Notepad.sync");
        assertTrue(state.exists());
        NotepadPrefsFragment f = SettingsTest.openSettings().settingsFragment;
        f.findPreference("googleAccount").performClick();
        answer(null);
        assertEquals("", f.findPreference("googleAccount").getSummary().toString());
        assertFalse(((CheckBoxPreference) f.findPreference("syncNotes")).isChecked());
        assertFalse(f.findPreference("syncNotes").isEnabled());
        assertFalse(state.exists());
        // The default of true makes this pass only if false was stored.
        assertFalse(app().prefs.getBoolean("NeedSync", true));
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(app()));
        // Here main is TestNotes.main, the controller of the last launched main screen. Pausing
        // and resuming it lets the screen act on the signed-out state.
        main.pause().resume();
        idle();
        // allMatch is also true for an empty list, so this holds whether the work was cancelled or
        // never existed.
        assertTrue(WorkManager.getInstance(app()).getWorkInfosForUniqueWork("PeriodicSyncWorker").get().stream()
                .allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void syncSwitchesSetTheFlagsAndATurnedOffFolderLosesItsState() throws Exception {
        write("a.txt", "alpha");
        synced();
        java.io.File state = new java.io.File(app().getFilesDir(), "Notepad.sync");
        NotepadPrefsFragment f = SettingsTest.openSettings().settingsFragment;
        // Turning notes sync off removes its sync state. The interval stays enabled while backup
        // sync is on, and becomes disabled once both switches are off.
        f.findPreference("syncNotes").performClick();
        assertFalse(SyncWorker2.notesSyncEnabled);
        assertFalse(state.exists());
        assertTrue(f.findPreference("syncInterval").isEnabled());
        f.findPreference("syncBackups").performClick();
        assertFalse(f.findPreference("syncInterval").isEnabled());
        // NeedSync is cleared first, so the assertion below shows that turning notes sync back on
        // set it again.
        app().prefs.edit().putBoolean("NeedSync", false).apply();
        f.findPreference("syncNotes").performClick();
        assertTrue(SyncWorker2.notesSyncEnabled && SyncWorker2.accountChanged);
        assertTrue(app().prefs.getBoolean("NeedSync", false));
    }

    @Test
    public void intervalChoiceIsShownAndThePeriodicSyncIsScheduledWithIt() throws Exception {
        NotepadPrefsFragment f = signIn().settingsFragment;
        // The value "60" is shown as "1 hour" and becomes an interval of 60 × 60000 = 3600000 ms
        // in the work spec.
        SettingsTest.choose((ListPreference) f.findPreference("syncInterval"), "60");
        assertEquals("1 hour", f.findPreference("syncInterval").getSummary().toString());
        launchMain();
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("PeriodicSyncWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        WorkSpec spec = tasks.submit(() -> WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString())).get();
        assertEquals(60 * 60000L, spec.intervalDuration);
        main.pause().resume();
        idle();
        // After pause and resume, the tag still finds the same work id, so the periodic work was
        // kept rather than replaced.
        assertEquals(work.get(0).getId(), WorkManager.getInstance(app()).getWorkInfosByTag("PeriodicSyncWorker").get().get(0).getId());
    }

    @Test
    public void aFolderNeverSyncedIsSyncedWhenItsScreenOpens() throws Exception {
        write("a.txt", "alpha");
        write("Ideas/plan.txt", "plan");
        synced();
        assertEquals(map("/Ideas/", "", "/Ideas/plan.txt", "plan", "/a.txt", "alpha"), cloud("Notepad"));
        int runs = runs();
        // A second main screen does not sync again, because the run count stays the same. The
        // drawer's restore action starts exactly one more run.
        MainActivity again = launchMain();
        waitSync(again);
        assertEquals(runs, runs());
        drawer(again, R.id.action_restore);
        waitSync(again);
        assertEquals(runs + 1, runs());
    }

    @Test
    public void syncNowByPullingTheListOrFromTheMenuBringsCloudNotesIntoTheList() throws Exception {
        MainActivity main = synced();
        // The id of the cloud root folder, kept in preferences after the first sync.
        String root = app().prefs.getString("DriveNotepadFolderId", "");
        put(root, "pulled.txt", "from the cloud", System.currentTimeMillis());
        ListView list = fragment(main).getCurrentListView();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(swipe(main).isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe(main), "mListener")).onRefresh();
        waitSync(main);
        assertEquals(asList(".sync", "pulled"), shownTitles(main));
        put(root, "menu.txt", "from the menu", System.currentTimeMillis());
        SettingsTest.openSettings().settingsFragment.findPreference("disableSwipe").performClick();
        // TestNotes.main is named in full because the local main hides the statically imported
        // field. Pause and resume apply the disableSwipe setting, which shows the sync item in the
        // menu.
        TestNotes.main.pause().resume();
        idle();
        assertTrue(main.optionsMenu.findItem(R.id.action_sync).isVisible());
        menu(main, R.id.action_sync);
        waitSync(main);
        assertEquals(asList(".sync", "menu", "pulled"), shownTitles(main));
    }

    @Test
    public void aMainScreenOpenedAfterSyncingCanBePulledBeforeItsListIsScrolled() throws Exception {
        write("a.txt", "alpha");
        synced();
        put(app().prefs.getString("DriveNotepadFolderId", ""), "pulled.txt", "from the cloud", System.currentTimeMillis());
        MainActivity main = launchMain();
        // A freshly launched screen can already be pulled, with no scroll event first.
        assertTrue(swipe(main).isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe(main), "mListener")).onRefresh();
        waitSync(main);
        assertEquals(asList(".sync", "a", "pulled"), shownTitles(main));
        assertTrue("can be pulled again", swipe(main).isEnabled());
    }

    @Test
    public void newAndChangedNotesOnEachSideReachTheOther() throws Exception {
        // Every note starts an hour old. Each side then changes one note to half an hour later, so
        // the newer copy of mine.txt is local and the newer copy of theirs.txt is in the cloud.
        // The new notes exist on one side only, so each is copied to the other side.
        long old = System.currentTimeMillis() - HOUR;
        writeAt("mine.txt", "v1", old);
        writeAt("theirs.txt", "v1", old);
        writeAt("Ideas/plan.txt", "plan", old);
        MainActivity main = synced();
        Map<String, File> c = cloudFiles("Notepad");
        drive().files().update(c.get("/theirs.txt").getId(), new File().setModifiedTime(new DateTime(old + HOUR / 2)),
                ByteArrayContent.fromString("text/plain", "v2 cloud")).execute();
        put(c.get("/Ideas/").getId(), "new cloud.txt", "cloud", old);
        writeAt("mine.txt", "v2 local", old + HOUR / 2);
        writeAt("Ideas/Deep/new local.txt", "local", old);
        syncNow(main);
        Map<String, String> both = map("/Ideas/", "", "/Ideas/Deep/", "", "/Ideas/Deep/new local.txt", "local",
                "/Ideas/new cloud.txt", "cloud", "/Ideas/plan.txt", "plan", "/mine.txt", "v2 local", "/theirs.txt", "v2 cloud");
        assertEquals(both, cloud("Notepad"));
        assertEquals(both, local());
    }

    @Test
    public void aScheduledRunRefreshesTheShownListThroughItsBroadcast() throws Exception {
        MainActivity main = synced();
        put(app().prefs.getString("DriveNotepadFolderId", ""), "later.txt", "later", System.currentTimeMillis());
        WorkManager.getInstance(app()).enqueue(OneTimeWorkRequest.from(SyncWorker2.class));
        waitFor(() -> shownTitles(main).contains("later"));
    }

    @Test
    public void aNoteOrFolderDeletedOnOneSideGoesOnTheOther() throws Exception {
        long old = System.currentTimeMillis() - HOUR;
        writeAt("gone here.txt", "x", old);
        writeAt("gone there.txt", "y", old);
        writeAt("Old/a.txt", "a", old);
        writeAt("keep.txt", "k", old);
        MainActivity main = synced();
        new java.io.File(notesDir(), "gone here.txt").delete();
        util.FileUtils.deleteRecursively(new java.io.File(notesDir(), "Old"));
        // Deletions are made on both sides before one sync: a local note, a local folder with its
        // note, and a cloud note.
        drive().files().delete(cloudFiles("Notepad").get("/gone there.txt").getId()).execute();
        syncNow(main);
        assertEquals(map("/keep.txt", "k"), cloud("Notepad"));
        assertEquals(map("/keep.txt", "k"), local());
    }

    @Test
    public void renamesAndMovesOnEachSideAreRepeatedOnTheOther() throws Exception {
        long old = System.currentTimeMillis() - HOUR;
        // Each name becomes a note holding its last letter, for example In/e.txt with text "e".
        // Locally, a is renamed, b is moved into In and folder F becomes G. In the cloud, c is
        // renamed, folder H becomes K and d is moved into In.
        for (String n : new String[]{"a", "b", "c", "d", "In/e", "F/f", "H/h"}) writeAt(n + ".txt", n.substring(n.length() - 1), old);
        MainActivity main = synced();
        java.io.File dir = notesDir();
        assertTrue(new java.io.File(dir, "a.txt").renameTo(new java.io.File(dir, "a2.txt")));
        assertTrue(new java.io.File(dir, "b.txt").renameTo(new java.io.File(dir, "In/b.txt")));
        assertTrue(new java.io.File(dir, "F").renameTo(new java.io.File(dir, "G")));
        Map<String, File> c = cloudFiles("Notepad");
        drive().files().update(c.get("/c.txt").getId(), new File().setName("c2.txt")).execute();
        drive().files().update(c.get("/H/").getId(), new File().setName("K")).execute();
        // Null metadata with setAddParents and setRemoveParents moves the file without changing
        // its name or content.
        drive().files().update(c.get("/d.txt").getId(), null).setAddParents(c.get("/In/").getId())
                .setRemoveParents(c.get("/d.txt").getParents().get(0)).execute();
        syncNow(main);
        Map<String, String> both = map("/G/", "", "/G/f.txt", "f", "/K/", "", "/K/h.txt", "h",
                "/In/", "", "/In/b.txt", "b", "/In/d.txt", "d", "/In/e.txt", "e", "/a2.txt", "a", "/c2.txt", "c");
        assertEquals(both, cloud("Notepad"));
        assertEquals(both, local());
        // A later sync with one new note must leave the repeated renames and moves as they are.
        write("x.txt", "x");
        syncNow(main);
        both.put("/x.txt", "x");
        assertEquals(both, cloud("Notepad"));
        assertEquals(both, local());
    }

    @Test
    public void atFirstPairingTheNewerSideWinsByTenSecondBuckets() throws Exception {
        signIn();
        String root = cloudNotesFolder();
        // t is rounded down to a multiple of 10000 ms, 100 such buckets back. So t+1000 and t+9000
        // share a bucket, while t+20000 is two buckets later. In the shared bucket neither side
        // wins, and each side keeps its own text.
        long t = (System.currentTimeMillis() / 10000 - 100) * 10000;
        put(root, "cloud newer.txt", "cloud", t + 20000);
        writeAt("cloud newer.txt", "local", t);
        put(root, "local newer.txt", "cloud", t);
        writeAt("local newer.txt", "local", t + 20000);
        put(root, "same bucket.txt", "cloud", t + 1000);
        writeAt("same bucket.txt", "local", t + 9000);
        waitSync(launchMain());
        assertEquals(map("/cloud newer.txt", "cloud", "/local newer.txt", "local", "/same bucket.txt", "cloud"), cloud("Notepad"));
        assertEquals(map("/cloud newer.txt", "cloud", "/local newer.txt", "local", "/same bucket.txt", "local"), local());
    }

    @Test
    public void aCloudLockYoungerThanFiveMinutesStopsTheSyncAndHoldsNewRuns() throws Exception {
        writeAt("a.txt", "a", System.currentTimeMillis() - HOUR);
        MainActivity main = synced();
        String root = app().prefs.getString("DriveNotepadFolderId", "");
        // A finished sync leaves the lock property at "0".
        assertEquals("0", DriveHelper.getFileById(root).getProperties().get("LastLockTime"));
        // A lock 301000 ms old is just over five minutes old, so the sync goes ahead and b.txt
        // reaches the cloud.
        DriveHelper.updateProperties(root, Collections.singletonMap("LastLockTime", "" + (System.currentTimeMillis() - 301000)));
        write("b.txt", "b");
        syncNow(main);
        assertEquals(map("/a.txt", "a", "/b.txt", "b"), cloud("Notepad"));
        // A fresh lock makes the sync fail, and c.txt stays local.
        DriveHelper.updateProperties(root, Collections.singletonMap("LastLockTime", "" + System.currentTimeMillis()));
        write("c.txt", "c");
        syncNow(main);
        assertEquals(failure(R.string.failedGDriveIsLocked), ShadowToast.getTextOfLatestToast());
        assertEquals(map("/a.txt", "a", "/b.txt", "b"), cloud("Notepad"));
        // While the lock holds, asking again does not start the spinner.
        menu(main, R.id.action_sync);
        assertFalse(swipe(main).isRefreshing());
    }

    @Test
    public void duplicateCloudPathsDropTheCloudFolderAndTheNextSyncStartsAfresh() throws Exception {
        writeAt("a.txt", "a", System.currentTimeMillis() - HOUR);
        MainActivity main = synced();
        // A second a.txt in the same cloud folder gives two cloud notes with one path.
        put(app().prefs.getString("DriveNotepadFolderId", ""), "a.txt", "copy", System.currentTimeMillis());
        syncNow(main);
        assertEquals(failure(R.string.failedGDriveDuplicateFilesFound), ShadowToast.getTextOfLatestToast());
        assertEquals(null, DriveHelper.findFolderByName("Notepad"));
        syncNow(main);
        assertEquals(map("/a.txt", "a"), cloud("Notepad"));
    }

    @Test
    public void anUnreachableDriveFailsTheSyncAndKeepsItAsked() throws Exception {
        MainActivity main = synced();
        // The server is stopped here and again by stopServer after the test.
        server.stop();
        write("a.txt", "a");
        syncNow(main);
        assertEquals(failure(R.string.failedConnectionToGDrive), ShadowToast.getTextOfLatestToast());
        assertTrue(app().prefs.getBoolean("NeedSync", false));
    }

    @Test
    public void anAccountWithoutTheDriveScopeIsAskedForIt() {
        // The account is stored with no scopes and notes sync is forced on. The main screen must
        // then ask for the Drive scope with request code 0, and running the hub grants it.
        GoogleSignIn.store(app(), "tester@example.com", Collections.emptySet());
        DriveHelper.loadAccount(app());
        SyncWorker2.notesSyncEnabled = true;
        MainActivity main = launchMain();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, asked.requestCode);
        Robolectric.buildActivity(SignInHubActivity.class, asked.intent).setup();
        assertTrue(GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(app()), new Scope(DriveScopes.DRIVE)));
    }

    @Test
    public void passwordsDifferingWithTheSameDateStopTheSyncAndANewerOneDropsTheOtherSidesLockedNotes() throws Exception {
        signIn();
        String root = cloudNotesFolder();
        long now = System.currentTimeMillis();
        // Both password files carry the same PasswordCreated value but different passwords, so the
        // first sync fails.
        File ini = put(root, ".notepad.ini", "EncrypedPassword=theirs\nPasswordCreated=2024-01-01\n", now);
        put(root, "theirs.locked", "t", now);
        writeAt(".notepad.ini", "EncrypedPassword=mine\nPasswordCreated=2024-01-01\n", now - HOUR);
        writeAt("mine.locked", "m", now - HOUR);
        MainActivity main = launchMain();
        waitSync(main);
        assertEquals(failure(R.string.failedGDriveDiffPasswords), ShadowToast.getTextOfLatestToast());
        // A later PasswordCreated in the cloud makes the cloud side win. Its password file and
        // locked note replace the local ones, and mine.locked is gone afterwards.
        drive().files().update(ini.getId(), new File().setModifiedTime(new DateTime(now)),
                ByteArrayContent.fromString("text/plain", "EncrypedPassword=theirs\nPasswordCreated=2024-02-01\n")).execute();
        syncNow(main);
        Map<String, String> both = map("/.notepad.ini", "EncrypedPassword=theirs\nPasswordCreated=2024-02-01\n", "/theirs.locked", "t");
        assertEquals(both, cloud("Notepad"));
        assertEquals(both, local());
    }

    @Test
    public void aNotesFolderFoundEmptyIsFilledFromTheCloudAndABigLogStartsAnew() throws Exception {
        writeAt("a.txt", "a", System.currentTimeMillis() - HOUR);
        MainActivity main = synced();
        new java.io.File(notesDir(), "a.txt").delete();
        // The note is deleted and the log is filled with 1000001 zero bytes. The sync brings the
        // note back from the cloud, and the log then counts one run, so it was started anew.
        Files.write(new java.io.File(notesDir(), ".sync.log").toPath(), new byte[1000001]);
        menu(main, R.id.action_sync);
        waitSync(main);
        assertEquals(map("/a.txt", "a"), local());
        assertEquals(1, runs());
    }

    @Test
    public void newCloudFoldersWithNotesComeDownAndStayInTheCloud() throws Exception {
        MainActivity main = synced();
        String root = app().prefs.getString("DriveNotepadFolderId", "");
        Map<String, String> both = new TreeMap<>();
        // several, so that some child is met before its folder in the sync's hash map order
        for (int i = 0; i < 10; i++) {
            // Each folder holds one note, and every pair must end up present on both sides.
            String folder = drive().files().create(new File().setName("F" + i).setMimeType(FOLDER)
                    .setParents(Collections.singletonList(root))).execute().getId();
            put(folder, "n.txt", "n" + i, System.currentTimeMillis());
            both.putAll(map("/F" + i + "/", "", "/F" + i + "/n.txt", "n" + i));
        }
        syncNow(main);
        assertEquals(both, cloud("Notepad"));
        assertEquals(both, local());
    }

    @Test
    public void aCloudListingPageThatCannotBeReadFailsTheSyncAndDeletesNothing() throws Exception {
        signIn();
        String root = cloudNotesFolder();
        long old = System.currentTimeMillis() - HOUR;
        // 101 notes, the same on both sides and an hour old, so the listing of the root needs two
        // pages.
        for (int i = 0; i < 101; i++) {
            put(root, String.format("n%03d.txt", i), "n", old);
            writeAt(String.format("n%03d.txt", i), "n", old);
        }
        MainActivity main = launchMain();
        waitSync(main);
        Map<String, String> notes = local();
        // the network fails on the second page of the listing (the server sends 100 files a page)
        DriveHelper.driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), request -> request.setInterceptor(r -> {
            if (r.getUrl().getFirst("pageToken") != null) throw new IOException("connection reset");
        })).setRootUrl(server.getRootUrl()).build();
        syncNow(main);
        assertEquals(failure(R.string.failedConnectionToGDrive), ShadowToast.getTextOfLatestToast());
        // The local notes are unchanged, so the notes missing from the unread page were not taken
        // as deleted in the cloud.
        assertEquals(notes, local());
    }
}
