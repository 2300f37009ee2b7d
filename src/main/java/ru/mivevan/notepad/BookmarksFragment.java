/*
 * Shows and edits bookmarks, stored as paths relative to the app's database folder through
 * BookmarkEntry under the keys "bt" and "b". Static helpers open a bookmark by its type, add a new
 * one without duplicates and refresh the host that shows bookmarks, or offer a folder chooser for
 * adding. The fragment loads the list into a ListView and opens a tapped row by reading its stored
 * path. A multi-select action mode renames, moves or deletes entries and saves after moves.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.notepad.listeners.BookmarkActionListener;
import storage.Note;
import util.FileUtils;

public class BookmarksFragment extends Fragment {

    public static void openBookmark(Activity activity, App app, Note file) {
        // folders
        if (file.isDirectory()) {
            // Outside MainActivity a folder is not opened; only its path relative to dbFolder is
            // shown in a toast.
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                // The cast that follows expects switchLayout to leave a FolderPagerFragment as
                // currentFragment.
                mainActivity.switchLayout(R.layout.activity_main);
                // show folder
                ((FolderPagerFragment) mainActivity.currentFragment).openFolder(file);
            } else {
                UiUtils.showToast(activity, FileUtils.getRelativePath(file, app.dbFolder), Toast.LENGTH_SHORT);
            }

        } else {
            // other file types
            String fileExt = FileCrypto.splitName(file.getName(), false)[1];
            // Checks run in order: text extensions and ".md" in any case go to the note editor,
            // then images, then videos, and anything else opens in an external app.
            if (App.isTextExtension(fileExt) || fileExt.equalsIgnoreCase(".md")) {
                app.openNote(activity, file, "", false);
            } else if (FileUtils.isImageExtension(fileExt)) {
                Intent intent = new Intent(activity, PhotoViewActivity.class);
                // Both viewer activities get the file as a content URI built by
                // NotepadContentProvider.
                intent.setData(NotepadContentProvider.buildUri(activity, file));
                activity.startActivity(intent);
            } else if (FileUtils.isVideoExtension(fileExt)) {
                Intent intent = new Intent(activity, VideoViewActivity.class);
                intent.setData(NotepadContentProvider.buildUri(activity, file));
                activity.startActivity(intent);
            } else {
                App.openExternally(activity, file);
            }
        }
    }

    public static void addBookmark(Context context, App app, Note f) {
        String path = FileUtils.getRelativePath(f, app.dbFolder);
        // The root's relative path is "", which would end the stored list; it is kept as "/".
        if (path.isEmpty()) path = "/";
        // add to bookmarks
        ArrayList<BookmarkEntry> listData = BookmarkEntry.loadList(app, "bt", "b");
        // New entries get an empty title; duplicates are found through BookmarkEntry's equals, and
        // a repeat only shows the already-exists toast.
        BookmarkEntry entry = new BookmarkEntry("", path);
        int messageText;
        if (!listData.contains(entry)) {
            listData.add(entry);
            BookmarkEntry.saveList(app, listData, "bt", "b");
            // Refreshes whichever host shows bookmarks: MainActivity rebuilds its menu, and
            // SecondActivity reloads its BookmarksFragment if one is found; any other context gets
            // only the toast.
            if (context instanceof MainActivity) {
                ((MainActivity) context).rebuildBookmarksMenu();
            } else if (context instanceof SecondActivity) {
                BookmarksFragment bookmarksFragment = (BookmarksFragment)
                        ((SecondActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_bookmarks);
                if (bookmarksFragment != null) {
                    bookmarksFragment.loadBookmarks();
                }
            }
            messageText = R.string.bookmarked;
        } else {
            messageText = R.string.bookmark_already_exists;
        }
        UiUtils.showToast(context, context.getString(messageText), Toast.LENGTH_SHORT);
    }

    public static void showAddBookmarkDialog(final Context context, final App app, Note startFolder) {
        // A start folder outside dbFolder is replaced by dbFolder, so the chooser opens inside the
        // database folder.
        if (!FileUtils.isInside(startFolder, app.dbFolder)) {
            startFolder = app.dbFolder;
        }

        UiUtils.showFileChooser(context, R.string.add_bookmark, app.dbFolder, startFolder, true,
                new UiUtils.DialogActionCallback() {
                    @Override
                    public final void onFileChosen(androidx.appcompat.app.AlertDialog dialog, Note folder) {
                        // addBookmark shows its own toast, so the dialog is just dismissed
                        // afterwards.
                        addBookmark(context, app, folder);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Filled by loadBookmarks; the action mode changes this list in place and saves it back under
     * the same keys.
     */
    public ArrayList<BookmarkEntry> bookmarks;
    public ListView listView;
    /**
     * Set while rows are checked and cleared in onDestroyActionMode, so they are null whenever no
     * action mode is open.
     */
    public MenuItem moveUpItem;
    public MenuItem moveDownItem;
    public App app;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bookmarks_menu, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        // Without this the framework does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        app = (App) requireActivity().getApplication();
        listView = v.findViewById(R.id.listView);
        listView.setEmptyView(v.findViewById(android.R.id.empty));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Reads the saved path by key "b" plus the row position, so the third row reads "b2";
            // a missing or deleted target shows an error message instead.
            String path = app.iniProperties.getProperty("b" + position);
            Note item = FileUtils.findByPath(app.dbFolder, path);
            if (item != null && item.exists()) {
                openBookmark(requireActivity(), app, item);
            } else {
                UiUtils.showMessage(requireContext(), R.string.file_does_not_exists);
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // Rename is visible only with exactly one checked row; the move items' state comes
                // from BookmarkEntry.updateMenuState.
                int checkedCount = listView.getCheckedItemCount();
                mode.setTitle(Integer.toString(checkedCount));
                MenuItem renameTitle = mode.getMenu().findItem(R.id.renameTitle);
                renameTitle.setVisible(checkedCount == 1);

                moveUpItem = mode.getMenu().findItem(R.id.action_moveLineUp);
                moveDownItem = mode.getMenu().findItem(R.id.action_moveLineDown);
                BookmarkEntry.updateMenuState(moveUpItem, moveDownItem, listView);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.fragment_bookmarks_context_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Rename, delete and unknown items return at once; only the two move actions fall
                // through to saveList below.
                switch (item.getItemId()) {
                    case R.id.renameTitle:
                        BookmarkEntry.renameItem(app, requireActivity(), listView, bookmarks, "bt");
                        return true;
                    case R.id.action_moveLineUp:
                        BookmarkEntry.moveChecked(listView, bookmarks, -1);
                        break;
                    case R.id.action_moveLineDown:
                        BookmarkEntry.moveChecked(listView, bookmarks, 1);
                        break;
                    case R.id.delItem:
                        // The prompt depends on whether one or several rows are checked;
                        // BookmarkActionListener receives this fragment and the mode.
                        UiUtils.showConfirmDialog(requireActivity(), listView.getCheckedItemCount() == 1 ?
                                R.string.query_delete_file : R.string.query_delete_multiple_files,
                                new BookmarkActionListener(BookmarksFragment.this, mode));
                        return true;
                    default:
                        return true;
                }
                BookmarkEntry.saveList(app, bookmarks, "bt", "b");
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                moveUpItem = null;
                moveDownItem = null;
            }
        });


        // Runs last, after app and listView are assigned, because setupList needs the list view.
        loadBookmarks();
        return v;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addBookmark:
                showAddBookmarkDialog(requireActivity(), app, app.dbFolder);
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onPause() {
        FolderPagerFragment.resetChoices(listView);
        super.onPause();
    }

    /**
     * Rebuilds the list and its rows from storage; called when the view is created and by
     * addBookmark when a SecondActivity shows this fragment, so listView must already be set.
     */
    public final void loadBookmarks() {
        bookmarks = BookmarkEntry.setupList(requireActivity(), listView, R.layout.list_item_bookmark, "bt", "b");
    }
}
