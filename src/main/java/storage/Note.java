package storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;

import ru.mivevan.notepad.FileCrypto;

/**
 * A note or folder of the notes storage: a plain file ({@link FileNote}), a document of a
 * storage-access-framework tree ({@link TreeNote}) or one single content Uri
 * ({@link ProviderNoteFile}). Two instances are equal when their Uris are.
 */
public abstract class Note {
    /** The folder this instance was listed from or created in; null for a root. */
    public Note parent;

    protected Note(Note parent) {
        this.parent = parent;
    }

    public static Note fromFile(File file) {
        return new FileNote(null, file);
    }

    /** A tree Uri gives a {@link TreeNote}, any other Uri a {@link ProviderNoteFile}. */
    public static Note fromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return fromFile(new File(uri.getPath()));
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && "tree".equals(segments.get(0)))
            return new TreeNote(context, uri);
        return new ProviderNoteFile(context, uri);
    }

    public abstract boolean exists();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    /** The stored (possibly encrypted) name. */
    public abstract String getName();

    public abstract Uri getUri();

    /** The MIME type, or null for a folder. */
    public abstract String getType();

    public abstract long length();

    public abstract long lastModified();

    /** Children, each with this instance as its parent; empty for a file. */
    public abstract Note[] listFiles();

    /** The child with this name, or null. */
    public Note findFile(String name) {
        for (Note child : listFiles())
            if (name.equals(child.getName()))
                return child;
        return null;
    }

    /** A known MIME type appends its extension to the name; "*&#47;*" keeps the name as is. */
    public abstract Note createFile(String mime, String name);

    public abstract Note createDirectory(String name);

    /** Deletes a folder with its contents. */
    public abstract boolean delete();

    /** Renames in place; this instance then stands for the renamed item. */
    public abstract boolean renameTo(String name);

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public boolean setLastModified(long time) {
        return false;
    }

    /** The name as shown to the user. */
    public String getTitle() {
        return FileCrypto.decodeName(getName(), isDirectory());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Note && getUri().equals(((Note) o).getUri());
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }
}
