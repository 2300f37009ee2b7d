/*
 * Builds the adapters that show a notes folder in a ListView, one row per file or subfolder.
 * collectEntries turns a folder listing into FileEntry objects and attaches each entry's sibling
 * ".ini" file of labels and color. When a text or label filter is given, it also walks subfolders
 * and searches names and text contents. The build methods sort the result with one of the
 * comparators at the end and pass it to createAdapter, whose getView fills each row and caches
 * thumbnails, previews, sizes and times on the FileEntry for later redraws. buildFileList and
 * buildLimitedList set the static appContext before anything else runs; FileEntry methods,
 * collectEntries and addTagChip read it. buildLimitedList can also delete files from the root
 * folder to keep it under a count.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import storage.Note;
import util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Note files list factory
 */
public final class FileListFactory {

    /**
     * Shared by every build: buildFileList and buildLimitedList assign it before collecting
     * entries, and FileEntry, collectEntries and addTagChip read it, so it holds the context of
     * the most recent build.
     */
    public static Context appContext;
    /**
     * Zero means not yet measured; the first loadThumbnail call sets it together with iconSize,
     * and later calls reuse the value for as long as the class stays loaded.
     */
    public static int thumbnailWidth = 0;
    /**
     * Computed alongside thumbnailWidth as 38 dp converted to pixels.
     */
    public static int iconSize = 0;
    /**
     * Read by layoutForFlags: true picks the list_item_title layouts, false the top-glyph
     * variants.
     */
    public static boolean useStandardLayout = true;

    /**
     * Read by getView: 0 or less turns off the selected-file highlight, and 2 makes that highlight
     * more opaque than 1 does.
     */
    public static int infoMode = 1;
    /**
     * Short date plus short time in the default locale, used for the modification time in a row's
     * info line.
     */
    public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    // Info for file list item
    public static final class FileEntry {
        public final Note file;
        /**
         * Display text: taken from the custom name or set by parseName, and prefixed with a
         * subfolder path by collectEntries for search hits.
         */
        public String name;
        /**
         * Lower-cased by parseName; stays empty for entries made with a custom name, such as the
         * ".." link.
         */
        public String extension = "";
        /**
         * Both are read once in the constructor; isLocked comes from App.isLocked, which is
         * separate from the FileCrypto.isLocked state used in parseName.
         */
        public boolean isFolder, isLocked;
        /**
         * Null until loadThumbnail decodes an image or video; for other file types it stays null,
         * which getView takes as the cue to draw a glyph instead.
         */
        public BitmapDrawable thumbnail = null;
        /**
         * Filled once by getView and reused on later redraws; it may hold the text "Error reading
         * file".
         */
        public String previewText; // preview for text files
        /**
         * Filled by getModifiedTime, so sorting reads the file time only once per entry.
         */
        public Long cachedTime;  // lazy init
        /**
         * Built by getView when sizes are shown: child counts as "folders/files" for a folder, or
         * a rounded-down size with unit for a file.
         */
        public String cachedSize;
        /**
         * Null until readColorIndex runs, then the validated color index or -1.
         */
        public Integer colorIndexCache;
        public Note infoFile;  // labels & colors file, if exists


        /**
         * A non-null customName replaces the parsed name and skips parseName, so the extension
         * stays empty; buildFileList uses this for the ".." link. isFolder is read before
         * parseName because the name split depends on it.
         */
        public FileEntry(Note file, String customName) {
            this.file = file;
            isFolder = file.isDirectory();
            isLocked = App.isLocked(file);
            if (customName != null)
                name = customName;
            else
                parseName();
        }


