/*
 * Shows the saved queries as a list kept by BookmarkEntry under the preference keys "qt" and "q".
 * Tapping an entry opens an input dialog that edits its path through SaveQueryListener. The
 * options menu adds a new query through AddQueryListener. A multi-choice action mode handles
 * deleting after confirmation, renaming a single entry, and moving checked entries. Moves save the
 * list at once, so the stored order follows the screen.
 */
package ru.mivevan.notepad;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.notepad.listeners.QueryDeleteListener;

public class QueriesFragment extends Fragment {
	public ListView listView;

	public ArrayList<BookmarkEntry> queries;

	public App app;
	public MenuItem moveUpItem;
	public MenuItem moveDownItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_queries, container, false);

		setHasOptionsMenu(true);
		app = (App) requireActivity().getApplication();

		// setup the list view
		listView = rootView.findViewById(R.id.listView);
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final BookmarkEntry theQuery = queries.get(position);
				// The entry's current path prefills the dialog, and the listener gets the entry
				// itself so it can change it in place.
				UiUtils.showInputDialog(requireActivity(), R.string.change_query,
						theQuery.path, new SaveQueryListener(QueriesFragment.this, theQuery));
			}
		});

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener(){
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				int selectCount = listView.getCheckedItemCount();

				// The action mode title shows how many entries are checked, and renaming is
				// offered only when exactly one is checked.
				mode.setTitle(selectCount+"");
				MenuItem item = mode.getMenu().findItem(R.id.renameTitle);
				item.setVisible(selectCount == 1);
				moveUpItem = mode.getMenu().findItem(R.id.action_moveLineUp);
				moveDownItem = mode.getMenu().findItem(R.id.action_moveLineDown);
				// Called on every check change, so the move buttons can be enabled or disabled for
				// the current selection.
				BookmarkEntry.updateMenuState(moveUpItem, moveDownItem, listView);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.delItem:
						int titleId = R.string.query_delete_file;
						// Uses the plural prompt for any count other than one.
						if (listView.getCheckedItemCount() != 1) {
							titleId = R.string.query_delete_multiple_files;
						}
						UiUtils.showConfirmDialog(requireActivity(), titleId, new QueryDeleteListener(QueriesFragment.this, mode));
						return true;
					case R.id.renameTitle:
						BookmarkEntry.renameItem(app, requireActivity(), listView, queries, "qt");
						return true;
					case R.id.action_moveLineUp:
						BookmarkEntry.moveChecked(listView, queries, -1);
						// Saves right after the move so the new order survives leaving the screen,
						// using the same keys that loading reads.
						BookmarkEntry.saveList(app, queries, "qt", "q");
						break;
					case R.id.action_moveLineDown:
						BookmarkEntry.moveChecked(listView, queries, 1);
						BookmarkEntry.saveList(app, queries, "qt", "q");
						break;
				}

				// The move cases break here, so every handled action reports it was consumed and
				// the action mode stays open.
				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.fragment_queries_context_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here.
				return false;
			}
		});
		loadQueries();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_queries_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.addQuery:
				UiUtils.showInputDialog(requireActivity(), R.string.add_query,
						"", new AddQueryListener(app, requireActivity()));
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onPause() {
		// clear the checked items when leaving the list view
		FolderPagerFragment.resetChoices(listView);
		super.onPause();
	}

	public static final int NO_POSITION = 0;
	public void loadQueries() {
		// Replaces the queries list with a freshly loaded one. It must run after listView is set
		// up, because setupList attaches the list to it.
		queries = BookmarkEntry.setupList(requireActivity(), listView, R.layout.list_item_query, "qt", "q");
	}
}
