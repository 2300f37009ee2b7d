package util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.NotepadContentProvider;
import ru.mivevan.notepad.R;
import storage.FileNote;
import storage.Note;

/**
 * File helpers over {@link Note}: paths, names, moves and copies, streams, the ".ini" sidecar that
 * holds a note's labels, colour and folder sort settings, and the colour tables.
 */
public final class FileUtils {

    /**
     * The palette names; an index into them is what ThemePrimaryColor, ThemeAccentColor,
     * DefFolderColor and a sidecar's "color" store. Theme keys are these names lower case without
     * spaces (App registers "deeppurple_lightblue" as R.style.DeepPurple_LightBlue).
     */
    public static final String[] colorNames = {
            "Red", "Pink", "Purple", "Deep Purple", "Indigo", "Blue", "Light Blue", "Cyan",
            "Teal", "Green", "Light Green", "Lime", "Yellow", "Amber", "Orange", "Deep Orange",
            "Brown", "Gray", "Blue Gray", "White"};

    /**
     * One row per colour name (Material palette). Columns: 0 A400, 1 A200 (the accent in day
     * mode), 2 A700, 3 A100 (the accent in night mode), then the shades 400, 500, 600, 700, 800,
     * 900 in columns 4 to 9. Brown, Gray and Blue Gray have no accent shades: their columns 0-3
     * hold light shades. White turns black from column 8 on, for the dark palettes.
     */
    public static final int[][] colorPalette = {
            {0xFFFF1744, 0xFFFF5252, 0xFFD50000, 0xFFFF8A80, 0xFFEF5350, 0xFFF44336, 0xFFE53935, 0xFFD32F2F, 0xFFC62828, 0xFFB71C1C},
            {0xFFF50057, 0xFFFF4081, 0xFFC51162, 0xFFFF80AB, 0xFFEC407A, 0xFFE91E63, 0xFFD81B60, 0xFFC2185B, 0xFFAD1457, 0xFF880E4F},
            {0xFFD500F9, 0xFFE040FB, 0xFFAA00FF, 0xFFEA80FC, 0xFFAB47BC, 0xFF9C27B0, 0xFF8E24AA, 0xFF7B1FA2, 0xFF6A1B9A, 0xFF4A148C},
            {0xFF651FFF, 0xFF7C4DFF, 0xFF6200EA, 0xFFB388FF, 0xFF7E57C2, 0xFF673AB7, 0xFF5E35B1, 0xFF512DA8, 0xFF4527A0, 0xFF311B92},
            {0xFF3D5AFE, 0xFF536DFE, 0xFF304FFE, 0xFF8C9EFF, 0xFF5C6BC0, 0xFF3F51B5, 0xFF3949AB, 0xFF303F9F, 0xFF283593, 0xFF1A237E},
            {0xFF2979FF, 0xFF448AFF, 0xFF2962FF, 0xFF82B1FF, 0xFF42A5F5, 0xFF2196F3, 0xFF1E88E5, 0xFF1976D2, 0xFF1565C0, 0xFF0D47A1},
            {0xFF00B0FF, 0xFF40C4FF, 0xFF0091EA, 0xFF80D8FF, 0xFF29B6F6, 0xFF03A9F4, 0xFF039BE5, 0xFF0288D1, 0xFF0277BD, 0xFF01579B},
            {0xFF00E5FF, 0xFF18FFFF, 0xFF00B8D4, 0xFF84FFFF, 0xFF26C6DA, 0xFF00BCD4, 0xFF00ACC1, 0xFF0097A7, 0xFF00838F, 0xFF006064},
            {0xFF1DE9B6, 0xFF64FFDA, 0xFF00BFA5, 0xFFA7FFEB, 0xFF26A69A, 0xFF009688, 0xFF00897B, 0xFF00796B, 0xFF00695C, 0xFF004D40},
            {0xFF00E676, 0xFF69F0AE, 0xFF00C853, 0xFFB9F6CA, 0xFF66BB6A, 0xFF4CAF50, 0xFF43A047, 0xFF388E3C, 0xFF2E7D32, 0xFF1B5E20},
            {0xFF76FF03, 0xFFB2FF59, 0xFF64DD17, 0xFFCCFF90, 0xFF9CCC65, 0xFF8BC34A, 0xFF7CB342, 0xFF689F38, 0xFF558B2F, 0xFF33691E},
            {0xFFC6FF00, 0xFFEEFF41, 0xFFAEEA00, 0xFFF4FF81, 0xFFD4E157, 0xFFCDDC39, 0xFFC0CA33, 0xFFAFB42B, 0xFF9E9D24, 0xFF827717},
            {0xFFFFEA00, 0xFFFFFF00, 0xFFFFD600, 0xFFFFFF8D, 0xFFFFEE58, 0xFFFFEB3B, 0xFFFDD835, 0xFFFBC02D, 0xFFF9A825, 0xFFF57F17},
            {0xFFFFC400, 0xFFFFD740, 0xFFFFAB00, 0xFFFFE57F, 0xFFFFCA28, 0xFFFFC107, 0xFFFFB300, 0xFFFFA000, 0xFFFF8F00, 0xFFFF6F00},
            {0xFFFF9100, 0xFFFFAB40, 0xFFFF6D00, 0xFFFFD180, 0xFFFFA726, 0xFFFF9800, 0xFFFB8C00, 0xFFF57C00, 0xFFEF6C00, 0xFFE65100},
            {0xFFFF3D00, 0xFFFF6E40, 0xFFDD2C00, 0xFFFF9E80, 0xFFFF7043, 0xFFFF5722, 0xFFF4511E, 0xFFE64A19, 0xFFD84315, 0xFFBF360C},
            {0xFFA1887F, 0xFFBCAAA4, 0xFF8D6E63, 0xFFD7CCC8, 0xFF8D6E63, 0xFF795548, 0xFF6D4C41, 0xFF5D4037, 0xFF4E342E, 0xFF3E2723},
            {0xFFE0E0E0, 0xFFEEEEEE, 0xFFBDBDBD, 0xFFF5F5F5, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF757575, 0xFF616161, 0xFF424242, 0xFF212121},
            {0xFF90A4AE, 0xFFB0BEC5, 0xFF78909C, 0xFFCFD8DC, 0xFF78909C, 0xFF607D8B, 0xFF546E7A, 0xFF455A64, 0xFF37474F, 0xFF263238},
            {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000}};

