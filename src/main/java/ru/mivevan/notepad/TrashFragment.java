/*
 * Shows the trash folder as paged file lists, with the deleted marker stripped from entry names
 * and notes opened read-only. refreshTab fills one tab: it gathers the entries of that tab's
 * folder, strips the marker, sorts them and installs an adapter. setEmptyView sets up each page's
 * list with opening on click, scroll saving and a batch action mode offering info, move and
 * delete. The options menu empties the whole trash after a confirmation and then refreshes the
 * current tab. onCreateView calls super.onCreateView first, and only after that sets the root
 * folder, the pager adapter and the current file.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import app.notepad.listeners.FileActionListener;
import app.notepad.listeners.NotePagerAdapter;
import storage.Note;
import util.FileUtils;

public class TrashFragment extends FolderPagerFragment {
	
	private static final int DEFAULT_POSITION = 0;
	
	/* Remove the "_DEL_" suffix from the base name, keeping the rest */
	public static String restoreFileName(String fileName, boolean isDir) {
		String[] parts = FileUtils.splitFileName(fileName, isDir);
		int pos = parts[0].lastIndexOf("_DEL_");
		if (pos > 0)
			parts[0] = parts[0].substring(0, pos);
		return parts[0] + parts[1];
	}

	public static String stripDeletedSuffix(String name) {
		// Example: "notes_DEL_17" becomes "notes". "a_DEL_b_DEL_c" becomes "a_DEL_b" because the
		// last marker is used. "_DEL_x" stays whole because its marker is at index 0.
		int pos = name.lastIndexOf("_DEL_");
		return (pos > 0) ? name.substring(0, pos) : name;
	}

	@Override
	public final void refreshTab(int position) {
		// Positions outside the adapter's range are ignored, so getFileList().get(position) below
		// cannot go out of bounds.
		if (position < 0 || position >= viewPager.getAdapter().getCount())
			return;
		
		Note dir = getFileList().get(position);
		ListView listView = getListViewAt(position);
		ArrayList<String> checkedItems = getLabelsAt(position);
		
		if (listView == null)
			return;
		
		// Stays null when the tab has no folder, so setAdapter below clears the list.
		ListAdapter adapter = null;
		Context context = requireActivity();
		
		int flags = viewModeDialog.computeFlags();
		
		if (dir != null) {
			// The factory's static context is set on every refresh, before entries are collected
			// and the adapter is built.
			FileListFactory.appContext = context;
			ArrayList<FileListFactory.FileEntry> entries = new ArrayList<>();
			FileListFactory.collectEntries(dir, filterQuery, filterPattern, checkedItems, entries, "", flags);

			for (FileListFactory.FileEntry e : entries) {
				e.name = stripDeletedSuffix(e.name);
			}
			// Sorted after the deleted suffix is stripped, so by the names the entries show.
			Collections.sort(entries, comparator);

			adapter = FileListFactory.createAdapter(context, listView, entries, dir, FileListFactory.layoutForFlags(flags), flags, rootFile, null, comparator);
		}
		
		// Scroll is restored only after the adapter has been replaced, because installing a new
		// adapter resets the list position.
		listView.setAdapter(adapter);
		restoreScroll();
	}

	/**
	 * Sets the preference prefix and the layout, icon and title resources that the inherited
	 * fields hold for the trash pages.
	 */
	public TrashFragment() {
		setPrefKeyPrefix("Trash");
		layoutRes = R.layout.fragment_trash;
		pageLayoutRes = R.layout.page_list_trash;
		firstTabIcon = R.drawable.ic_delete;
		fallbackTitleRes = R.string.trash;
	}

	@Override
	public final boolean showsFloatingButton() {
		// The trash never shows the floating button.
		return false;
	}

	@Override
	public final boolean opensNotesEditable() {
		return false;
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_trash_menu, menu);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
	
		// Set folder
		rootFile = app.trashFolder;
		
		// Page aadapter
		NotePagerAdapter adapter = new NotePagerAdapter(this, app.folderHistory, pageLayoutRes);
		// The pager pages over app.folderHistory and inflates each page from pageLayoutRes.
		// rootFile already points at the trash folder by this point.
		viewPager.setAdapter(adapter);
		
		// Page
		viewPager.setCurrentItem(DEFAULT_POSITION);
		
		// UI elements
		MainActivity mainActivity = (MainActivity) requireActivity();
		mainActivity.setFirstTabIcon(firstTabIcon);

		// currentFile is taken from the same first page the pager was set to, before updateUi
		// runs.
		currentFile = getFileList().get(DEFAULT_POSITION);
		
		updateUi();
		
		return v;
	}

	@Override
	public final void setEmptyView(View v, ListView listView) {
		super.setEmptyView(v, listView);
		// Files with a text extension go to the host listener and other files open in an external
		// app. Anything that is not a plain file is opened as a folder.
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileListFactory.FileEntry holder = (FileListFactory.FileEntry) listView.getAdapter().getItem(position);
				Note file = holder.file;
				if (file.isFile() && !file.isDirectory()) {
					if (App.isTextExtension(holder.extension))
						hostListener.onFileSelected(file);
					else
						App.openExternally(requireContext(), file);
				} else {
					openFolder(file);
				}
			}
		});
		
		listView.setOnScrollListener(new ListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				/* stub */
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Save scroll position whenever the scroll state changes
				saveScroll();
			}
		});
		
		// Enable batch selection
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		// Context menu
		listView.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// When canCheckItem returns true, the title and menu are left as they were.
				if (canCheckItem(listView, position, checked))
					return;
				
				// The title shows the checked count. Info is offered only when exactly one item is
				// checked, since it shows only the first selected file.
				int size = listView.getCheckedItemCount();
				String title = "" + size;
				mode.setTitle(title);
				Menu menu = mode.getMenu();
				menu.findItem(R.id.action_info).setVisible(size == 1); // Show info
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.fragment_trash_context_menu, menu);
				ThemeHelper.tintMenuIcons(requireContext(), menu, null);
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Only positions whose value is still true are collected, because
				// getCheckedItemPositions can keep false entries for rows that were unchecked.
				ArrayList<Note> selected = new ArrayList<>();
				
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				
				for (int i = 0; i < checked.size(); i++)
					if (checked.valueAt(i))
						selected.add(((FileListFactory.FileEntry) listView.getAdapter().getItem(checked.keyAt(i))).file);
					
				Note firstSelectedFile = selected.get(0);
				
				switch (item.getItemId()) {
				case R.id.action_info:
					app.showProperties(requireActivity(), firstSelectedFile);
					break;
				case R.id.action_moveTo:
					// Choose a target folder and move the selected files there
					Note startFolder = app.getCurrentDir();
					// The picker is rooted at app.dbFolder and opens at the current directory. Its
					// listener is built with the selected files and the value 1.
					FilePickerDialog chooser = new FilePickerDialog(requireActivity(), app.dbFolder, startFolder, comparator, TrashFragment.this);
					chooser.setDirectoryTitle();
					chooser.setButtonText();
					chooser.listener = new FileActionListener(TrashFragment.this, selected, 1);
					chooser.show();
					break;
				case R.id.action_delete:
					confirmDelete(selected);
					break;
				}
				
				// The action mode ends after every action, including those that only open a
				// dialog.
				mode.finish();
				return true;
			}

		});
		
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_empty_trash:
			UiUtils.showConfirmDialog(requireActivity(), R.string.attention, R.string.empty_trash_query, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button deletes. The toast appears only when
					// deleteFolderContents returns true, but hidden files are removed and the tab
					// is refreshed either way.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Delete files
						if (FileUtils.deleteFolderContents(rootFile))
							UiUtils.showToast(requireActivity(), R.string.trash_cleaned);
						removeHiddenFiles();
						refreshCurrentTab();
						break;
					default:
						return;
					}
				}
			});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
