/*
 * Lets Markwon load images for file links in a rendered note. Each URL is resolved against the
 * note being shown, decoded into a bitmap, and returned as a finished drawable.
 */
package app.notepad.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.util.Collection;
import java.util.Collections;

import io.noties.markwon.image.ImageItem;
import io.noties.markwon.image.SchemeHandler;

import ru.mivevan.notepad.ThumbnailLoader;
import ru.mivevan.notepad.NoteFragment;

import storage.Note;

/**
 * Builds drawables from bitmaps of files resolved relative to this note. supportedSchemes() reports
 * "file" as the only supported kind.
 */
public final class FileThumbnailProvider extends SchemeHandler {
    public final Context context;
    public final Note file;

    public FileThumbnailProvider(Context context, Note file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public Collection<String> supportedSchemes() { return Collections.singleton("file"); }

    @Override
    public ImageItem handle(String url, Uri uri) {
        // Resolution uses the note given at construction, so the same relative URL can point to
        // different files in different notes. The uri argument is not used.
        Note file = NoteFragment.resolveFileUri(context, this.file, url);
        Bitmap bitmap = ThumbnailLoader.loadBitmap(context, file);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // withResult hands back an already loaded drawable, so the bitmap is loaded synchronously
        // inside handle().
        return ImageItem.withResult(drawable);
    }
}