        /**
         * Returns -1 when there is no info file. Otherwise it reads the "color" property once and
         * keeps the result in colorIndexCache, so later calls do not read the file again. Indexes
         * past the end of App.folderColors and unparsable values become -1; with 8 folder colors,
         * for example, a stored 8 yields -1 and 3 yields 3. getView treats any value below 0 as no
         * color.
         */
        public final int readColorIndex() {
            if (infoFile == null) return -1;
            if (colorIndexCache == null) {
                int colorIndex = -1;
                Properties props = FileUtils.readProperties(appContext, infoFile);
                if (props != null) {
                    String sColor = props.getProperty("color", "-1");
                    try {
                        colorIndex = Integer.parseInt(sColor);
                        if (colorIndex >= App.folderColors.length)
                            colorIndex = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The result is cached even when the properties could not be read, so a missing or
                // unreadable info file is not retried.
                colorIndexCache = colorIndex;
            }
            return colorIndexCache;
        }


        // Get file modification timestamp and cache
        public final long getModifiedTime() {
            // Comparators call this on every comparison, so caching keeps a sort from querying the
            // file system repeatedly and gives each entry one stable time throughout the sort.
            if (cachedTime == null) {
                cachedTime = file.lastModified();
            }
            return cachedTime;
        }


        // Load the thumbnail
        public final void loadThumbnail(boolean checkInfo) {
            // Does its work only while no thumbnail is held; entries that are not images or videos
            // pass through the type checks again on each call but never decode anything.
            if (thumbnail == null) {

                // Compute and cache thumbnail size
                if (thumbnailWidth == 0) {
                    Resources res = appContext.getResources();
                    DisplayMetrics dm = res.getDisplayMetrics();
                    int r = (int) res.getDimension(R.dimen.image_margin);
                    r = UiUtils.dpToPx(appContext, r);
                    thumbnailWidth = dm.widthPixels - 2 * r;
                    iconSize = UiUtils.dpToPx(appContext, 38);
                }

                // With checkInfo true the image is decoded at full list width for the large image
                // layouts; otherwise it is decoded with width 0 and made circular to sit in the
                // icon slot. The video branch below makes the same choice for its frame.
                if (FileUtils.isImageExtension(extension))
                    thumbnail = checkInfo ?
                                    ThumbnailLoader.decodeThumbnail(appContext, this, thumbnailWidth) :
                                    ThumbnailLoader.makeCircular(
                                            appContext,
                                            ThumbnailLoader.decodeThumbnail(appContext, this, 0)
                                    );
                else if (FileUtils.isVideoExtension(extension))
                    thumbnail = checkInfo ?
                                    ThumbnailLoader.getVideoThumbnail(appContext, this, thumbnailWidth) :
                                    ThumbnailLoader.makeCircular(
                                            appContext,
                                            ThumbnailLoader.getVideoThumbnail(appContext, this, 0)
                                    );
            }
        }


        // Split the file name into display name and extension
        public final void parseName() {
            // An empty name leaves name null and extension empty; collectEntries skips empty names
            // before it builds entries.
            if (file.getName().isEmpty()) return;
            // names[0] holds the base name and names[1] the extension, as the code below uses
            // them.
            String[] names = FileCrypto.splitName(file.getName(), isFolder);
            // Encrypted names are decoded only when FileCrypto.isLocked() is false. On a
            // RuntimeException the stored name is kept.
            if (!FileCrypto.isLocked()) {
                // Extract original file name
                if (names[1].equalsIgnoreCase(".locked"))
                    try {
                        // The deleted-item suffix is removed before decrypting, and the decrypted
                        // name is split again, so the extension below comes from the decoded name
                        // rather than ".locked".
                        String fn = TrashFragment.stripDeletedSuffix(names[0]);
                        fn = FileCrypto.decrypt(fn);
                        name = fn;
                        // correct item name
                        names = FileUtils.splitFileName(name, isFolder);
                    } catch (RuntimeException e) {
                        // Can't decrypt: leave as is
                    }
            }
            // Lower-casing here lets later checks such as equals(".zip") and iconForEntry match
            // regardless of the case on disk.
            names[1] = names[1].toLowerCase();

            // Picks the display text. Text files and ".zip" archives drop their extension, decoded
            // locked folders show the base name, decoded locked files show base plus extension,
            // and anything else keeps its raw file name. For example, "backup.zip" becomes
            // "backup" with extension ".zip".
            name =
                    App.isTextExtension(names[1]) ? names[0] :
                            names[1].equals(".zip") ? names[0] :
                                    isFolder && isLocked && !FileCrypto.isLocked() ? names[0] :
                                            isLocked && !FileCrypto.isLocked() ? names[0] + names[1] :
                                                    file.getName();
            extension = names[1];
        }


        // Needed to display in list
        @Override
        public final String toString() {
            // ArrayAdapter's default row binding and its filter use toString, so this returns the
            // display name.
            return name;
        }

    }

    /**
     * An ArrayAdapter that also carries the comparator and the listed folder it was built with, so
     * code holding the adapter can read them back; row drawing comes from the anonymous subclass
     * in createAdapter.
     */
    public static class FileListAdapter<T> extends ArrayAdapter<T> {

        // Sort order and listed folder
        public Comparator comparator;
        public Note directory;

        /**
         * The list is handed straight to ArrayAdapter, which uses it as its backing store.
         */
        public FileListAdapter(Context context, int layoutId, ArrayList list, Note folder, Comparator comparator) {
            super(context, layoutId, list);
            this.comparator = comparator;
            directory = folder;
        }
    }

    /**
     * Adds one label chip to a row's chip container: text 10% smaller than list text, 18 dp side
     * padding, a single line, and theme-resolved colors. It reads appContext, so a build method
     * must have run first.
     */
    public static void addTagChip(ViewGroup tagsLayout, String text) {
        TextView chip = new TextView(appContext);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.9f * App.listTextSize);
        int p = UiUtils.dpToPx(appContext, 18);
        chip.setPadding(p, 0, p, 0);
        chip.setText(text);
        int backColor = ThemeHelper.resolveColorAttr(appContext, R.attr.chipBackColor);
        int textColor = ThemeHelper.resolveColorAttr(appContext, R.attr.chipTextColor);
        // The background is set from the resource first, so the cast below gets a GradientDrawable
        // whose fill can be recolored with the theme's chip color.
        chip.setBackgroundResource(R.drawable.tags_rounded_corners);
        ((GradientDrawable) chip.getBackground()).setColor(backColor);
        chip.setTextColor(textColor);
        chip.setSingleLine();
        chip.setTypeface(App.listTypeface);
        tagsLayout.addView(chip);
    }

