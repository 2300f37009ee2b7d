package ru.mivevan.notepad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

import util.FileUtils;
import storage.Note;

/**
 * Content provider for sharing note files with external applications
 */
public class NotepadContentProvider extends ContentProvider {
	// default columns to send to clients
	public static final String[] defaultProjection = {
			OpenableColumns.DISPLAY_NAME,
			OpenableColumns.SIZE
	};

	/**
	 * Returns information about a single file
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		// Always returns exactly one row. Requested columns other than name and size are dropped
		// rather than rejected.
		Note noteFile = resolveNoteFile(getContext(), uri);
		// A missing note (a stale Uri) gives no cursor, as ContentResolver.query does on failure.
		if (noteFile == null)
			return null;
		// column names of the result
		String[] columns;
		// values of the single result row
		Object[] values;

		// use default projection if the incoming projection argument is null
		if (projection == null) {
			projection = defaultProjection;
		}

		columns = new String[projection.length];
		values = new Object[projection.length];

		// index for column and value arrays
		int i = 0;

		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				columns[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = noteFile.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				columns[i] = OpenableColumns.SIZE;
				values[i++] = noteFile.length();
			}
		}

		// Trims both columns and value arrays down to the number of columns filled.
		String[] cols = new String[i];
		System.arraycopy(columns, 0, cols, 0, i);
		Object[] vals = new Object[i];
		System.arraycopy(values, 0, vals, 0, i);

		// Constructs a new cursor
		MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(vals);

		// Returns the cursor
		return cursor;
	}

	/**
	 * Gets the file for a given content: URI.
	 */
	public static Note resolveNoteFile(Context context, Uri uri) {
		// A null URI gives null. A URI with any other authority is handed to FileUtils.fromPath.
		if (uri == null)
			return null;

		if (!"ru.mivevan.notepad.provider".equals(uri.getAuthority()))
			return FileUtils.fromPath(context, uri.toString());

		String path = uri.toString().substring(37);
		// Both the raw and the percent-decoded forms are checked, so "%2E%2E" is rejected as well
		// as "..".
		if (hasParentSegment(path) || hasParentSegment(Uri.decode(path)))
			throw new IllegalArgumentException("Invalid path: " + uri);

		App app = (App) context.getApplicationContext();
		Note baseDir = app.dbFolder;
		// 11 is the length of "/__BACKUP__". The rest, still starting with "/", resolves against
		// the backup folder.
		if (path.startsWith("/__BACKUP__")) {
			path = path.substring(11);
			baseDir = app.backupFolder;
		}
		return FileUtils.findByPath(baseDir, path);
	}

	private static boolean hasParentSegment(String path) {
		// Both "/" and "\" count as separators.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment))
				return true;
		}
		return false;
	}

	/**
	 * This is the inverse of resolveNoteFile. The relative path is appended directly after the
	 * authority, so that method's fixed 37-character cut (the length of
	 * "content://ru.mivevan.notepad.provider") leaves the path with its leading "/".
	 */
	public static Uri buildUri(Context context, Note noteFile) {
		boolean isBackup = false;
		App app = (App) context.getApplicationContext();
		Note baseDir = app.dbFolder;
		if (FileUtils.isInside(noteFile, app.backupFolder)) {
			baseDir = app.backupFolder;
			isBackup = true;
		}

		String uriString = "content://" + "ru.mivevan.notepad.provider";
		if (isBackup) {
			uriString += "/__BACKUP__";
		}
		uriString += FileUtils.getRelativePath(noteFile, baseDir);
		return Uri.parse(uriString);
	}

	/**
	 * Returns a ParcelFileDescriptor that the client can use to read a file's
	 * contents.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Note noteFile = resolveNoteFile(getContext(), uri);
		if (noteFile == null)
			throw new FileNotFoundException(uri.toString());
		// Notes that are themselves content URIs are reopened through the resolver with the same
		// mode string.
		if (noteFile.getUri().getScheme().equals("content")) {
			return getContext().getContentResolver().openFileDescriptor(noteFile.getUri(), mode);
		}

		// "rw" creates the file but keeps its contents. "w" and "wt" both truncate. Any other mode
		// throws.
		int modeFlags = 0;
        if ("r".equals(mode)) {
        	modeFlags = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
        	modeFlags = ParcelFileDescriptor.MODE_WRITE_ONLY
        			| ParcelFileDescriptor.MODE_CREATE
        			| ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
        	modeFlags = ParcelFileDescriptor.MODE_WRITE_ONLY
        			| ParcelFileDescriptor.MODE_CREATE
        			| ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
        	modeFlags = ParcelFileDescriptor.MODE_READ_WRITE
        			| ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
        	modeFlags = ParcelFileDescriptor.MODE_READ_WRITE
        			| ParcelFileDescriptor.MODE_CREATE
        			| ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        return ParcelFileDescriptor.open(new File(noteFile.getUri().getPath()), modeFlags);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
	}

	/*
	 * Not supported by this content provider. The methods match the methods in 
	 * ContentProvider, and have their original signatures.
	 */

	/**  
	 * Deletes a record from the content provider. 
	 * Unsupported operation, throws an exception if called. 
	 */  
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {  
		throw new UnsupportedOperationException("Not yet implemented");  
	} 


	/**  
	 * Returns the content provider's MIME type for a content URI 
	 */ 
	@Override 
	public String getType(Uri uri) {
		Note noteFile = resolveNoteFile(getContext(), uri);
		if (noteFile == null)
			return null;
		// The extension is taken after the last dot. With no dot or an unknown extension the type
		// is "application/octet-stream".
		int i = noteFile.getName().lastIndexOf('.');
		if (i >= 0) {
			String s = noteFile.getName().substring(i + 1);
			s = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
			if (s != null)
				return s;
		}
		return "application/octet-stream";
	} 


	/**  
	 * Inserts a new row into the content provider. 
	 * Unsupported operation, throws an exception if called. 
	 */  
	@Override 
	public Uri insert(Uri uri, ContentValues values) {   
		throw new UnsupportedOperationException("Not yet implemented");  
	} 


	/**  
	 * Updates a row in the content provider. 
	 * Unsupported operation, throws an exception if called. 
	 */  
	@Override 
	public int update(Uri uri, ContentValues values, String selection, 
			String[] selectionArgs) {  
		throw new UnsupportedOperationException("Not yet implemented");  
	} 

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		return super.openAssetFile(uri, mode);
	}

	/**  
	 * Finishes setting up the provider
	 */  
	@Override
	public boolean onCreate() {
		return true;
	} 
}
