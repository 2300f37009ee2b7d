package app.notepad.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.Collection;
import java.util.Collections;

import ru.mivevan.notepad.BitmapLoader;
import ru.mivevan.notepad.NoteFragment;

import files.Note;

/**
 * Builds drawables from bitmaps of files resolved relative to this note. b() reports "file" as the
 * only supported kind.
 */
public final class FileThumbnailProvider extends b6.o_2 {
    public final Context context;
    public final Note file;

    public FileThumbnailProvider(Context context, Note file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public Collection<String> b() { return Collections.singleton("file"); }

    @Override
    public b6.j_2 a(String url) {
        Note file = NoteFragment.resolveFileUri(context, this.file, url);
        // Each call loads the bitmap anew; nothing is cached here.
        Bitmap bitmap = BitmapLoader.loadBitmap(context, file);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return new b6.j_2.b_2(drawable);
    }
}
