/*
 * Adds a search query typed by the user to the saved query list and refreshes whichever screen
 * shows that list. Null input and duplicate entries change nothing.
 */
package ru.mivevan.notepad;

import android.content.Context;

import java.util.ArrayList;

public final class AddQueryListener implements UiUtils.InputCallback {

	public final Context context;
	public final App app;

	public AddQueryListener(App app, Context context) {
		this.app = app;
		this.context = context;
	}

	@Override
	public final void onResult(String query) {
		if (query == null)
			return;

		// The list is loaded under the qt and q key prefixes, and saveList below must use the same
		// pair so the stored list round-trips.
		ArrayList<BookmarkEntry> queries = BookmarkEntry.loadList(app, "qt", "q");
		BookmarkEntry newEntry = new BookmarkEntry("", query);

		// Whether an entry is a duplicate depends on BookmarkEntry equality; if an equal entry is
		// already stored, neither the list nor the UI is touched.
		if (!queries.contains(newEntry)) {
			queries.add(newEntry);

			BookmarkEntry.saveList(app, queries, "qt", "q");

			// Only a MainActivity or SecondActivity context triggers a refresh; with any other
			// context the list is saved and the UI is not updated.
			if (context instanceof MainActivity)
				((MainActivity) context).rebuildQueriesMenu();
			else if (context instanceof SecondActivity)
				((QueriesFragment)((SecondActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_queries)).loadQueries();
		}
	}
}
