package app.notepad.listeners;

import android.content.DialogInterface;
import android.view.ActionMode;

import ru.mivevan.notepad.BookmarkEntry;
import ru.mivevan.notepad.QueriesFragment;

public final class QueryDeleteListener implements DialogInterface.OnClickListener {
    public final QueriesFragment fragment;
    public final ActionMode actionMode;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button does nothing.
        if (i != -1)
            return;

        BookmarkEntry.deleteChecked(fragment.app, fragment.listView, fragment.queries, "qt", "q");
        // The list is reloaded before the action mode ends.
        fragment.loadQueries();
        actionMode.finish();
    }

    public QueryDeleteListener(QueriesFragment queriesFragment, ActionMode actionMode) {
        this.fragment = queriesFragment;
        this.actionMode = actionMode;
    }
}