    /**
     * Appends the entries of folder to list. With an empty prefix and no labels, every visible
     * entry is added and subfolders are not entered. Otherwise subfolders are searched
     * recursively, and an entry is added only if it carries all selected labels and, when prefix
     * is not empty, its name or text contents match. prefix must not be null; in plain-text mode
     * it is compared as given, so a case-insensitive search needs it already lower-cased.
     */
    public static void collectEntries(Note folder, String prefix, Pattern re,
                                      ArrayList<String> labels,
                                      ArrayList<FileEntry> list, String insideFolder,
                                      int fileListFlags) {

        // Bit 0x200 set means hidden entries (names starting with '.') are listed. Bit 0x1000 set
        // means ".locked" files stay visible while FileCrypto.isLocked() is true.
        boolean skipHidden = (fileListFlags & 0x200) != 0x200;
        boolean hideLocked = (fileListFlags & 0x1000) != 0x1000;

        // Sidecar files keyed by their own name, gathered in a first pass so the second pass can
        // attach them in whatever order listFiles returns.
        TreeMap<String, Note> iniFiles = new TreeMap<>();

        Note[] files = folder.listFiles();
        for (Note f : files) {
            String name = f.getName();
            if (name.endsWith(".ini"))
                iniFiles.put(name, f);
        }

        for (Note f : files) {
            String fileName = f.getName();

            // Skip entries without a name
            if (fileName.length() == 0)
                continue;
            // Sidecar files are never listed themselves; they only feed infoFile.
            if (fileName.endsWith(".ini"))
                continue;

            // Skip locked files if needed
            if (FileCrypto.isLocked() & hideLocked & fileName.endsWith(".locked"))
                continue;
            // Skip hidden files if needed
            if (skipHidden & fileName.charAt(0) == '.')
                continue;

            FileEntry entry = new FileEntry(f, null);
            entry.infoFile = iniFiles.get(f.getName() + ".ini");
            // If filter not applied, accept entry
            if (prefix.isEmpty() && (labels == null || labels.isEmpty()))
                list.add(entry);
            else {
                // Search subfolders
                if (entry.isFolder)
                    collectEntries(f, prefix, re, labels, list, insideFolder + fileName + " > ", fileListFlags);

                // Filter by labels if requested
                if (labels != null && !labels.isEmpty()) {
                    // With a label filter, entries without a sidecar, or with one that cannot be
                    // read, cannot match and are dropped.
                    if (entry.infoFile == null)
                        continue;
                    Properties props = FileUtils.readProperties(appContext, entry.infoFile);
                    if (props == null)
                        continue;
                    boolean labelsMatch = false;
                    int matchCount = 0;
                    // Reads l0, l1 and so on until the first missing key, so the numbering must be
                    // contiguous. It counts the stored labels that are among the selected ones and
                    // requires that count to equal the number selected. With selected [a, b],
                    // stored l0=a, l1=c, l2=b gives 2 and matches, while l0=a alone gives 1 and is
                    // rejected.
                    for (int i = 0; ; i++) {
                        // Check each label in shadow file
                        String tag = props.getProperty("l" + i);
                        // check if this item is in labels selected
                        if (tag != null && labels.contains(tag))
                            matchCount++;
                        if (tag == null) {
                            labelsMatch = labels.size() == matchCount;
                            break;
                        }
                    }
                    if (!labelsMatch) continue;
                }

                // Reached only when a filter is set; with labels alone, passing the label test
                // above is enough.
                boolean accept = false;

                // No more filter set
                if (prefix.isEmpty())
                    accept = true;
                // Locked entries are not searched
                else if (!entry.extension.equalsIgnoreCase(".locked")) {

                    // Try regexp
                    if (re != null) {
                        // Try file name
                        if (re.matcher(entry.name).find())
                            accept = true;
                        // Check if text file and we must search in files
                        else if (!entry.isFolder && !App.searchInFileNameOnly && App.isTextFile(entry.file)) {

                            // Search in file contents
                            String line = null;
                            // Regex matching uses find, so a match anywhere in the name or in a
                            // line counts. Contents are searched only for non-folders that
                            // App.isTextFile accepts, and only when the search is not limited to
                            // names.
                            try (InputStream stream = FileCrypto.openInputStream(appContext, entry.file)) {
                                // A null stream drops the entry: continue moves on to the next
                                // file without adding this one.
                                if (stream == null) continue;
                                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                                // Stops at the first matching line, so line is non-null exactly
                                // when a match was found and null after reading to the end.
                                while ((line = br.readLine()) != null) {
                                    if (re.matcher(line).find()) break;
                                }
                                br.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            accept = line != null;
                        }
                    } else {
                        // No regexp

                        // Okay, not regexp, just check if prefix is contained in the file path:
                        String name = App.searchCaseSensitive || App.searchUseRegexp ? entry.name : entry.name.toLowerCase();
                        if (name.contains(prefix))
                            accept = true;
                        // Check if text file and we must search in files
                        else if (!entry.isFolder && !App.searchInFileNameOnly && App.isTextExtension(entry.extension)) {

                            // Search in file contents
                            String line = null;
                            // Here the extension, not App.isTextFile, decides whether contents are
                            // searched.
                            try (InputStream stream = FileCrypto.openInputStream(appContext, entry.file)) {
                                if (stream == null) continue;
                                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                                while ((line = br.readLine()) != null) {
                                    // Each line is lower-cased the same way as the name before the
                                    // contains test.
                                    if (!App.searchCaseSensitive)
                                        line = line.toLowerCase();
                                    if (line.contains(prefix)) break;
                                }
                                br.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            accept = line != null;
                        }
                    }
                }

                // Hits from subfolders have their path prepended, for example "Work > plan";
                // top-level hits keep their plain name.
                if (accept) {
                    // Show the path of entries found in subfolders
                    if (!insideFolder.isEmpty())
                        entry.name = insideFolder + entry.name;
                    list.add(entry);
                }
            }

        }
    }


    /**
     * Choose the icon for an entry
     * @param entry entry to choose icon for
     * @return drawable id
     */
    public static int iconForEntry(FileEntry entry) {
        // The ".." and "." names are checked before anything else, so the parent link made with a
        // custom name gets the back arrow even though it is a folder.
        int iconID = 0;

        // Choose icon
        if (entry.name.equals(".."))
            iconID = R.drawable.ic_arrow_back;
        else if (entry.name.equals("."))
            iconID = R.drawable.ic_arrow_up;
        else {
            String extension = entry.extension;
            if (entry.isFolder)
                iconID = R.drawable.li_folder;
            else if (!extension.isEmpty()) {
                // ".md" is tested before App.isTextExtension, so markdown files get their own
                // glyph even if they also count as text.
                if (extension.equalsIgnoreCase(".md"))
                    iconID = R.drawable.li_md;
                else if (App.isTextExtension(extension))
                    iconID = R.drawable.li_note;
                else if (extension.equals(".zip"))
                    iconID = R.drawable.ic_archive;
                else if (FileUtils.isImageExtension(extension))
                    iconID = R.drawable.li_image;
                else if (extension.equals(".locked"))
                    iconID = R.drawable.ic_lock;
                else
                    iconID = R.drawable.li_attach_file;
            } else
                iconID = R.drawable.li_attach_file;
        }
        return iconID;
    }


    /**
     * Returns the item layout for the list flags
     *
     * @param fileListFlags list flags; 0x100 or 0x400 select a layout with an info row
     * @return item layout id
     */
    public static int layoutForFlags(int fileListFlags) {
        int layout;

        // Mask 0x500 covers the date (0x100) and size (0x400) bits that getView reads, and either
        // bit chooses a layout with an info row. Flags 0x200 alone give list_item_title, while
        // 0x100 or 0x500 give list_item_title_info.
        if (useStandardLayout)
            layout = (fileListFlags & 0x500) == 0 ?
                    R.layout.list_item_title :
                    R.layout.list_item_title_info;
        else
            layout = (fileListFlags & 0x500) == 0 ?
                    R.layout.list_item_title_top_glyph :
                    R.layout.list_item_title_info_top_glyph;

        return layout;
    }

    // True unless flag 0x800 is set
    public static boolean hasInfoFlag(int fileListFlags) {
        // getView uses the result as checkInfo: true selects full-width thumbnails and the image
        // layouts, and has every row inflated fresh.
        return (fileListFlags & 0x800) != 0x800;
    }

    /**
     * Returns file list adapter for the given folder
     *
     * @param folder folder to list
     * @return adapter with the folder content, or null if folder is null
     */
    public static FileListAdapter buildFileList(Context context,
                                                final ListView listView,
                                                final Note rootFolder,
                                                Note folder,
                                                final Note selectedFile,
                                                String fileNameFilter,
                                                Pattern filterRE,
                                                ArrayList<String> filterLabels,
                                                Comparator<FileEntry> cmp,
                                                int fileListFlags,
                                                boolean hideRow) {
        // A null folder yields null rather than an empty adapter.
        if (folder == null) return null;

        // Save context needed for builders etc
        appContext = context;

        // Create list of entries
        ArrayList<FileEntry> resultList = new ArrayList<>();
        // appContext must already be set here, since building entries and reading sidecars both
        // use it.
        collectEntries(folder, fileNameFilter, filterRE, filterLabels, resultList, "", fileListFlags);

        // Sorting happens before the parent link is inserted, so ".." stays at the top whatever
        // the comparator.
        Collections.sort(resultList, cmp);

        // Add parent folder link
        if (!hideRow) {
            Note parentFolder = folder.parent;
            // No link is added when there is no parent or when folder is the same object as
            // rootFolder, so the root folder's own list has no way up.
            if (parentFolder != null && folder != rootFolder)
                resultList.add(0, new FileEntry(parentFolder, ".."));
        }

        return createAdapter(
                context, listView, resultList, folder, layoutForFlags(fileListFlags),
                fileListFlags, rootFolder, selectedFile, cmp
        );
    }

    public static FileListAdapter createAdapter(final Context context,
                                                final ListView listView,
                                                ArrayList<FileEntry> resultList,
                                                Note folder,
                                                final int itemLayout,
                                                final int flags,
                                                final Note rootFolder,
                                                final Note selectedFile,
                                                Comparator cmp) {
        // Theme values are read once when the adapter is made, so a later theme change shows only
        // in adapters built afterwards.
        boolean hc = ThemeHelper.highContrast;
        boolean nightMode = ThemeHelper.isNightMode(context);
        // Return adapter
        return new FileListAdapter<FileEntry>(context, itemLayout, resultList, folder, cmp) {

                @Override
                public final View getView(final int position, View convertView, ViewGroup parent) {

                    boolean checkInfo = hasInfoFlag(flags);

                    FileEntry current = getItem(position);
                    // Decodes the thumbnail on first display; the FileEntry keeps it for later
                    // redraws.
                    current.loadThumbnail(checkInfo);

                    // The low byte of the flags is the preview size n used below.
                    int fileTextViewSize = flags & 0xff;

                    // A local copy, because a row holding a thumbnail may switch to an image
                    // layout without changing itemLayout for other rows. When checkInfo is true,
                    // convertView is never reused, since rows of one list can need different
                    // layouts.
                    int layout = itemLayout;

                    // Reuse view?
                    if (convertView == null || checkInfo) {
                        //---------------------------------------------------------------------------
                        // Images basics

                        // Check if we have image and must show it in the list
                        if (current.thumbnail != null && checkInfo) {
                            // list_item_title becomes list_item_title_4image; any other layout
                            // becomes list_item_title_4image_info.
                            if (layout == R.layout.list_item_title)
                                layout = R.layout.list_item_title_4image;
                            else
                                layout = R.layout.list_item_title_4image_info;
                        }

                        convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                    }

                    //---------------------------------------------------------------------------
                    // Filename
                    final TextView nameTV = convertView.findViewById(android.R.id.text1);
                    // The plain name comes first; the preview below may replace it with a bold
                    // title plus text.
                    nameTV.setText(current.name);
                    nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.listTextSize);
                    nameTV.setTypeface(App.listTypeface);

                    //---------------------------------------------------------------------------
                    // Highlight the selected file
                    if (listView != null &&
                            !listView.isItemChecked(position) && infoMode > 0) {
                        // Applies only when a ListView is given, this row is not checked and
                        // infoMode is positive; the selected file is matched by URI.
                        if (selectedFile != null &&
                                selectedFile.getUri().equals(current.file.getUri())) {
                            // Translucent grey: night mode with high contrast uses alpha 0x2f
                            // instead of 0x1f, and infoMode 2 adds 0x10 more, giving 0x2f or 0x3f.
                            int color = nightMode && hc ? 0x2f888888 : 0x1f888888;
                            if (infoMode == 2)
                                color += 0x10000000;
                            convertView.setBackgroundColor(color);
                        } else
                            // Clear the highlight of a reused view
                            if (convertView.getBackground() instanceof ColorDrawable)
                                convertView.setBackground(null);
                    }

                    //---------------------------------------------------------------------------
                    // Contents preview
                    final int chars = (fileTextViewSize + 1) * fileTextViewSize + 1;
                    // chars = n*(n+1)+1 from the low flag byte: n=0 gives 1 and no preview, n=1
                    // gives 3, n=2 gives 7, and n=3 gives 13. It caps both the lines shown and the
                    // non-empty lines read.
                    if (chars > 1) {
                        nameTV.setMaxLines(chars);
                        nameTV.setEllipsize(TextUtils.TruncateAt.END);

                        // Fill text preview if native text file
                        if (!current.isFolder && App.isTextExtension(current.extension)) {
                            final Note file = current.file;
                            if (!current.isFolder) {
                                SpannableStringBuilder previewText = new SpannableStringBuilder();
                                // The title is the display name in bold unless App.hideTitle is
                                // set.
                                if (!App.hideTitle)
                                    previewText.append(current.name, new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                // Read preview unless cached
                                if (current.previewText == null) {
                                    // Contents are read only while previewText is null; the stored
                                    // result is reused on every later redraw of this entry.
                                    StringBuilder text = new StringBuilder();
                                    try (InputStream stream = FileCrypto.openInputStream(context, file)) {
                                        if (stream != null) {
                                            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                                            int rowCount = 0;
                                            while (true) {
                                                String line = br.readLine();
                                                if (line == null) break;
                                                // Nothing added yet: handle the title line
                                                if (rowCount == 0) {
                                                    // With the title hidden, the first line is taken as
                                                    // is, without a leading newline, and then blanked so
                                                    // the append below does not add it twice.
                                                    if (App.hideTitle) {
                                                        text.append(line);
                                                        rowCount++;
                                                        line = "";      // proceed to the next line
                                                    } else {
                                                        // Otherwise a first line that begins with the
                                                        // display name has the name cut off; for example,
                                                        // name "Shopping" and line "Shopping milk" leave "
                                                        // milk".
                                                        int length = current.name.length();
                                                        if (line.startsWith(current.name)) {
                                                            // A line equal to the name is skipped with rowCount
                                                            // still 0, so the next line is checked as the first
                                                            // line again.
                                                            if (line.length() == length)
                                                                continue; // skip
                                                            line = line.substring(length, line.length());
                                                        }
                                                    }
                                                }
                                                // Skip empty lines
                                                if (!line.isEmpty()) {
                                                    // Each kept line is preceded by a newline, which
                                                    // also separates the preview from the bold title.
                                                    rowCount++;
                                                    text.append("\n");
                                                    text.append(line);
                                                }
                                                // Reading stops once chars lines have been kept; for
                                                // example, n=1 reads at most 3.
                                                if (rowCount >= chars) break;
                                            }

                                            br.close();
                                            stream.close();
                                        } else
                                            text.append("Error reading file");
                                        // Markdown previews lose tags, heading marks, emphasis,
                                        // strike-through and link syntax; for example, "**Note**
                                        // see [site](x)" becomes "Note see site". The image
                                        // pattern runs before the link pattern because the link
                                        // pattern alone would turn "![cat](c.png)" into "!cat".
                                        String preview = text.toString();
                                        // Strip markdown markup
                                        if (current.extension.equalsIgnoreCase(".md"))
                                            current.previewText = preview
                                                    .replaceAll("\\<.*?\\>", "")               // < >
                                                    .replaceAll("(?m)^### (.*)$", "$1")       // ###
                                                    .replaceAll("(?m)^## (.*)$", "$1")        // ##
                                                    .replaceAll("(?m)^# (.*)$", "$1")         // #
                                                    .replaceAll("(?m)(?:__|\\*\\*)(.*?)(?:__|\\*\\*)", "$1")    // __, **
                                                    .replaceAll("(?m)(?:_|\\*)(.*?)(?:_|\\*)", "$1")            // _, *
                                                    .replaceAll("(?m)~~(.*?)~~", "$1")                          // ~~
                                                    .replaceAll("!\\[(.*?)\\]\\((.*?)\\)", "$1")                // ![]()
                                                    .replaceAll("\\[(.*?)\\]\\((.*?)\\)", "$1");                // []()
                                        else
                                            current.previewText = preview;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // The error text is cached too, so a failing file is not
                                        // read again on every redraw.
                                        current.previewText = "Error reading file";
                                    }
                                }

                                previewText.append(current.previewText);

                                // Fill text view
                                nameTV.setText(previewText, TextView.BufferType.SPANNABLE);
                            }
                        }
                    }

                    //---------------------------------------------------------------------------
                    // File entry icon

                    ImageView entryIcon = convertView.findViewById(R.id.imageView);
                    if (entryIcon != null) {

                        BitmapDrawable bmp;
                        // A colored entry without a thumbnail gets a color-filled glyph built on
                        // each call; readColorIndex itself reads the sidecar only once.
                        if (current.readColorIndex() >= 0 && current.thumbnail == null) {
                            int glyphResID = iconForEntry(current);
                            bmp = ThumbnailLoader.createIconDrawable(getContext(), current.readColorIndex(), glyphResID);
                        } else {
                            // Otherwise the thumbnail is used, and failing that a glyph chosen by
                            // type. Each type's glyph is stored in an App field on first need and
                            // shared by all later rows; only the "." and ".." arrows are built on
                            // every call.
                            bmp = current.thumbnail;
                            if (bmp == null) {
                                final String ext = current.extension != null ? current.extension.toLowerCase() : null;

                                int glyphResID;

                                if (current.name.equals(".") || current.name.equals("..")) {
                                    glyphResID = iconForEntry(current);
                                    bmp = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                } else if (current.isFolder) {
                                    if (App.folderIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.folderIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.folderIcon;
                                } else if (App.isMarkdownExtension(ext)) {
                                    if (App.drawerIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.drawerIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.drawerIcon;
                                } else if (App.isTextExtension(ext)) {
                                    if (App.fileIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.fileIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.fileIcon;
                                } else if (ext.equalsIgnoreCase(".zip")) {
                                    if (App.searchIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.searchIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.searchIcon;
                                } else if (FileUtils.isImageExtension(ext)) {
                                    if (App.backIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.backIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.backIcon;
                                } else if (ext.equals(".locked")) {
                                    if (App.checkIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.checkIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.checkIcon;
                                } else {
                                    if (App.moreIcon == null) {
                                        glyphResID = iconForEntry(current);
                                        App.moreIcon = ThumbnailLoader.createIconDrawable(appContext, -1, glyphResID);
                                    }
                                    bmp = App.moreIcon;
                                }
                            }
                        }
                        entryIcon.setImageDrawable(bmp);

                        // Tap on the icon toggles selection
                        if (listView != null &&
                                !current.name.equals(".") &&
                                !current.name.equals("..") &&
                                layout != R.layout.list_item_title_4image &&
                                layout != R.layout.list_item_title_4image_info) {

                            // Tapping the icon toggles this row's checked state; from
                            // CHOICE_MODE_NONE it first clears old choices and switches to
                            // multiple choice. The "." and ".." rows and the image layouts get no
                            // listener.
                            entryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
                                        listView.clearChoices();
                                        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                                    }
                                    listView.setItemChecked(position, !listView.isItemChecked(position));
                                }
                            });
                        }
                    }


                    //---------------------------------------------------------------------------
                    // File information string

                    TextView infoTV = convertView.findViewById(R.id.textInfo);
                    if (infoTV != null) {

                        infoTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.listTextSize);
                        infoTV.setTypeface(App.listTypeface);

                        // The == test matches the ".." literal that buildFileList passes as the
                        // custom name; that row shows the parent's path label relative to
                        // rootFolder, rendered from HTML.
                        if (current.name == "..") {
                            infoTV.setText(
                                    UiUtils.fromHtml(FileCrypto.buildPathLabel(rootFolder, current.file, true))
                            );
                        } else if (current.name == ".") {
                            infoTV.setText("");
                        } else {
                            String text = "";
                            // Bits 0x100 and 0x400 add the date and the size; they are the same
                            // bits layoutForFlags uses to pick an info layout.
                            boolean showDate = (flags & 0x100) != 0;
                            boolean showSize = (flags & 0x400) != 0;
                            if (showSize) {
                                if (current.cachedSize == null) {
                                    // A folder shows its direct children as "folders/files", for
                                    // example "2/5" for 2 subfolders and 5 files; the text is
                                    // cached on the entry.
                                    if (current.isFolder) {
                                        // Count of folders / count of files
                                        Note[] children = current.file.listFiles();
                                        int folderCount = 0;
                                        for (Note child : children) {
                                            if (child.isDirectory())
                                                folderCount++;
                                        }
                                        current.cachedSize = folderCount + "/" + (children.length - folderCount);
                                    } else {
                                        // Files use integer division with binary units, rounding
                                        // down: 1536 bytes show "1KB" and 5,000,000 bytes show
                                        // "4MB".
                                        long size = current.file.length();
                                        current.cachedSize =
                                                size >= 1073741824L ?
                                                        Long.toString(size / 1073741824L) + "GB" :
                                                        size >= 1048576L ?
                                                                Long.toString(size / 1048576L) + "MB" :
                                                                size >= 1024L ?
                                                                        Long.toString(size / 1024L) + "KB" :
                                                                        Long.toString(size) + "B";
                                    }
                                }

                                text += current.cachedSize;
                            }
                            // The separator is added only when both parts are present.
                            if (showSize && showDate) text += ",   ";
                            if (showDate)
                                text += dateFormat.format(current.getModifiedTime());

                            // Locked entries get a symbol in front of the info text.
                            text =
                                    current.isLocked ?
                                            "\uD83D\uDD12 " + text :
                                            text;
                            infoTV.setText(
                                    UiUtils.fromHtml(text)
                            );
                        }
                    }

                    //---------------------------------------------------------------------------
                    // labels & colors

                    if (App.displayLabels && current.infoFile != null) {
                        ViewGroup tagsLayout = convertView.findViewById(R.id.chipGroup);
                        if (tagsLayout != null) {
                            // Old chips are removed first because row views may be reused.
                            tagsLayout.removeAllViews();
                            // A TreeSet sorts the labels and drops duplicates.
                            TreeSet<String> labels = new TreeSet<>();
                            LabelsFragment.readLabels(
                                    FileUtils.readProperties(context, current.infoFile),
                                    labels
                            );
                            int maxCount = labels.size() + 0;
                            int countViewed = 0;
                            for (String label : labels) {
                                addTagChip(tagsLayout, label);
                                countViewed ++;
                                // After the second chip, if more labels remain, one summary chip
                                // with the total count is added and the loop stops. {a, b, c, d}
                                // shows a, b, "+4", while {a, b} shows just a, b.
                                if (countViewed > 1 & (maxCount != 1) & countViewed != labels.size()) {
                                    // Summary chip
                                    addTagChip(tagsLayout, "+" + maxCount);
                                    break;
                                }
                            }
                        }
                    }

                    return convertView;
                }
            };
    }

    /**
     * File list without the parent folder link; while folder is the root folder,
     * files are deleted until no more than maxFilesCount entries are left
     *
     * @param rootView      list view
     * @param rootFolder    root folder
     * @param folder        folder to list
     * @param labels        labels to filter by
     * @param maxFilesCount max entries allowed in the root folder
     * @param cmp           sort order
     * @param flags         list flags
     * @return adapter, or null if folder is null
     */
    public static FileListAdapter buildLimitedList(Context context, ListView rootView,
                                                   Note rootFolder,
                                                   Note folder,
                                                   ArrayList labels,
                                                   int maxFilesCount,
                                                   Comparator cmp,
                                                   int flags) {
        if (folder == null) return null;

        // Save context needed for builders etc
        appContext = context;

        // Create list of entries
        ArrayList<FileEntry> resultList = new ArrayList<>();
        // No name filter or regex is applied; only the labels restrict the list, and no ".." link
        // is added.
        collectEntries(folder, "", null, labels, resultList, "", flags);

        // Get sorting order
        Collections.sort(resultList, cmp);

        // Enforce max entries count
        while (rootFolder.equals(folder) && resultList.size() > maxFilesCount) {
            // While the root is listed and the list is over the limit, the older of the first and
            // last sorted entries is deleted from storage and dropped from the list. With a limit
            // of 2 and times [5, 3, 9], 9 is newer than 5, so the first entry goes and [3, 9]
            // remain.
            FileEntry toDelete = resultList.get(resultList.size()-1);
            FileEntry another = resultList.get(0);
            if (toDelete.file.lastModified() > another.file.lastModified())
                toDelete = another;
            toDelete.file.delete();
            resultList.remove(toDelete);
        }

        // Prepare adapter
        return createAdapter(
                context, rootView, resultList, folder, layoutForFlags(flags),
                flags, rootFolder, null, cmp
        );
    }

    /**
     * Simple list of files for system activities
     *
     * @param folder           folder to list
     * @param fileListFlags    list flags
     * @return a full list item adapter
     */
    public static FileListAdapter buildSimpleList(Context context,
                                                  Note rootFolder,
                                                  Note folder,
                                                  Comparator cmp,
                                                  int fileListFlags
                                                  ) {
        // Build simple list
        return buildFileList(context, null, rootFolder, folder,
                null, "",
                null, null, cmp, fileListFlags, false);
    }


    // Order by name
    public static final class FoldersFirstByNameAsc implements Comparator<FileEntry> {
        /**
         * Folders come before files; within each group, String.compareTo orders names
         * case-sensitively, so "Zeta" sorts before "alpha".
         */
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f1.isFolder == f2.isFolder ?
                    f1.name.compareTo(f2.name) :
                    f1.isFolder ? -1 : 1;
        }
    }

    /**
     * Files come before folders, with names ascending within each group.
     */
    public static final class FilesFirstByNameAsc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f1.isFolder == f2.isFolder ?
                    f1.name.compareTo(f2.name) :
                    f1.isFolder ? 1 : -1;
        }
    }

