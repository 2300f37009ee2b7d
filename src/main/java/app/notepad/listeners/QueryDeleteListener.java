/*
 * On confirmation, deletes the checked saved queries, reloads the list and closes the action mode
 * it came from.
 */
package app.notepad.listeners;

import android.content.DialogInterface;
import android.view.ActionMode;

import ru.mivevan.notepad.BookmarkEntry;
import ru.mivevan.notepad.QueriesFragment;

public final class QueryDeleteListener implements DialogInterface.OnClickListener {
    public final QueriesFragment fragment;
    public final ActionMode actionMode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one does nothing.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;

        // Deletes the entries checked in the list view from the queries, using the "qt" and "q"
        // keys.
        BookmarkEntry.deleteChecked(fragment.app, fragment.listView, fragment.queries, "qt", "q");
        fragment.loadQueries();
        // Ending the action mode only after the reload leaves the refreshed list in place when
        // selection mode closes.
        actionMode.finish();
    }

    public QueryDeleteListener(QueriesFragment queriesFragment, ActionMode actionMode) {
        this.fragment = queriesFragment;
        this.actionMode = actionMode;
    }
}
