/*
 * Keeps the signed-in Google account and the Drive client in static fields shared across the app,
 * and wraps a few Drive calls: finding a folder by name or by a custom property, fetching a file's
 * metadata and updating its custom properties. driveService must be set before any lookup runs;
 * DriveSignInListener builds it. Each wrapper catches every exception and prints it, then returns
 * null (or false for updateProperties), so a failed request and a missing folder look the same to
 * the caller.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Map;

public final class DriveHelper {

	public static GoogleSignInAccount signedInAccount;
	public static Drive driveService;

	/**
	 * Reads the stored account only when none is cached.
	 */
	public static void loadAccount(Context context) {
		if (signedInAccount == null) {
			signedInAccount = GoogleSignIn.getLastSignedInAccount(context);
		}

		// With no account, the client is dropped as well; a cached account leaves any existing
		// driveService in place.
		if (signedInAccount == null)
			driveService = null;
	}

	public static void init(Activity activity) {
		loadAccount(activity.getApplicationContext());
	}

	// quotes and backslashes must be escaped inside Drive query literals
	private static String escapeQueryValue(String value) {
		if (value == null)
			return null;

		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; for example a\b's becomes a\\b\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Searches only non-trashed folders directly under the Drive root whose name matches exactly.
	 */
	public static File findFolderByName(String name) {
		File result = null;

		try {
			FileList response = driveService.files().list()
					.setSpaces("drive")
					.setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQueryValue(name) + "' and 'root' in parents and not trashed")
					.setFields("files(id, name, parents)")
					.execute();

			for (File file: response.getFiles()) {
				// Keeps the match with the fewest parents; on a tie the earlier one stays. For
				// example, a file with 1 parent replaces a kept one with 2, but another with 1
				// does not.
				if (result == null || result.getParents().size() > file.getParents().size())
					result = file;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Matches a non-trashed folder anywhere in Drive whose custom property
	 * <systemNameProperty>.systemName equals systemName; when several carry the tag, the first one
	 * returned wins.
	 */
	public static File findFolderBySystemName(String systemName, String systemNameProperty) {
		File result = null;

		String query = "mimeType = 'application/vnd.google-apps.folder'" +
				" and properties has { key = '" + escapeQueryValue(systemNameProperty) + ".systemName' and value = '" + escapeQueryValue(systemName) + "' } and not trashed";

		try {
			FileList response = driveService.files().list()
					.setSpaces("drive")
					.setQ(query)
					.setFields("files(id, name, parents)")
					.execute();

			if (response != null && response.getFiles().size() > 0)
				result = response.getFiles().get(0);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only id, properties and trashed are requested, so the other fields of the returned File are
	 * not filled.
	 */
	public static File getFileById(String id) {
		File result = null;

		try {
			result = driveService.files().get(id)
					.setFields("id, properties, trashed")
					.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends a metadata-only update that carries just the properties map; it returns true once
	 * execute succeeds and false after any exception.
	 */
	public static boolean updateProperties(String id, Map<String, String> properties) {
		try {
			File metadata = new File();
			metadata.setProperties(properties);

			metadata = driveService.files().update(id, metadata)
					.setFields("id, properties")
					.execute();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
