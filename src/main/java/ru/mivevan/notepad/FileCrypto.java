/*
 * Encrypts and decrypts notes, folders and their names with one AES key shared in static fields.
 * derivateKey or checkPassword fills in the key, salt and IV; clearKeys empties them, and isLocked
 * reports whether a key is present. Locked entries carry an encrypted, Base64 name ending in
 * ".locked". File content passes through cipher streams from openInputStream and openOutputStream.
 * The list and tree helpers walk folders recursively to collect, check, encrypt or decrypt
 * entries.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import storage.Note;
import util.FileUtils;

public final class FileCrypto {
	/**
	 * A null key means no password is active; every cipher call uses this key with the shared IV.
	 */
	public static SecretKeySpec key;
	public static byte[] iv;
	public static byte[] salt;
	
	/**
	 * Returns false for a missing or already plain node, or for a failure partway through.
	 * Otherwise it restores the plain name, decrypts the content or the subtree, and appends each
	 * restored node to decryptedNodes when that list is given.
	 */
	public static boolean decryptNode(Context context, Note node, ArrayList<Note> decryptedNodes) {
		if (node == null || !node.exists() || !App.isLocked(node)) {
			return false;
		}
		String nodeName = node.getName();
		try {
			// The plain name keeps a trash "_DEL_" stamp, which decodeName drops for display; like
			// decodeName, a name that can't be decrypted is kept as it is.
			String plainName = nodeName;
			try {
				plainName = decrypt(nodeName.replace(".locked", ""));
			} catch (RuntimeException e) {}
			// A name already taken in the parent gets a unique variant, so decryption never
			// overwrites an existing entry.
			String targetPath = FileUtils.uniqueFileName(node.parent, plainName, node.isDirectory());
			
			UiUtils.log(targetPath);
			// A folder is renamed in place, then each child is decrypted on its own; a child
			// failure doesn't stop its siblings or change the folder's result.
			if (node.isDirectory()) {
				// Folder
				node.renameTo(targetPath);
				Note[] list = node.listFiles();
				if (decryptedNodes != null) {
					decryptedNodes.add(node);
				}
				for (Note child : list) {
					decryptNode(context, child, decryptedNodes);
				}
			} else {
				// File
				Note newNode = node.parent.createFile("*/*", targetPath);
				try (InputStream in = openInputStream(context, node);
						 OutputStream out = openOutputStream(context, newNode)) {
					FileUtils.copyStream(in, out);
					node.delete();
					node = newNode;
					if (decryptedNodes != null) {
						decryptedNodes.add(node);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// a failed copy is dropped while the locked file is still there, and the node stays locked
					if (node != newNode) {
						newNode.delete();
						return false;
					}
				}
			}
			// A sidecar "<name>.ini" next to the node follows the node's new name.
			Note ini = node.parent.findFile(nodeName + ".ini");
			if (ini != null) {
				ini.renameTo(targetPath + ".ini");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Returns false for a missing or already locked node, or when a copy or any child fails. With
	 * canRecurs false, a folder is only renamed and its children stay as they are.
	 */
	public static boolean encryptNode(Context context, Note node, boolean canRecurs) {
		if (node == null || !node.exists() || App.isLocked(node)) {
			return false;
		}
		String nodeName = node.getName();
		// Derived from the current name before the original is removed, so a clash with an
		// existing locked name gets a numbered variant.
		String filename = uniqueLockedName(node.parent, nodeName, node.isDirectory());
		UiUtils.log(filename);
		if (!node.isDirectory()) {
			// File
			Note newNode = node.parent.createFile("*/*", filename);
			try (InputStream in = openInputStream(context, node);
					 OutputStream out = openOutputStream(context, newNode)) {
				FileUtils.copyStream(in, out);
			} catch (IOException e) {
				e.printStackTrace();
				newNode.delete();
				return false;
			}
			node.delete();
			node = newNode;
		} else {
			if (canRecurs) {
				Note[] nodes = node.listFiles();
				// .ini files go after the other entries
				Arrays.sort(nodes, new Comparator<Note>() {
						@Override
						public int compare(Note first, Note second) {
							String n1 = first.getName();
							String n2 = second.getName();
							if (n1.endsWith(".ini") == n2.endsWith(".ini")) {
								return n1.compareTo(n2);
							}
							if (n1.endsWith(".ini")) {
								return 1;
							}
							return -1;
						}
					});
				// Already locked children are skipped. The first child that fails stops the walk,
				// leaving the folder itself unrenamed.
				for (Note child : nodes) {
					if (child.exists() && !App.isLocked(child)) {
						if (!encryptNode(context, child, true)) {
							return false;
						}
					}
				}
			}
			// The folder is renamed only after its children, so the children keep the folder they
			// were listed in during the walk.
			node.renameTo(filename);
		}
		Note ini = node.parent.findFile(nodeName + ".ini");
		if (ini != null) {
			ini.renameTo(filename + ".ini");
		}
		return true;
	}
	
	/**
	 * URL-safe, unpadded, unwrapped Base64, so the result can be used as a file name.
	 */
	public static String toBase64(byte[] data) {
		return new String(Base64.encode(data, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), StandardCharsets.UTF_8);
	}
	
	public static String encrypt(String data) {
		return toBase64(aesCrypt(data.getBytes(StandardCharsets.UTF_8), true));
	}
	
	public static byte[] fromBase64(String data) {
		return Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}
	
	public static String decrypt(String data) {
		return new String(aesCrypt(fromBase64(data), false), StandardCharsets.UTF_8);
	}
	
	/**
	 * Runs a single AES/CBC pass with the shared key and IV. A wrong key or corrupt data surfaces
	 * as a RuntimeException wrapping the security error.
	 */
	public static byte[] aesCrypt(byte[] input, boolean isEncrypt) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("This is unconceivable!", e);
		}
	}
	
	/**
	 * Salt and IV are generated only when absent. checkPassword loads stored ones first, so the
	 * same password gives the same key again. The key is 256 bits from PBKDF2-HMAC-SHA1 with 100
	 * iterations.
	 */
	public static void derivateKey(String password) {
		if (salt == null) {
			salt = new byte[32];
			new SecureRandom().nextBytes(salt);
		}
		if (iv == null) {
			iv = new byte[16];
			new SecureRandom().nextBytes(iv);
		}
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 100, 256);
		try {
			SecretKey secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
			key = new SecretKeySpec(secretKey.getEncoded(), "AES");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * "Locked" here means no key is loaded, not that a file is encrypted.
	 */
	public static boolean isLocked() {
		return key == null;
	}
	
	public static void deleteLocked(Note node) {
		ArrayList<Note> nodes = new ArrayList<Note>();
		collectEncrypted(node, nodes);
		for (Note n : nodes) {
			if (n.exists()) {
				n.delete();
			}
		}
	}
	
	public static void clearKeys() {
		iv = null;
		salt = null;
		key = null;
	}
	
	// Format: salt]iv]encrypted password
	public static String createVerifier(String password) {
		// The key, salt and IV must already be set by derivateKey. The verifier is the password
		// encrypted with itself.
		byte[] encrypted = aesCrypt(password.getBytes(StandardCharsets.UTF_8), true);
		return toBase64(salt) + "]" + toBase64(iv) + "]" + toBase64(encrypted);
	}
	
	/**
	 * Loads the stored salt and IV into the shared fields, derives a key from pass and decrypts
	 * the verifier. A match leaves the key loaded for later calls. A mismatch, decrypt error or
	 * malformed string clears every key field. The URL-safe Base64 alphabet has no ']', so the
	 * three-way split is unambiguous.
	 */
	public static boolean checkPassword(String pass, String encrypted) {
		String[] parts = encrypted.split("]");
		if (parts.length != 3) {
			return false;
		}
		salt = fromBase64(parts[0]);
		iv = fromBase64(parts[1]);
		byte[] verifier = fromBase64(parts[2]);
		try {
			derivateKey(pass);
			if (new String(aesCrypt(verifier, false), StandardCharsets.UTF_8).equals(pass)) {
				return true;
			} else {
				clearKeys();
				return false;
			}
		} catch (Exception e) {
			clearKeys();
			return false;
		}
	}
	
	/**
	 * First tries the encrypted full name. If that is taken, it numbers the decoded base name,
	 * e.g. "notes.txt" becomes "notes - 1.txt", "notes - 2.txt" and so on. It gives up at 99, and
	 * then returns the last name tried even if that name exists.
	 */
	public static String uniqueLockedName(Note dbFolder, String base, boolean isDir) {
		String decoded = decodeName(base, isDir);
		String[] pair = FileUtils.splitFileName(decoded, isDir);
		String baseName = pair[0];
		String ext = pair[1];
		String filename = encrypt(base) + ".locked";
		int i = 1;
		while (i < 100 && dbFolder.findFile(filename) != null) {
			filename = encrypt(baseName + " - " + i + ext) + ".locked";
			i++;
		}
		return filename;
	}
	
	/**
	 * Decrypts only when a key is loaded; a name that can't be decrypted is kept. The trash stamp
	 * is then removed for display.
	 */
	public static String decodeName(String name, boolean isDir) {
		if (name.endsWith(".locked") && !isLocked()) {
			try {
				name = decrypt(name.replace(".locked", ""));
			} catch (RuntimeException e) {}
		}
		return TrashFragment.restoreFileName(name, isDir);
	}
	
	/**
	 * Decodes each path segment, treating every segment but the last as a folder. Empty segments
	 * are skipped, so "/a/b" splits into "", "a", "b" and rebuilds as "/" + decoded a + "/" +
	 * decoded b.
	 */
	public static String getDisplayPath(String name) {
		if (isLocked()) {
			return name;
		} else {
			if (name.contains("/")) {
				String[] split = name.split("/");
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < split.length; i++) {
					if (!split[i].isEmpty()) {
						b.append("/");
						b.append(decodeName(split[i], i < split.length - 1));
					}
				}
				return b.toString();
			} else {
				return decodeName(name, false);
			}
		}
	}
	
	public static InputStream openInputStream(Context context, Note note) {
		// without the key a locked note is not opened at all
		if (App.isLocked(note) && isLocked()) {
			return null;
		}
		InputStream in = FileUtils.openInputStream(context, note);
		// A cipher stream decrypts lazily as it is read, so a wrong key shows up only while
		// reading or at close.
		if (App.isLocked(note)) {
			if (isLocked()) {
				return null;
			}
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
				in = new CipherInputStream(in, cipher);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("This is unconceivable!", e);
			}
		}
		return in;
	}
	
	public static OutputStream openOutputStream(Context context, Note note) {
		// without the key a locked note is not opened at all (opening it would empty it)
		if (App.isLocked(note) && isLocked()) {
			return null;
		}
		OutputStream out = FileUtils.openOutputStream(context, note);
		if (App.isLocked(note)) {
			if (isLocked()) {
				return null;
			}
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				// The final padded block is written only when this stream is closed, so callers
				// must close it.
				out = new CipherOutputStream(out, cipher);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("This is unconceivable!", e);
			}
		}
		return out;
	}
	
	public static String[] splitName(String name, boolean isDir) {
		return FileUtils.splitFileName(decodeName(name, isDir), isDir);
	}
	
	/**
	 * Labels the folder that holds item relative to root, and returns "" for root itself or for
	 * missing nodes. With withParents each ancestor below root is prefixed with " > ", e.g. "Work
	 * > Drafts".
	 */
	public static String buildPathLabel(Note root, Note item, boolean withParents) {
		if (!item.exists() || !root.exists()) {
			return "";
		}
		if (!item.isDirectory()) {
			item = item.parent;
		}
		if (item == root) {
			return "";
		}
		String r = decodeName(item.getName(), true);
		// A name still ending in ".locked" couldn't be decoded, and only that suffix is cut off.
		if (r.endsWith(".locked")) {
			r = r.substring(0, r.length() - 7);
		}
		if (withParents) {
			StringBuilder b = new StringBuilder(r);
			if (withParents) {
				while ((item = item.parent) != root && item != null) {
					b.insert(0, " > ");
					b.insert(0, decodeName(item.getName(), true));
				}
			}
			r = b.toString();
		}
		return r;
	}

	/**
	 * Appends locked entries depth-first and also descends into locked folders, so each folder is
	 * added before anything inside it.
	 */
	public static void collectEncrypted(Note node, ArrayList<Note> out) {
		Note[] nodes = node.listFiles();
		for (Note n : nodes) {
			if (App.isLocked(n)) {
				out.add(n);
			}
			if (n.isDirectory()) {
				collectEncrypted(n, out);
			}
		}
	}
	
	public static boolean hasEncryptedChild(Note item) {
		if (item.isDirectory()) {
			Note[] nodes = item.listFiles();
			for (Note n : nodes) {
				if (App.isLocked(n)) {
					return true;
				}
				if (n.isDirectory()) {
					if (hasEncryptedChild(n)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean checkAccessDenied(Context c, Note item) {
		if (FileCrypto.isLocked() && App.isLocked(item)) {
			UiUtils.showToast(c, c.getString(R.string.access_denied), Toast.LENGTH_SHORT);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean checkChildAccessDenied(Context c, Note item) {
		if (FileCrypto.isLocked() && FileCrypto.hasEncryptedChild(item)) {
			UiUtils.showToast(c, c.getString(R.string.child_access_denied), Toast.LENGTH_SHORT);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Success is judged by scanning again for locked entries afterwards, not by decryptList's
	 * result. Any entry left locked makes it false.
	 */
	public static boolean decryptAll(Context c, Note dbFolder, ArrayList<Note> decryptedNodes) {
		ArrayList<Note> nodes = new ArrayList<Note>();
		FileCrypto.collectEncrypted(dbFolder, nodes);
		FileCrypto.decryptList(c, nodes, decryptedNodes);
		nodes.clear();
		FileCrypto.collectEncrypted(dbFolder, nodes);
		return nodes.isEmpty();
	}
	
	/**
	 * Returns true if at least one node was decrypted; each node is tried whatever happened to the
	 * ones before it.
	 */
	public static boolean decryptList(Context c, ArrayList<Note> nodes, ArrayList<Note> out) {
		boolean success = false;
		for (int i = 0; i < nodes.size(); i++) {
			success = FileCrypto.decryptNode(c, nodes.get(i), out) || success;
		}
		return success;
	}
	
	/**
	 * Walks the list from its last entry to its first and returns true if any single node was
	 * encrypted.
	 */
	public static boolean encryptList(Context c, ArrayList<Note> nodes, boolean canRecurs) {
		boolean success = false;
		for (int i = nodes.size() - 1; i >= 0; i--) {
			success = FileCrypto.encryptNode(c, nodes.get(i), canRecurs) || success;
		}
		return success;
	}
}
