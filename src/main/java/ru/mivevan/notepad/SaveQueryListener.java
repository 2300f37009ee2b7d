/*
 * Stores an edited search query into an existing entry and saves the whole query list. Null or
 * empty input leaves everything unchanged.
 */
package ru.mivevan.notepad;

public final class SaveQueryListener implements UiUtils.InputCallback {

	public final QueriesFragment fragment;
	public final BookmarkEntry queryHolder;

	public SaveQueryListener(QueriesFragment fragment, BookmarkEntry queryHolder) {
		this.fragment = fragment;
		this.queryHolder = queryHolder;
	}

	@Override
	public final void onResult(String query) {
		if (query == null)
			return;
		// An empty query would end the stored q<i> list at this entry.
		if (query.isEmpty())
			return;

		// The entry is changed in place, so queryHolder must be one of fragment.queries for
		// saveList to store the change.
		queryHolder.path = query;
		// The list is saved under the same qt and q prefixes used by AddQueryListener, and the
		// adapter is then told to redraw.
		BookmarkEntry.saveList(fragment.app, fragment.queries, "qt", "q");
		((android.widget.ArrayAdapter) fragment.listView.getAdapter()).notifyDataSetChanged();
	}
}
