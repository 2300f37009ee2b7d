/*
 * Adapts a storage-access-framework DocumentFile to Note, with nearly every method delegating
 * straight to it. Children returned by listFiles, createFile and createDirectory are wrapped with
 * this note as their parent. Their parent chain therefore leads back to the tree root, and
 * FileUtils.walk and getRelativePath follow that chain. The tree-Uri constructor builds that root
 * with a null parent.
 */
package storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/** A document of a storage-access-framework tree, worked through {@link DocumentFile}. */
public class TreeNote extends Note {
    public final DocumentFile document;

    public TreeNote(Context context, Uri treeUri) {
        // The tree's root has no parent, so relative paths end here.
        this(null, DocumentFile.fromTreeUri(context, treeUri));
    }

    public TreeNote(Note parent, DocumentFile document) {
        super(parent);
        this.document = document;
    }

    private Note child(DocumentFile child) {
        // A null from DocumentFile, such as a failed create, stays null instead of being wrapped.
        return child == null ? null : new TreeNote(this, child);
    }

    @Override
    public boolean exists() {
        return document.exists();
    }

    @Override
    public boolean isDirectory() {
        return document.isDirectory();
    }

    @Override
    public boolean isFile() {
        return document.isFile();
    }

    @Override
    public String getName() {
        return document.getName();
    }

    @Override
    public Uri getUri() {
        return document.getUri();
    }

    @Override
    public String getType() {
        return document.getType();
    }

    @Override
    public long length() {
        return document.length();
    }

    @Override
    public long lastModified() {
        return document.lastModified();
    }

    @Override
    public Note[] listFiles() {
        // Each entry is wrapped in the same order, so the result has one Note per listed document.
        DocumentFile[] documents = document.listFiles();
        Note[] children = new Note[documents.length];
        for (int i = 0; i < documents.length; i++)
            children[i] = child(documents[i]);
        return children;
    }

    @Override
    public Note createFile(String mime, String name) {
        // Returns null when the provider refuses to create the file.
        return child(document.createFile(mime, name));
    }

    @Override
    public Note createDirectory(String name) {
        return child(document.createDirectory(name));
    }

    @Override
    public boolean delete() {
        return document.delete();
    }

    @Override
    public boolean renameTo(String name) {
        return document.renameTo(name);
    }

    @Override
    public boolean canRead() {
        return document.canRead();
    }

    @Override
    public boolean canWrite() {
        return document.canWrite();
    }
}
