package app.notepad.listeners;

import android.graphics.Bitmap;

import storage.Note;

/**
 * Cache entry for a file's thumbnail.
 * Stores file size and modification date to detect changes, plus the bitmap.
 */
public final class ThumbnailCacheEntry {
    public long size;
    public long modified;
    public Bitmap thumbnail;
    
    public ThumbnailCacheEntry(Note file, Bitmap thumbnail) {
        this.size = file.length();
        this.modified = file.lastModified();
        this.thumbnail = thumbnail;
    }
    
    /**
     * An entry is stale once size or modification time differ; a change that keeps both equal goes
     * unnoticed.
     */
    public boolean matches(Note file) {
        return file.length() == this.size && file.lastModified() == this.modified;
    }
}
