/*
 * Reads a video's size and rotation and makes thumbnails, using MediaMetadataRetriever over a data
 * source chosen per file. Locked files use a CachedSourceStream and others a FileMediaDataSource.
 * MetadataRetriever adds close() so source and retriever can share try-with-resources, which
 * closes them in reverse order. Any failure is printed and leaves default values.
 */
package app.notepad.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;

import storage.Note;

public final class VideoMetadata {

    /**
     * These fields stay 0 when video is unsupported or reading fails. They are set one by one, so
     * a failure midway keeps the ones already read.
     */
    public int width;
    public int height;
    public int rotation;

    public VideoMetadata(Context context, Note file) {
        if (!UiUtils.isVideoSupported()) {
            return;
        }
        // Try-with-resources closes in reverse order, so the retriever is released before its
        // source.
        try (var mediaDataSource = App.isLocked(file) ? new CachedSourceStream(context, file, false) : new FileMediaDataSource(context, file);
             var retriever = new MetadataRetriever()) {
            retriever.setDataSource(mediaDataSource);
            // Get video properties
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            final int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap createThumbnail(Context context, Note file, int size) {
        if (!UiUtils.isVideoSupported()) {
            return null;
        }
        Bitmap thumbnail = null;
        // The source outlives the inner block, so it closes after the retriever is released.
        try (var mediaDataSource = App.isLocked(file) ? new CachedSourceStream(context, file, false) : new FileMediaDataSource(context, file)) {
            try (var retriever = new MetadataRetriever()) {
                retriever.setDataSource(mediaDataSource);
                // A negative time lets the retriever pick any frame
                final var frame = retriever.getFrameAtTime(-1);
                if (frame != null) {
                    // Only shrinks and keeps the aspect ratio: a 1920x1080 frame at size 480
                    // becomes 480x270. A size of 0 or less keeps the frame unscaled.
                    if ((size > 0) && (frame.getWidth() > size)) {
                        thumbnail = Bitmap.createScaledBitmap(frame, size, frame.getHeight() * size / frame.getWidth(), true);
                    } else {
                        thumbnail = frame;
                    }
                }
            } catch (final Exception e) {
                // A failed release drops the frame as well
                thumbnail = null;
                e.printStackTrace();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return thumbnail;
    }
    
    /**
     * Maps close() to release(), so try-with-resources frees the retriever's resources.
     */
    public static final class MetadataRetriever extends MediaMetadataRetriever {

        @Override
        public final void close() throws IOException {
            release();
        }
    }
}
