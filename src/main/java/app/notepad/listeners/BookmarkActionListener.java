package app.notepad.listeners;

import android.content.DialogInterface;
import android.view.ActionMode;

import ru.mivevan.notepad.BookmarkEntry;
import ru.mivevan.notepad.BookmarksFragment;

/**
 * Listener for bookmark action mode dialog operations.
 */
public final class BookmarkActionListener implements DialogInterface.OnClickListener {
    public final BookmarksFragment fragment;
    public final ActionMode actionMode;
    
    public BookmarkActionListener(BookmarksFragment fragment, ActionMode mode) {
        this.fragment = fragment;
        this.actionMode = mode;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button deletes; any other button leaves the bookmarks and the action
        // mode untouched.
        if (which != DialogInterface.BUTTON_POSITIVE) return;
            BookmarksFragment f = this.fragment;
            BookmarkEntry.deleteChecked(f.app, f.listView, f.bookmarks, "bt", "b");
            // The list is reloaded after deletion, then the action mode is closed.
            fragment.loadBookmarks();
            actionMode.finish();
    }
}
