/*
 * Background worker that empties the shared ThumbnailQueue. For each URI it builds a thumbnail
 * with VideoMetadata and stores it in ThumbnailLoader's cache.
 */
package app.notepad.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import storage.Note;

import ru.mivevan.notepad.ThumbnailLoader;

public final class ThumbnailLoaderThread extends Thread {
    @Override
    public final void run() {
        try {
            while (ThumbnailQueue.pendingUris.size() > 0) {
                // URIs are taken from the end of the list, so the most recently queued one is
                // processed first.
                int last = ThumbnailQueue.pendingUris.size() - 1;
                Uri uri = ThumbnailQueue.pendingUris.get(last);
                ThumbnailQueue.pendingUris.remove(last);
                Note treeNode = ThumbnailQueue.pendingItems.get(uri);
                try {
                    Bitmap bitmap = VideoMetadata.createThumbnail(context, treeNode, size);
                    // A null bitmap is not cached, but the item still leaves pendingItems.
                    if (bitmap != null)
                        ThumbnailLoader.thumbnailCache.put(uri, new ThumbnailCacheEntry(treeNode, bitmap));
                } finally {
                    // Runs even when thumbnail creation throws, so a failed URI does not stay
                    // pending.
                    ThumbnailQueue.pendingItems.remove(uri);
                }
            }
        } finally {
            // The shared loader reference is cleared whether the loop ends normally or by an
            // exception.
            ThumbnailQueue.loader = null;
        }
    }

    public ThumbnailLoaderThread(Context context, int size) {
        this.context = context;
        this.size = size;
    }

    public final Context context;
    public final int size;
}
