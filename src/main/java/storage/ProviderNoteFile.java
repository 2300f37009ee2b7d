/*
 * Wraps one content Uri as a childless, parentless Note. Name, size, modification time and write
 * flags come from the provider's row through query and queryLong. Existence and readability are
 * tested by opening a read descriptor. Delete, rename and the write test take the
 * DocumentsContract path when the Uri is a document Uri, and a plain ContentResolver call
 * otherwise. renameTo may replace uri, so every later call uses the renamed item.
 */
package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

/**
 * One single content Uri opened through the ContentResolver. It has no children: the folder
 * operations answer empty, null or false.
 */
public class ProviderNoteFile extends Note {
    public final Context context;
    /**
     * Not final because renameTo stores the Uri the provider returns for the renamed document.
     */
    public Uri uri;

    public ProviderNoteFile(Context context, Uri uri) {
        // Passes null where TreeNote passes its parent, so FileUtils.getPropertiesFile finds no
        // sidecar for this note.
        super(null);
        this.context = context;
        this.uri = uri;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /** Reads one column of the Uri's row; null when the provider has no such column or row. */
    private String query(String column) {
        // With a null projection every column is fetched, and only the first row is read. Any
        // exception the provider throws also ends in null.
        try (Cursor c = resolver().query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst())
                return null;
            int i = c.getColumnIndex(column);
            // getColumnIndex gives -1 for an absent column, which is treated like a SQL NULL.
            return i < 0 || c.isNull(i) ? null : c.getString(i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or non-numeric value gives 0. For example, a provider without a SIZE column makes
     * length() return 0.
     */
    private long queryLong(String column) {
        String value = query(column);
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isDocument() {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    @Override
    public boolean exists() {
        // A descriptor that opens proves the Uri exists and is readable. try-with-resources closes
        // it at once.
        try (AssetFileDescriptor fd = resolver().openAssetFileDescriptor(uri, "r")) {
            return fd != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isFile() {
        // This never reports a directory, so anything that opens counts as a file.
        return exists();
    }

    @Override
    public String getName() {
        String name = query(OpenableColumns.DISPLAY_NAME);
        // Falls back to the Uri's last path segment when the provider gives no display name.
        return name != null ? name : uri.getLastPathSegment();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getType() {
        return resolver().getType(uri);
    }

    @Override
    public long length() {
        return queryLong(OpenableColumns.SIZE);
    }

    @Override
    public long lastModified() {
        return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
    }

    @Override
    public Note[] listFiles() {
        return new Note[0];
    }

    @Override
    public Note findFile(String name) {
        return null;
    }

    @Override
    public Note createFile(String mime, String name) {
        return null;
    }

    @Override
    public Note createDirectory(String name) {
        return null;
    }

    @Override
    public boolean delete() {
        try {
            // A non-document Uri counts as deleted only when the provider reports at least one
            // removed row.
            return isDocument() ? DocumentsContract.deleteDocument(resolver(), uri)
                    : resolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean renameTo(String name) {
        // Only document Uris can be renamed through DocumentsContract.
        if (!isDocument())
            return false;
        try {
            Uri renamed = DocumentsContract.renameDocument(resolver(), uri, name);
            if (renamed == null)
                return false;
            // The provider may return a different Uri after a rename. Keeping the old one would
            // point later queries at a missing document.
            uri = renamed;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canRead() {
        return exists();
    }

    @Override
    public boolean canWrite() {
        // Documents are checked through their flags column. A missing column gives 0, so
        // canWrite() returns false.
        if (isDocument())
            return (queryLong(DocumentsContract.Document.COLUMN_FLAGS)
                    & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
        // Opens in append mode, which tests write access without truncating the content.
        try (AssetFileDescriptor fd = resolver().openAssetFileDescriptor(uri, "wa")) {
            return fd != null;
        } catch (Exception e) {
            return false;
        }
    }
}
