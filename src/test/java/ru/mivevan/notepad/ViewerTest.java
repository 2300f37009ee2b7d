/*
 * Opens the photo and video viewers from the Intent the main list starts when its only row is
 * tapped, then drives their buttons, menu and lifecycle, and checks list thumbnails. Images are
 * real PNG files written with ImageIO, while videos are plain files whose duration
 * ShadowMediaPlayer's media info provider supplies. Robolectric creates no real drawing surface,
 * so the tests call the video view's surface callbacks themselves where the viewer would gain or
 * lose its surface.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The photo and video viewers, opened from the main list as the app opens them, and list thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    static File png(String name, int width, int height) throws Exception {
        // TestNotes.write creates the file and its parent folders; ImageIO then overwrites it with
        // a width by height PNG.
        File file = TestNotes.write(name, "");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps the main list's only row and returns the Intent the app started. */
    static Intent openFromMainList() {
        MainActivity main = TestNotes.launchMain();
        TestNotes.tap(main, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    static void surface(VideoViewActivity viewer, boolean created) {
        // Calls every callback registered on the video view's fake surface holder, as the system
        // would when the surface appears or goes.
        for (SurfaceHolder.Callback callback : shadowOf(viewer.videoView).getFakeSurfaceHolder().getCallbacks())
            if (created) callback.surfaceCreated(viewer.videoView.getHolder());
            else callback.surfaceDestroyed(viewer.videoView.getHolder());
    }

    @Test
    public void photoViewerShowsTheImageItsPropertiesSharesAndDeletesIt() throws Exception {
        File cat = png("cat.png", 40, 30);
        Intent intent = openFromMainList();
        // The Intent points at the file through the app's content provider, by its path relative
        // to the notes folder.
        assertEquals(Uri.parse("content://ru.mivevan.notepad.provider/cat.png"), intent.getData());
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // The bitmap is shown at full size, 40 by 30.
        Bitmap shown = ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());

        viewer.findViewById(R.id.show_info).performClick();
        String info = ((TextView) TestNotes.shownDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.startsWith(cat.getPath()));

        viewer.findViewById(R.id.share).performClick();
        // The started Intent carries the send Intent in EXTRA_INTENT, whose stream is the Uri the
        // viewer was opened with.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(intent.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.delete).performClick();
        assertFalse(cat.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void videoViewerPlaysPausesAndShowsTheTime() throws Exception {
        TestNotes.write("clip.mp4", "not really a video");
        // Every data source reports 65000 ms of duration and no preparation delay, so the file's
        // content does not matter.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        Intent intent = openFromMainList();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        VideoViewActivity viewer = controller.get();
        // EMULATE makes calls in a wrong player state act as on a real player instead of failing
        // the test.
        shadowOf(viewer.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        TestNotes.idle();
        assertEquals("clip.mp4", viewer.getTitle().toString());
        assertTrue(viewer.mediaPlayer.isPlaying());
        assertEquals(65000, viewer.seekBar.getMax());
        surface(viewer, true);
        // After 2600 ms of looper time the text shows whole seconds, 00:02, against the 65000 ms
        // duration shown as 01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals("00:02/01:05", viewer.positionText.getText().toString());

        viewer.findViewById(R.id.play).performClick();
        assertFalse(viewer.mediaPlayer.isPlaying());
        // A pause and resume of the activity leaves a paused player paused, so the next click
        // starts it again.
        controller.pause().resume();
        viewer.findViewById(R.id.play).performClick();
        assertTrue(viewer.mediaPlayer.isPlaying());
        // Leaving and coming back takes the surface away and gives a new one.
        controller.pause().stop();
        surface(viewer, false);
        controller.restart().resume();
        surface(viewer, true);
        viewer.findViewById(R.id.play).performClick();
        assertTrue(viewer.mediaPlayer.isPlaying());
        // The rotate menu item locks the current orientation.
        shadowOf(viewer).clickMenuItem(R.id.action_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, viewer.getRequestedOrientation());
        controller.pause().stop().destroy();
        assertNull(viewer.mediaPlayer);
    }

    @Test
    public void lockedVideoReadPastWhatTheCacheWillHoldReturnsTheRest() throws Exception {
        TestNotes.write("clip.mp4", "0123456789");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = TestNotes.launchMain();
        EncryptionTest.createPassword("secret");
        // The file becomes locked under the password "secret", so the viewer must read its bytes
        // through mediaSource.
        EncryptionTest.lock(main, 0);
        TestNotes.tap(main, 0);
        VideoViewActivity viewer = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        byte[] buffer = new byte[64];
        // readAt runs on its own thread, bounded to 10 s, so a read that blocks fails the test
        // instead of hanging it.
        FutureTask<Integer> read = new FutureTask<>(() -> viewer.mediaSource.readAt(6, buffer, 0, 64));
        new Thread(read).start();
        // Asking for 64 bytes at offset 6 of the ten-byte content returns only the 4 left, "6789".
        assertEquals(4, (int) read.get(10, TimeUnit.SECONDS));
        assertEquals("6789", new String(buffer, 0, 4, StandardCharsets.US_ASCII));
        // No @After clears keys in this class, so the test clears them itself.
        FileCrypto.clearKeys();
    }

    @Test
    public void imageRowsShowTheirThumbnailAndLeaveNoRetryRunning() throws Exception {
        png("cat.png", 40, 30);
        TestNotes.write("b.txt", "x");
        MainActivity main = TestNotes.launchMain();
        ListView list = TestNotes.shownList(main.getWindow().getDecorView());
        // Item 1 is cat.png, after b.txt; only the image entry gets a thumbnail, and the row's
        // icon holds that same drawable object.
        FileListFactory.FileEntry cat = (FileListFactory.FileEntry) list.getAdapter().getItem(1);
        assertNotNull(cat.thumbnail);
        assertSame(cat.thumbnail, ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable());
        assertNull(((FileListFactory.FileEntry) list.getAdapter().getItem(0)).thumbnail);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s of looper time nothing is still scheduled, so no thumbnail retry is left
        // pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
