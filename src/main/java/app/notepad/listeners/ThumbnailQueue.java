/*
 * Holds state shared between the UI and ThumbnailLoaderThread: the URIs waiting for thumbnails,
 * the Note for each URI, and the running loader thread or null.
 */
package app.notepad.listeners;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.Note;

public final class ThumbnailQueue {
    public static ThumbnailLoaderThread loader;

    /**
     * Both collections are synchronized wrappers, so each single call is atomic. A sequence of
     * calls is not.
     */
    public static Map<Uri, Note> pendingItems = Collections.synchronizedMap(new HashMap<>());
    public static List<Uri> pendingUris = Collections.synchronizedList(new ArrayList<>());
}