    /**
     * Per colour, the first shade column (4 to 9) that is dark enough for white text (contrast
     * with white of at least 3:1); 10 when none is. A colour shown from column c takes white text
     * when its value is at most c.
     */
    public static final int[] COLOR_BRIGHTNESS = new int[colorPalette.length];

    static {
        for (int i = 0; i < colorPalette.length; i++) {
            int column = 4;
            while (column < colorPalette[i].length && luminance(colorPalette[i][column]) > 0.3)
                column++;
            COLOR_BRIGHTNESS[i] = column;
        }
    }

    private static double luminance(int color) {
        double l = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** Column of the palette for every colour name: 5 day, 6 day widget, 8 rich/dark, 9 night. */
    public static int[] getPalette(int column) {
        int[] colors = new int[colorPalette.length];
        for (int i = 0; i < colors.length; i++)
            colors[i] = colorPalette[i][column];
        return colors;
    }

    // Paths

    /**
     * A Note for a stored path: a "content://" Uri string, a "file://" Uri string or a plain path.
     * The item need not exist. Null for an empty path or a Uri that cannot be opened.
     */
    public static Note fromPath(Context context, String path) {
        if (path == null || path.isEmpty())
            return null;
        try {
            if (path.startsWith("content://"))
                return Note.fromUri(context, Uri.parse(path));
            if (path.startsWith("file://"))
                path = path.substring(7);
            return Note.fromFile(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The item at a path below root ("/a/b.txt" or "a/b.txt"; "" is root itself, ".." the parent),
     * looked up name by name so its parent links lead back to root. Null when any part is missing.
     */
    public static Note findByPath(Note root, String path) {
        return walk(root, path, false);
    }

    /**
     * Like findByPath, but a missing part ends the walk at the deepest folder found, so a stored
     * folder that was deleted gives its nearest existing ancestor (root at worst).
     */
    public static Note findByRelativePath(Note root, String path) {
        return walk(root, path, true);
    }

    private static Note walk(Note root, String path, boolean nearest) {
        if (root == null || path == null)
            return null;
        Note note = root;
        for (String name : path.split("/")) {
            if (name.isEmpty() || name.equals("."))
                continue;
            Note next = name.equals("..") ? note.parent : note.findFile(name);
            if (next == null)
                return nearest ? note : null;
            note = next;
        }
        return note;
    }

    /**
     * The path of note below root, "/a/b.txt" ("" for root itself), the inverse of findByPath.
     * Null when note is not root or inside it.
     */
    public static String getRelativePath(Note note, Note root) {
        if (note == null || root == null)
            return null;
        StringBuilder path = new StringBuilder();
        for (Note n = note; n != null; n = n.parent) {
            if (n.equals(root))
                return path.toString();
            path.insert(0, "/" + n.getName());
        }
        // Without parent links up to root, the decoded Uris are compared.
        String r = Uri.decode(root.getUri().toString());
        String s = Uri.decode(note.getUri().toString());
        if (s.equals(r))
            return "";
        return s.startsWith(r + "/") ? s.substring(r.length()) : null;
    }

    /** True when item is folder itself or lies inside it; false when either is null. */
    public static boolean isInside(Note item, Note folder) {
        return getRelativePath(item, folder) != null;
    }

    /** The decoded path of note below root, as shown to the user. */
    public static String getDisplayTitle(Note root, Note note) {
        return FileCrypto.getDisplayPath(getRelativePath(note, root));
    }

    // Names

    /**
     * {base, extension}: "a.txt" gives {"a", ".txt"}; a folder, a name without a dot, a leading dot
     * only (".hidden") or a dot before the last "/" give {name, ""}.
     */
    public static String[] splitFileName(String name, boolean isDir) {
        int dot = name.lastIndexOf('.');
        if (isDir || dot <= 0 || dot < name.lastIndexOf('/'))
            return new String[]{name, ""};
        return new String[]{name.substring(0, dot), name.substring(dot)};
    }

    /** splitFileName of the note's stored name. */
    public static String[] getNameParts(Note note) {
        return splitFileName(note.getName(), note.isDirectory());
    }

    /** A name not yet used in dir: the name itself, else "base - 1.ext", "base - 2.ext", ... */
    public static String uniqueFileName(Note dir, String name, boolean isDir) {
        String[] parts = splitFileName(name, isDir);
        return uniqueFileName(dir, parts[0], parts[1], isDir);
    }

    public static String uniqueFileName(Note dir, String base, String ext, boolean isDir) {
        return uniqueFileName(dir, base, ext, (Note) null);
    }

    /** As above, but the name of self (a note in dir, or null) does not count as taken. */
    public static String uniqueFileName(Note dir, String base, String ext, Note self) {
        String name = base + ext;
        for (int i = 1; dir.findFile(name) != null && (self == null || !name.equals(self.getName())); i++)
            name = base + " - " + i + ext;
        return name;
    }

    /** The extension with its dot, any case. */
    public static boolean isImageExtension(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case ".jpg": case ".jpeg": case ".png": case ".gif": case ".bmp": case ".webp":
                return true;
            default:
                return false;
        }
    }

    public static boolean isVideoExtension(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case ".mp4": case ".3gp": case ".webm": case ".mkv":
                return true;
            default:
                return false;
        }
    }

    // Streams (raw bytes: FileCrypto wraps them for locked notes)

    /** Null when the item cannot be opened. */
    public static InputStream openInputStream(Context context, Note note) {
        try {
            if (note instanceof FileNote)
                return new FileInputStream(((FileNote) note).file);
            return context.getContentResolver().openInputStream(note.getUri());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Replaces the content. */
    public static OutputStream openOutputStream(Context context, Note note) {
        return openOutputStream(context, note, "wt");
    }

    /** mode as for ContentResolver.openOutputStream: "wt" replaces, "wa" appends. Null on failure. */
    public static OutputStream openOutputStream(Context context, Note note, String mode) {
        try {
            if (note instanceof FileNote)
                return new FileOutputStream(((FileNote) note).file, mode.contains("a"));
            return context.getContentResolver().openOutputStream(note.getUri(), mode);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
    }

    /** Hex MD5 of the raw content, as Drive reports md5Checksum; null when unreadable. */
    public static String getMd5(Context context, Note note) {
        try (InputStream in = openInputStream(context, note)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Copy, move, delete

    /** Copies the content of src into the existing dst. */
    public static boolean copyFile(Context context, Note src, Note dst) {
        if (src == null || dst == null)
            return false;
        try (InputStream in = openInputStream(context, src);
             OutputStream out = openOutputStream(context, dst)) {
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies item (a folder with its contents) into dir under a name not used there; null on failure. */
    public static Note copyToFolder(Context context, Note item, Note dir) {
        if (item == null || dir == null)
            return null;
        String name = uniqueFileName(dir, item.getName(), item.isDirectory());
        if (item.isDirectory()) {
            Note copy = dir.createDirectory(name);
            if (copy == null || !copyFolder(context, item, copy))
                return null;
            return copy;
        }
        Note copy = dir.createFile("*/*", name);
        if (copy == null || !copyFile(context, item, copy))
            return null;
        return copy;
    }

    /** Copies every child of from into to. */
    public static boolean copyFolder(Context context, Note from, Note to) {
        boolean ok = true;
        for (Note child : from.listFiles())
            ok &= copyToFolder(context, child, to) != null;
        return ok;
    }

    /**
     * Moves item into dir, keeping its name; the moved item, or null when item is null, dir
     * already holds that name, or the move fails.
     */
    public static Note moveToFolder(Context context, Note item, Note dir) {
        if (item == null || dir == null || dir.findFile(item.getName()) != null)
            return null;
        String name = item.getName();
        if (item instanceof FileNote && dir instanceof FileNote
                && ((FileNote) item).file.renameTo(new File(((FileNote) dir).file, name)))
            return dir.findFile(name);
        // Across storages: copy, then delete the source
        Note moved = copyToFolder(context, item, dir);
        if (moved == null)
            return null;
        if (!item.delete()) {
            moved.delete();
            return null;
        }
        return moved;
    }

    /** Moves every child of from into to. */
    public static void moveContents(Context context, Note from, Note to) {
        for (Note child : from.listFiles())
            moveToFolder(context, child, to);
    }

    /** Deletes every child of folder; false when folder is null or a child could not be deleted. */
    public static boolean deleteFolderContents(Note folder) {
        if (folder == null)
            return false;
        boolean ok = true;
        for (Note child : folder.listFiles())
            ok &= child.delete();
        return ok;
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        return file.delete();
    }

    public static void shareFiles(Context context, List<Note> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Note note : files)
            uris.add(ContentResolver.SCHEME_CONTENT.equals(note.getUri().getScheme())
                    ? note.getUri() : NotepadContentProvider.buildUri(context, note));
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        String type = uris.size() == 1 ? files.get(0).getType() : null;
        intent.setType(type != null ? type : "*/*");
        if (uris.size() == 1)
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    // Counts (whole tree; sidecars are not counted)

    public static int countSubfolders(Note folder) {
        int count = 0;
        for (Note child : folder.listFiles())
            if (child.isDirectory())
                count += 1 + countSubfolders(child);
        return count;
    }

    public static int countFiles(Note folder) {
        int count = 0;
        for (Note child : folder.listFiles()) {
            if (child.isDirectory())
                count += countFiles(child);
            else if (!child.getName().endsWith(".ini"))
                count++;
        }
        return count;
    }

    // Zip backups

    /** Adds every item below folder, named prefix + its path ("a/", "a/b.txt"), raw content. */
    public static void zipFolder(ContentResolver resolver, String prefix, ZipOutputStream zip, Note folder)
            throws IOException {
        for (Note child : folder.listFiles()) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                zipFolder(resolver, name + "/", zip, child);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = child instanceof FileNote
                        ? new FileInputStream(((FileNote) child).file)
                        : resolver.openInputStream(child.getUri())) {
                    copyStream(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** Unpacks into dir; false on a read error. */
    public static boolean unzip(ZipInputStream zis, File dir) {
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        copyStream(zis, os);
                    }
                }
                zis.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // The ".ini" sidecar: "<name>.ini" beside the note

    /** The note's sidecar, created when missing and create is true; null without one. */
    public static Note getPropertiesFile(Note note, boolean create) {
        if (note == null || note.parent == null)
            return null;
        String name = note.getName() + ".ini";
        Note ini = note.parent.findFile(name);
        if (ini == null && create)
            ini = note.parent.createFile("*/*", name);
        return ini;
    }

    /** After a move or rename, names the sidecar after the note again. */
    public static void linkProperties(Note note, Note ini) {
        if (note != null && ini != null && !ini.getName().equals(note.getName() + ".ini"))
            ini.renameTo(note.getName() + ".ini");
    }

    /** Renames note and its sidecar. */
    public static boolean renameFile(Context context, Note note, String newName) {
        Note ini = getPropertiesFile(note, false);
        if (!note.renameTo(newName))
            return false;
        linkProperties(note, ini);
        return true;
    }

    /** The properties in a properties file; null when it cannot be read. */
    public static Properties readProperties(Context context, Note ini) {
        if (ini == null)
            return null;
        try (InputStream in = openInputStream(context, ini)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeProperties(Context context, Note ini, Properties properties) {
        try (OutputStream out = openOutputStream(context, ini)) {
            properties.store(out, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The note's sidecar properties; null when it has no sidecar. */
    public static Properties getNoteProperties(Context context, Note note) {
        return readProperties(context, getPropertiesFile(note, false));
    }

    /** Writes the note's sidecar, creating it when missing. */
    public static void saveProperties(Context context, Note note, Properties properties) {
        Note ini = getPropertiesFile(note, true);
        if (ini != null)
            writeProperties(context, ini, properties);
    }

    /** The palette index stored in the note's sidecar; -1 when unset or invalid. */
    public static int getColorIndex(Context context, Note note) {
        Properties properties = getNoteProperties(context, note);
        if (properties == null)
            return -1;
        try {
            return Integer.parseInt(properties.getProperty("color", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Stores a palette index in the note's sidecar; a negative index removes it. */
    public static void setColor(Context context, Note note, int index) {
        Properties properties = getNoteProperties(context, note);
        if (index < 0) {
            if (properties != null && properties.remove("color") != null)
                saveProperties(context, note, properties);
            return;
        }
        if (properties == null)
            properties = new Properties();
        properties.setProperty("color", Integer.toString(index));
        saveProperties(context, note, properties);
    }
}