    /**
     * Exact reverse of FoldersFirstByNameAsc: files come before folders and names run from high to
     * low.
     */
    public static final class FoldersFirstByNameDesc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f2.isFolder == f1.isFolder ?
                    f2.name.compareTo(f1.name) :
                    f1.isFolder ? 1 : -1;
        }
    }

    /**
     * Exact reverse of FilesFirstByNameAsc: folders come before files and names run from high to
     * low.
     */
    public static final class FilesFirstByNameDesc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f2.isFolder == f1.isFolder ?
                    f2.name.compareTo(f1.name) :
                    f1.isFolder ? -1 : 1;
        }
    }

    // Order by modification time
    public static final class FoldersFirstByTimeAsc implements Comparator<FileEntry> {
        /**
         * Folders first, with the oldest modification time first in each group; times come from
         * the cached getModifiedTime.
         */
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f1.isFolder == f2.isFolder ?
                    Long.valueOf(f1.getModifiedTime()).compareTo(f2.getModifiedTime()) :
                    f1.isFolder ? -1 : 1;
        }
    }

    /**
     * Files first, with the oldest first in each group.
     */
    public static final class FilesFirstByTimeAsc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f1.isFolder == f2.isFolder ?
                    Long.valueOf(f1.getModifiedTime()).compareTo(f2.getModifiedTime()) :
                    f1.isFolder ? 1 : -1;
        }
    }

    /**
     * Reverse of FoldersFirstByTimeAsc: files before folders, newest first.
     */
    public static final class FoldersFirstByTimeDesc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f2.isFolder == f1.isFolder ?
                    Long.valueOf(f2.getModifiedTime()).compareTo(f1.getModifiedTime()) :
                    f1.isFolder ? 1 : -1;
        }
    }

    /**
     * Reverse of FilesFirstByTimeAsc: folders before files, newest first.
     */
    public static final class FilesFirstByTimeDesc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f2.isFolder == f1.isFolder ?
                    Long.valueOf(f2.getModifiedTime()).compareTo(f1.getModifiedTime()) :
                    f1.isFolder ? -1 : 1;
        }
    }

    // Folders by name, files by modification time
    public static final class FoldersFirstBySizeAsc implements Comparator<FileEntry> {
        /**
         * Folders are placed first, and both the name order and the time order ascend.
         */
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f1.isFolder == f2.isFolder ?
                    f1.isFolder ?
                            f1.name.compareTo(f2.name) :
                            Long.valueOf(f1.getModifiedTime()).compareTo(f2.getModifiedTime()) :
                    f1.isFolder ? -1 : 1;
        }
    }

    /**
     * Files first; folders by name and files by time, both ascending.
     */
    public static final class FilesFirstBySizeAsc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f1.isFolder == f2.isFolder ?
                    f1.isFolder ?
                            f1.name.compareTo(f2.name) :
                            Long.valueOf(f1.getModifiedTime()).compareTo(f2.getModifiedTime()) :
                    f1.isFolder ? 1 : -1;
        }
    }

    /**
     * Files before folders; folder names still ascend, while files run newest first.
     */
    public static final class FoldersFirstBySizeDesc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f2.isFolder == f1.isFolder ?
                    f2.isFolder ?
                            f1.name.compareTo(f2.name) :
                            Long.valueOf(f2.getModifiedTime()).compareTo(f1.getModifiedTime()) :
                    f1.isFolder ? 1 : -1;
        }
    }

    /**
     * Folders before files; folder names ascend and files run newest first.
     */
    public static final class FilesFirstBySizeDesc implements Comparator<FileEntry> {
        @Override
        public final int compare(FileEntry f1, FileEntry f2) {
            return f2.isFolder == f1.isFolder ?
                    f2.isFolder ?
                            f1.name.compareTo(f2.name) :
                            Long.valueOf(f2.getModifiedTime()).compareTo(f1.getModifiedTime()) :
                    f1.isFolder ? -1 : 1;
        }

    }
}
