/*
 * Implements the Note operations for items on the local file system by delegating each one to the
 * wrapped java.io.File. Listing and creating wrap each child in a new FileNote whose parent is
 * this instance. renameTo swaps the wrapped file, so the instance keeps standing for the item
 * after the rename.
 */
package storage;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/** A note or folder backed by a {@link File}: internal and external app storage, the trash. */
public class FileNote extends Note {
    public File file;

    public FileNote(Note parent, File file) {
        super(parent);
        this.file = file;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public String getType() {
        if (file.isDirectory())
            return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is lowercased before lookup, e.g. "a.TXT" yields text/plain; a name with
        // no dot or an unknown extension gets application/octet-stream.
        String mime = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public Note[] listFiles() {
        File[] files = file.listFiles();
        // File.listFiles gives null for a non-folder or on an I/O error; both become an empty
        // array.
        if (files == null)
            return new Note[0];
        Note[] children = new Note[files.length];
        for (int i = 0; i < files.length; i++)
            children[i] = new FileNote(this, files[i]);
        return children;
    }

    @Override
    public Note findFile(String name) {
        File child = new File(file, name);
        // Checks the path directly instead of listing all children as Note.findFile does.
        return child.exists() ? new FileNote(this, child) : null;
    }

    @Override
    public Note createFile(String mime, String name) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (ext != null && !name.toLowerCase().endsWith("." + ext))
            name += "." + ext;
        File child = new File(file, name);
        try {
            // createNewFile returns false for an existing file, and a FileNote for that file is
            // still returned.
            child.createNewFile();
            return new FileNote(this, child);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Note createDirectory(String name) {
        File child = new File(file, name);
        // An existing folder is reused; null only when the path is not a folder and mkdir fails.
        return child.isDirectory() || child.mkdir() ? new FileNote(this, child) : null;
    }

    @Override
    public boolean delete() {
        return delete(file);
    }

    private static boolean delete(File f) {
        // Depth first: contents go before the folder, failures of children are ignored, and only
        // the final delete decides the result.
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        return f.delete();
    }

    @Override
    public boolean renameTo(String name) {
        File target = new File(file.getParentFile(), name);
        // An existing target makes the rename fail instead of replacing that item.
        if (target.exists() || !file.renameTo(target))
            return false;
        file = target;
        return true;
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean setLastModified(long time) {
        return file.setLastModified(time);
    }
}
