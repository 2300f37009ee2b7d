/*
 * Keeps lists of titled paths as numbered pairs of keys in the app's ini Properties and shows them
 * in a ListView. loadList reads pathPrefix+i and titlePrefix+i from 0 up to the first empty path,
 * and saveList writes them back with an empty path after the last one as the end marker. setupList
 * returns the list its adapter is built on, so the rename, delete and move helpers change that
 * same list and the view follows after notifyDataSetChanged. These helpers act on the rows checked
 * in the ListView, found through lastCheckedPosition.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import storage.Note;
import util.FileUtils;

public final class BookmarkEntry {
    public String path;
    public String title;

    public BookmarkEntry() {
    }
    public BookmarkEntry(String title, String path) {
        this.path = path;
        this.title = title;
    }

    /** Entries are the same bookmark or query when their paths are equal, whatever their titles. */
    @Override
    public boolean equals(Object o) {
        return o instanceof BookmarkEntry && path.equals(((BookmarkEntry) o).path);
    }

    /**
     * Hashes the path alone so that it agrees with equals.
     */
    @Override
    public int hashCode() {
        return path.hashCode();
    }
    /**
     * Writes entry i under pathPrefix+i and titlePrefix+i, then sets pathPrefix+size to "" so
     * loadList stops there even when higher keys from a longer list remain; e.g. shrinking from 5
     * entries to 3 sets path key 3 to "" and key 4 is never read again. An empty title removes its
     * key, which loadList reads back as "".
     */
    public static void saveList(App app, ArrayList<BookmarkEntry> entries, String titlePrefix, String pathPrefix) {

        Properties props = app.iniProperties;

        for (int i = 0; i < entries.size(); i++) {

            props.setProperty(pathPrefix + i, entries.get(i).path);

            String currentTitle = entries.get(i).title;

            if (currentTitle.isEmpty()) {
                props.remove(titlePrefix + i);
            } else {
                props.setProperty(titlePrefix + i, currentTitle);
            }
        }
        props.setProperty(pathPrefix + entries.size(), "");

        app.saveIni();
    }

    /**
     * Renames the last checked row in a text dialog prefilled with its current title. The callback
     * writes only the one title key, using the list position as the key number, so it relies on
     * the list order matching the stored numbering.
     */
    public static void renameItem(App app, Activity activity, ListView listView, ArrayList<BookmarkEntry> entries, String titlePrefix) {

        final int position = lastCheckedPosition(listView);
        String currentTitle = entries.get(position).title;

        UiUtils.showInputDialog(activity, activity.getString(R.string.new_name), activity.getString(R.string.title_rename_message), currentTitle, new UiUtils.InputCallback() {
            @Override
            public void onResult(String title) {
                // An empty name removes the key, and the row then shows the path alone.
                if (title.isEmpty()) {
                    app.iniProperties.remove(titlePrefix + position);

                } else {
                    app.iniProperties.setProperty(titlePrefix + position, title);
                }
                // The in-memory title is updated too, so the adapter redraws the new name.
                entries.get(position).title = title;
                app.saveIni();
                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes the positions whose checked value is true, since the array can also hold false entries
     * for unchecked rows. It sorts them and removes from the highest down so each removal leaves
     * the lower positions still valid; e.g. checked 1 and 3 removes 3 first, then 1. saveList then
     * renumbers the keys without gaps.
     */
    public static void deleteChecked(App app, ListView listView, ArrayList<BookmarkEntry> entries,  String titlePrefix, String pathPrefix) {

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        ArrayList<Integer> checkedList = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(checked.keyAt(i))) checkedList.add(checked.keyAt(i));
        }
        Collections.sort(checkedList);
        for (int i = checkedList.size() - 1; i >= 0; i--) {
            entries.remove(checkedList.get(i).intValue());
        }
        saveList(app, entries, titlePrefix, pathPrefix);
        app.saveIni();
    }

    /**
     * Loads the list, binds it to an ArrayAdapter that writes into android.R.id.text1, and returns
     * that same list for later edits.
     */
    public static ArrayList<BookmarkEntry> setupList(final Activity activity, final ListView listView,
                                                     final int layoutResId,
                                                     String titlePrefix, String pathPrefix)  {
        final ArrayList<BookmarkEntry> entries = loadList((App) activity.getApplicationContext(), titlePrefix, pathPrefix);

        ArrayAdapter<BookmarkEntry> adapter = new ArrayAdapter<BookmarkEntry>(activity, layoutResId, android.R.id.text1, entries) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                // Inflates the row layout directly if the base adapter gave no view.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    view = inflater.inflate(layoutResId, parent, false);
                }

                TextView textView = view.findViewById(android.R.id.text1);

                String title = entries.get(position).title;
                String path = entries.get(position).path;

                // Only the bookmark layout shortens the path with displayName; other layouts show
                // the stored path.
                if (layoutResId == R.layout.list_item_bookmark) path = displayName(activity, path);

                // A title is shown on its own line above the path.
                if (title == null || title.isEmpty()) {
                    textView.setText(path);
                } else {
                    textView.setText(title + "\n" + path);
                }

                ImageView image = view.findViewById(R.id.imageView);
                // Tapping the row's image starts multiple choice if no choice mode is set,
                // clearing old checks first, and then toggles this row, so the image acts as a
                // check box.
                if (image != null && listView != null) {
                    image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                                listView.clearChoices();
                                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            }
                            listView.setItemChecked(position, !listView.isItemChecked(position));
                        }
                    });
                }
                return view;
            }
        };
        listView.setAdapter(adapter);

        return entries;
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so walking down from the end past
     * false values finds the highest checked position. The walk stops at index 0 without testing
     * it; e.g. keys {2: true, 5: false} give 2.
     */
    public static int lastCheckedPosition(ListView listView) {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int i = checked.size() - 1;
        while (i > 0 && !checked.valueAt(i)) {
            i--;
        }
        return checked.keyAt(i);
    }


    /**
     * The loop ends at the first empty or missing path key, not at its bound.
     */
    public static ArrayList<BookmarkEntry> loadList(App app, String titlePrefix, String pathPrefix) {

        Properties props = app.iniProperties;
        ArrayList<BookmarkEntry> list = new ArrayList<>();

        boolean cleanRequired = false;
        // Only the "bt" prefix checks that each path still resolves to an existing note.
        boolean saveItems = titlePrefix.equals("bt");

        for (int i = 0; i < Integer.MAX_VALUE; i++) {

            String path = props.getProperty(pathPrefix + i, "");
            String title = props.getProperty(titlePrefix + i, "");

            if (path.isEmpty())
                break;

            // Bookmarks pointing to missing files are dropped and the list is saved again
            if (saveItems) {
                Note check = FileUtils.findByPath(app.dbFolder, path);
                if (check == null || !check.exists()) {
                    cleanRequired = true;
                    continue;
                }
            }
            list.add(new BookmarkEntry(title, path));
        }

        // Rewriting after a drop closes the gaps; e.g. three stored entries with the middle file
        // gone are saved as keys 0 and 1, with path key 2 set to "".
        if (saveItems && cleanRequired) BookmarkEntry.saveList(app, list, titlePrefix, pathPrefix);

        return list;
    }

    /**
     * Moves the last checked entry by step places, -1 up or +1 down, and moves the check to its
     * new row so a repeated move acts on the same entry. updateMenuState disables the moves at the
     * ends, which keeps index+step in range. The ini properties are not rewritten here.
     */
    public static void moveChecked(ListView listView, ArrayList<BookmarkEntry> entries, int step) {
        int index = lastCheckedPosition(listView);

        BookmarkEntry entryToMove = entries.get(index);
        entries.remove(index);
        entries.add(index + step, entryToMove);
        ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
        listView.setItemChecked(index, false);
        listView.setItemChecked(index + step, true);
    }

    public static String displayName(Context context, String path) {
        if (path.equals("/")) {
            return context.getString(R.string.app_title);
        }
        String name = FileCrypto.getDisplayPath(path.substring(path.lastIndexOf('/')));

        int index = name.lastIndexOf(".");

        // name still starts with the "/" of the path, so its first character is at 1.
        if (index > 1) {
            name = name.substring(1, index);
        }
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /**
     * Move up and down are visible only when exactly one row is checked; up is disabled on the
     * first row and down on the last.
     */
    public static void updateMenuState(MenuItem menuMoveUp, MenuItem menuMoveDown, ListView listView) {

        int checkedCount = listView.getCheckedItemCount();

        menuMoveUp.setVisible(checkedCount == 1);
        menuMoveDown.setVisible(checkedCount == 1);

        if (checkedCount == 1) {
            int index = lastCheckedPosition(listView);
            menuMoveUp.setEnabled(index > 0);
            menuMoveDown.setEnabled(index < (listView.getAdapter().getCount() - 1));
        }
    }
}
