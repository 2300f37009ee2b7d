/*
 * Shows a chain of folders as ViewPager tabs, from a root folder at index 0 down to the open
 * folder, with each tab holding a ListView tagged "lv" plus its index. The pager adapter's item
 * list, read through getFileList, is the tab model: openFolder rebuilds it, and page changes flow
 * through onPageSelected to updateUi, which re-sorts if needed, restores the saved scroll and
 * tells the host activity. Sort and view-mode settings live in app preferences under keys built by
 * setPrefKeyPrefix, which must run before onCreateView. Per-tab scroll positions and label filters
 * are kept in lists indexed by tab and survive recreation through the saved state bundle. A
 * broadcast receiver registered in onCreate and removed in onDestroy refreshes the current tab
 * when its folder is reported as updated.
 */
package ru.mivevan.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

import storage.Note;
import app.notepad.listeners.FileActionCallbacks;
import app.notepad.listeners.FileActionListener;
import app.notepad.listeners.ListViewModeDialog;
import app.notepad.listeners.MultiChoiceDialogListener;
import app.notepad.listeners.MultiDialogClickListener;
import app.notepad.listeners.NotePagerAdapter;
import app.notepad.listeners.SortDialog;
import app.notepad.listeners.ThumbnailCacheEntry;
import util.FileUtils;

public class FolderPagerFragment extends Fragment implements SelectionActions {
	public static final int DEFAULT_INDEX = 0;


	public ViewPager viewPager;

	public SortDialog sortSettings;
	public ListViewModeDialog viewModeDialog;
	/**
	 * Chosen by updateComparator from sortSettings; updateUi compares its class with the one the
	 * visible list was built with.
	 */
	public Comparator<FileListFactory.FileEntry> comparator;

	public MenuItem addMenuItem;

	/**
	 * One entry per tab index, possibly shorter than the tab list; saveScroll grows it with blank
	 * entries and openFolder trims it when the tabs are rebuilt.
	 */
	public ArrayList<ScrollState> scrollStates = new ArrayList<ScrollState>();
	/** Текущий фильтр для списка файлов и папок */
	public String filterQuery = "";

	/** Состояние прокрутки ListView */
	public final class ScrollState {
		public int scrollOffset;
		public int firstVisible;
	}

	/**
	 * layoutRes is inflated in onCreateView, fallbackTitleRes is the title buildTitle falls back
	 * to, and firstTabIcon is handed to the activity whenever the tab list is rebuilt.
	 */
	public int firstTabIcon, pageLayoutRes, layoutRes, fallbackTitleRes;
	/**
	 * Label filter for each tab index; a null entry means no labels for that tab, and indexes past
	 * the end are read as null by getLabelsAt.
	 */
	public ArrayList<ArrayList<String>> tabLabels = new ArrayList<ArrayList<String>>();
	/** Паттерн для фильтрации файлов в папках */
	public Pattern filterPattern = null;

	public String sortAscendingKey;
	public String sortByTitleKey;
	public String sortByDateKey;
	public String sortByDate2Key;
	public String sortFoldersBelowKey;
	public String viewModeKey;
	public App app;

	/**
	 * rootFile is the folder at tab 0 and the stop point when openFolder walks up parents;
	 * currentFile is the folder of the selected tab.
	 */
	public Note rootFile;
	public Note currentFile = null;
	public FileActionCallbacks hostListener;
	/** Текущая страница в Pager */
	public int currentPage = -1;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listens for UPDATE_LIST broadcasts; on Android 13 and later the receiver is registered
		// as not exported. Any failure is only printed.
		try {
			updateReceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("sampledev.notepad.action.UPDATE_LIST");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				requireActivity().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				requireActivity().registerReceiver(updateReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layoutRes must be set before the view is created.
		final View root = inflater.inflate(layoutRes, container, false);

		setHasOptionsMenu(true);
		app = (App) requireActivity().getApplication();

		// updateUi calls hostListener without a check, so it relies on the activity implementing
		// FileActionCallbacks and being set here.
		if(requireActivity() instanceof FileActionCallbacks) {
			hostListener = (FileActionCallbacks) requireActivity();
			hostListener.onFolderOpened(this);
		}

		// Settings are loaded before updateComparator, which derives the comparator from them.
		sortSettings = new SortDialog(this);
		loadSortSettings();
		sortSettings.dialogListener = new MultiDialogClickListener(this, 0);
		updateComparator();

		viewModeDialog = new ListViewModeDialog();
		// Флаги отображения хранятся в старших битах, режим списка — в младшем байте
		int viewModeFlags = app.prefs.getInt(viewModeKey, 5888);
		viewModeDialog.showDate = (viewModeFlags & 0x100) != 0;
		viewModeDialog.showSize = (viewModeFlags & 0x400) != 0;
		viewModeDialog.showHidden = (viewModeFlags & 0x200) != 0;
		viewModeDialog.showProtected = (viewModeFlags & 0x1000) != 0;
		viewModeDialog.showThumbnail = (viewModeFlags & 0x800) != 0;
		viewModeDialog.modeIndex = viewModeFlags & 0xFF;
		viewModeDialog.clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the dialog's flags in the same packed form read above, then rebuilds every
				// tab so the new mode applies.
				app.prefs.edit().putInt(viewModeKey, viewModeDialog.computeFlags()).apply();

				refreshAllTabs();

				dialog.dismiss();
			}
		};

		viewPager = root.findViewById(R.id.view_pager);
		((MainActivity) requireActivity()).tabLayout.setupWithViewPager(viewPager);
		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// Uses the old currentPage, so it must run before currentPage is reassigned; on
				// the first selection currentPage is -1, getListViewAt returns null and nothing is
				// reset.
				resetChoices(getListViewAt(currentPage));
				currentPage = position;
				currentFile = getFileList().get(position);
				updateUi();
				// Thumbnail loading is posted to run after the current message rather than inside
				// the page callback.
				postRefresh();
			}
		};
		viewPager.addOnPageChangeListener(pageListener);

		return root;
	}

	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			scrollStates.clear();
			// At most 25 scroll states are read back, although onSaveInstanceState writes all of them. Reading stops
			// at the first missing index.
			for (int i = 0; i < 25; i++) {
				if (!savedInstanceState.containsKey("saveTop" + i))
					break;
				ScrollState state = new ScrollState();
				state.scrollOffset = savedInstanceState.getInt("saveTop" + i, 0);
				state.firstVisible = savedInstanceState.getInt("saveIndex" + i, 0);
				scrollStates.add(state);
			}

			tabLabels.clear();
			// A missing count reads as 0, leaving tabLabels empty.
			int tabCount = savedInstanceState.getInt("tab_labels_count");
			for (int i = 0; i < tabCount; i++) {
				// A tab with no "label<i>-0" key is restored as null. onSaveInstanceState writes nothing for a null
				// or empty label list, so an empty list comes back as null.
				if (savedInstanceState.containsKey("label" + i + "-" + 0)) {
					ArrayList<String> labels = new ArrayList<String>();
					tabLabels.add(labels);
					for (int j = 0; j < 25; j++) {
						if (!savedInstanceState.containsKey("label" + i + "-" + j))
							break;
						labels.add(savedInstanceState.getString("label" + i + "-" + j));
					}
				} else {
					tabLabels.add(null);
				}
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Keys are indexed by position in scrollStates, matching what onViewStateRestored reads
		// back.
		for (int i = 0; i < scrollStates.size(); i++) {
			ScrollState state = scrollStates.get(i);
			outState.putInt("saveTop" + i, state.scrollOffset);
			outState.putInt("saveIndex" + i, state.firstVisible);
		}

		// The count is stored separately because tabs with null or empty labels write no keys and
		// would otherwise drop out of the indexing.
		outState.putInt("tab_labels_count", tabLabels.size());
		for (int i = 0; i < tabLabels.size(); i++) {
			ArrayList<String> labels = tabLabels.get(i);
			if (labels != null) {
				for (int j = 0; j < labels.size(); j++) {
					outState.putString("label" + i + "-" + j, labels.get(j));
				}
			}
		}
	}

	/**
	 * Example: prefix "notes" gives keys such as "notes_SortAscending" and "notes_ViewMode". Must
	 * be called before onCreateView, which reads these keys.
	 */
	public final void setPrefKeyPrefix(String prefix) {
		sortAscendingKey = prefix + "_" + "SortAscending";
		sortByTitleKey = prefix + "_" + "SortByTitle";
		sortByDateKey = prefix + "_" + "SortByDate";
		sortByDate2Key = prefix + "_" + "SortByDate2";
		sortFoldersBelowKey = prefix + "_" + "SortFoldersBelow";
		viewModeKey = prefix + "_" + "ViewMode";
	}

	public final void loadSortSettings() {
		// With ownSortMode the dialog keeps its own values, and preferences are neither read here
		// nor written by saveSortSettings.
		if (sortSettings.ownSortMode)
			return;
		sortSettings.ascending = app.prefs.getBoolean(sortAscendingKey, true);
		sortSettings.sortByTitle = app.prefs.getBoolean(sortByTitleKey, true);
		// Title sort clears both time flags first, though the stored date flags below can set them
		// again.
		if (sortSettings.sortByTitle)
			sortSettings.sortByTime = sortSettings.sortByTime2 = false;
		if (app.prefs.contains(sortByDateKey)) {
			sortSettings.setSortByTime(app.prefs.getBoolean(sortByDateKey, false));
			sortSettings.setSortByTime2(app.prefs.getBoolean(sortByDate2Key, false));
		} else {
			sortSettings.setSortByTime(!sortSettings.sortByTitle);
			sortSettings.setSortByTime2(false);
		}
		sortSettings.foldersBelow = app.prefs.getBoolean(sortFoldersBelowKey, false);
	}

	public final void saveSortSettings() {
		if (sortSettings.ownSortMode)
			return;
		// Each flag is written by its own editor and applied asynchronously.
		app.prefs.edit().putBoolean(sortAscendingKey, sortSettings.ascending).apply();
		app.prefs.edit().putBoolean(sortByTitleKey, sortSettings.sortByTitle).apply();
		app.prefs.edit().putBoolean(sortByDateKey, sortSettings.sortByTime).apply();
		app.prefs.edit().putBoolean(sortByDate2Key, sortSettings.sortByTime2).apply();
		app.prefs.edit().putBoolean(sortFoldersBelowKey, sortSettings.foldersBelow).apply();
	}

	public final void updateComparator() {
		// Title takes precedence over time, and size is used when neither is set; foldersBelow
		// picks a FilesFirst variant, otherwise folders come first. Example: title off, time on,
		// descending, foldersBelow true gives FilesFirstByTimeDesc.
		if (sortSettings.sortByTitle) {
			if (sortSettings.ascending)
				comparator = sortSettings.foldersBelow ? new FileListFactory.FilesFirstByNameAsc() : new FileListFactory.FoldersFirstByNameAsc();
			else
				comparator = sortSettings.foldersBelow ? new FileListFactory.FilesFirstByNameDesc() : new FileListFactory.FoldersFirstByNameDesc();
		} else if (sortSettings.sortByTime) {
			if (sortSettings.ascending)
				comparator = sortSettings.foldersBelow ? new FileListFactory.FilesFirstByTimeAsc() : new FileListFactory.FoldersFirstByTimeAsc();
			else
				comparator = sortSettings.foldersBelow ? new FileListFactory.FilesFirstByTimeDesc() : new FileListFactory.FoldersFirstByTimeDesc();
		} else {
			if (sortSettings.ascending)
				comparator = sortSettings.foldersBelow ? new FileListFactory.FilesFirstBySizeAsc() : new FileListFactory.FoldersFirstBySizeAsc();
			else
				comparator = sortSettings.foldersBelow ? new FileListFactory.FilesFirstBySizeDesc() : new FileListFactory.FoldersFirstBySizeDesc();
		}
	}

	/** Вызывается после нажатия на пункт в меню: показ сортировки, режима просмотра, выделить всё */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The three handled items return true; any other id returns false so the menu call falls
		// through.
		if (id == R.id.action_sortMode)
			sortSettings.show(getParentFragmentManager(), "");
		else if (id == R.id.action_listViewMode)
			viewModeDialog.show(getParentFragmentManager(), "");
		else if (id == R.id.action_selectAll) {
			ListView lv = getCurrentListView();
			if (lv != null) {
				// Only rows of the visible tab are checked.
				for (int i = 0; i < lv.getAdapter().getCount(); i++)
					lv.setItemChecked(i, true);
			}
			return true;
		} else {
			return false;
		}
		return true;
	}

	public final void removeHiddenFiles() {
		if (app.isNotReady())
			return;
		ArrayList<Note> list = getFileList();
		// Counts down so a removal does not shift unvisited items, and stops before index 0, so
		// the root tab is always kept.
		for (int i = list.size() - 1; i > 0; i--) {
			if (!list.get(i).exists())
				list.remove(i);
		}
		// The tab set may have changed, so the adapter is told and the first tab icon is set
		// again.
		viewPager.getAdapter().notifyDataSetChanged();
		((MainActivity) requireActivity()).setFirstTabIcon(firstTabIcon);
	}

	@Override
	public void setFilter(String text) {
		filterQuery = text;
		// filterQuery keeps the raw text while filterPattern holds the pattern built from it; all
		// tabs are rebuilt to apply it.
		filterPattern = UiUtils.buildSearchPattern(requireActivity(), text);
		refreshAllTabs();
	}

	public final void showFolderPicker(final ArrayList<Note> files) {
		// The picker opens on the app's current directory and sorts with this fragment's
		// comparator; the files to act on go to its listener.
		final FilePickerDialog fileDialog = new FilePickerDialog(requireActivity(), app.dbFolder, app.getCurrentDir(), comparator, this);
		fileDialog.setDirectoryTitle();
		fileDialog.setButtonText();
		fileDialog.listener = new FileActionListener(this, files, 0);
		fileDialog.show();
	}

	/** Снимает отметки со всех элементов в ListView */
	public static void resetChoices(ListView lv) {
		if (lv == null)
			return;
		// Clearing, then switching to CHOICE_MODE_NONE and back, resets the list's selection state
		// while keeping its original mode; a list with no choice mode has nothing to clear.
		int oldChoiceMode = lv.getChoiceMode();
		if (oldChoiceMode != ListView.CHOICE_MODE_NONE) {
			lv.clearChoices();
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lv.setChoiceMode(oldChoiceMode);
		}
	}

	/** Показывает подтверждение удаления отмеченных файлов */
	public void confirmDelete(final ArrayList<Note> files) {
		// Picks the singular prompt for exactly one file and the plural one otherwise, including
		// an empty list.
		int titleId = files.size() == 1 ? R.string.query_delete_file : R.string.query_delete_multiple_files;
		UiUtils.showConfirmDialog(requireActivity(), titleId, new MultiChoiceDialogListener(this, files, 0));
	}

	public static boolean applyToFiles(FolderPagerFragment fragment, ArrayList<Note> files, Note targetDir) {
		// Becomes true if at least one note was copied. Each copied note's real file is copied to the
		// same folder and attached to the copy.
		boolean ok = false;
		for (int i = 0; i < files.size(); i++) {
			Note sourceFile = files.get(i);
			FragmentActivity context = fragment.requireActivity();
			Note sourceRealFile = FileUtils.getPropertiesFile(sourceFile, false);
			Note targetFile = FileUtils.copyToFolder(context, sourceFile, targetDir);
			if (targetFile != null) {
				ok = true;
				Note targetRealFile = FileUtils.copyToFolder(context, sourceRealFile, targetDir);
				FileUtils.linkProperties(targetFile, targetRealFile);
			}
			// A copy into a locked folder is encrypted only when FileCrypto is not locked and the
			// copy is not locked already; an encryption failure shows a message but does not
			// change the result.
			if (targetFile != null && App.isLocked(targetDir) && !FileCrypto.isLocked() && !App.isLocked(targetFile))
				if (!FileCrypto.encryptNode(context, targetFile, true)) {
					UiUtils.showMessage(fragment.requireContext(), R.string.operation_failed);
				}
		}
		return ok;
	}

	public static void showMovedToast(Context context, ArrayList<Note> files, Note targetDir) {
		int stringId;
		if (files.size() == 1)
			stringId = R.string.file_moved_to_folder;
		else
			stringId = R.string.files_moved_to_folder;
		// The folder name is decoded before it fills the format argument of the string.
		String targetFolderName = FileCrypto.decodeName(targetDir.getName(), true);
		UiUtils.showToast(context, String.format(context.getString(stringId), targetFolderName), Toast.LENGTH_SHORT);
	}

	/** Снимает отметку с пункта, который нельзя отмечать, и тогда возвращает true */
	public final boolean canCheckItem(ListView lv, int position, boolean checked) {
		// Unchecking never needs a correction, so it returns false without reading the entry.
		if (!checked)
			return false;
		FileListFactory.FileEntry entry = (FileListFactory.FileEntry) lv.getAdapter().getItem(position);
		String fileName = entry.name;
		if (!fileName.equals(".")) {
			if (!fileName.equals("..")) {
				// Names ending in ".locked" are also unchecked.
				if (fileName.endsWith(".locked")) {
					lv.setItemChecked(position, false);
					return true;
				}
				return false;
			}
		}
		// "." или ".." нельзя отметить
		lv.setItemChecked(position, false);
		return true;
	}

	/**
	 * Empty in this class; refreshAllTabs and refreshCurrentTab call it for each tab they rebuild.
	 */
	public void refreshTab(int position) {
	}

	public final void refreshAllTabs() {
		NotePagerAdapter adapter = (NotePagerAdapter) viewPager.getAdapter();
		// Calls refreshTab for every index from 0 to the adapter count minus one; with no pages
		// nothing runs.
		for (int i = 0; i <= adapter.getCount() - 1; i++) {
			refreshTab(i);
		}
	}

	public final void refreshCurrentTab() {
		// updateRoot runs first so rootFile and currentFile match the pager items before the tab
		// is rebuilt; thumbnails are then reloaded.
		updateRoot();
		refreshTab(viewPager.getCurrentItem());
		postRefresh();
	}

	public final ArrayList<String> getCurrentLabels() {
		return getLabelsAt(viewPager.getCurrentItem());
	}

	public final ArrayList<String> getLabelsAt(int position) {
		// Positions past the end of tabLabels read as null, the same as a tab without labels.
		return position < tabLabels.size() ? tabLabels.get(position) : null;
	}

	/** Возвращает ListView, открытый во вкладке. Может вернуть null */
	public final ListView getCurrentListView() {
		return getListViewAt(viewPager.getCurrentItem());
	}

	/** Возвращает ListView, находящийся в вкладке с указанной позицией. Может вернуть null */
	public final ListView getListViewAt(int position) {
		if (position < 0)
			return null;
		// Pages are found by the tag "lv" plus position; a page the pager has not created gives
		// null.
		return (ListView) viewPager.findViewWithTag("lv" + position);
	}

	public String getTitleAt(int position) {
		// Tab 0 gets an empty title; any other tab gets the path of its folder relative to
		// rootFile.
		if (position == 0)
			return "";
		ArrayList<Note> list = getFileList();
		requireActivity();
		return FileCrypto.buildPathLabel(rootFile, list.get(position), false);
	}

	public final ArrayList<Note> getFileList() {
		return ((NotePagerAdapter) viewPager.getAdapter()).items;
	}

	public void setEmptyView(View root, ListView lv) {
		// The first tab, tagged "lv0", uses the platform empty id and every other tab uses the
		// app's own.
		lv.setEmptyView(root.findViewById(lv.getTag().equals("lv0") ? android.R.id.empty : R.id.empty));
	}

	@Override
	public boolean movePage(int offset) {
		// Example: on tab 2 of 4 tabs, offset 1 moves to tab 3, while offset 2 gives 4, which is
		// out of range, so false is returned.
		final int newIndex = viewPager.getCurrentItem() + offset;
		if (newIndex >= 0 && newIndex < viewPager.getAdapter().getCount()) {
			viewPager.setCurrentItem(newIndex);
			updateNavigationArrows();
			return true;
		}
		return false;
	}

	@Override
	public void createFolder() {
	}

	/** Обновляет стрелки навигации и список после смены вкладки */
	public void updateUi() {
		updateNavigationArrows();

		ListView lv = getCurrentListView();
		if (lv != null) {
			FileListFactory.FileListAdapter adapter = (FileListFactory.FileListAdapter) lv.getAdapter();
			// A different comparator class means the sort settings changed since the visible list
			// was built, so the tab is rebuilt before the scroll is restored.
			if (adapter.comparator.getClass() != comparator.getClass())
				refreshCurrentTab();
			restoreScroll();
		}
		hostListener.onFolderChanged(currentFile);
	}

	public final void updateRoot() {
		// Compares by identity: when the pager's first item is a new object, both root and current
		// folder are re-read from the items.
		if (rootFile != getFileList().get(0)) {
			rootFile = getFileList().get(0);
			currentFile = getFileList().get(viewPager.getCurrentItem());
		}
	}

	public final void updateNavigationArrows() {
		if (viewPager == null)
			return;
		if (viewPager.getAdapter() == null)
			return;
		int position = viewPager.getCurrentItem();
		MainActivity activity = ((MainActivity) requireActivity());
		// Back is enabled on any tab after the first and forward on any tab before the last.
		UiUtils.setMenuItemEnabled(activity.prevDirItem, position > 0);
		UiUtils.setMenuItemEnabled(activity.nextDirItem, position < viewPager.getAdapter().getCount() - 1);
	}

	/** Возвращает родительский файл */
	public Note getParentFile(Note path) {
		return path.parent;
	}

	/** Открывает папку во вкладке; если её ещё нет, перестраивает вкладки от корня до неё */
	public final void openFolder(final Note folder) {
		ArrayList<Note> list = getFileList();
		int tabToSelect = list.size();
		// Ищем вкладку с таким же путём
		while (--tabToSelect >= 0) {
			Note file = list.get(tabToSelect);
			if (file.getUri().equals(folder.getUri()))
				break;
		}
		// Если такого пути ещё нет в списке, обновляем список вкладок
		if (tabToSelect < 0) {
			list.clear();
			list.add(0, folder);
			Note parentDir = folder;
			// Walks up from folder, inserting each parent at the front, until the root path or a
			// null parent is reached. With root /a and folder /a/b/c, the list becomes [/a,
			// /a/b, /a/b/c] and tabToSelect becomes 2.
			do {
				parentDir = getParentFile(parentDir);
				list.add(0, parentDir);
			} while (parentDir != null && !parentDir.getUri().equals(rootFile.getUri()));
			// Keeps at most list.size()-1 scroll states, dropping the entry for the new last tab
			// and any beyond it.
			while (scrollStates.size() >= list.size()) {
				scrollStates.remove(scrollStates.size() - 1);
			}

			tabToSelect = list.size() - 1;// Последняя вкладка

			// Trims tabLabels to tabToSelect entries, so the newly opened last tab has no labels
			// entry.
			while (tabLabels.size() > tabToSelect) {
				tabLabels.remove(tabLabels.size() - 1);
			}

			viewPager.getAdapter().notifyDataSetChanged();
			((MainActivity) requireActivity()).setFirstTabIcon(firstTabIcon);
		}

		// Set directly because setCurrentItem fires onPageSelected only when the page actually
		// changes; updateUi below runs for the same reason.
		currentFile = folder;
		viewPager.setCurrentItem(tabToSelect);

		updateUi();
	}

	@Override
	public boolean showsFloatingButton() {
		ListView lv = getCurrentListView();
		if (lv == null)
			return true;
		// The floating button is shown only while no row is checked, or when no list exists yet.
		return lv.getCheckedItemCount() == 0;
	}

	@Override
	public boolean opensNotesEditable() {
		return this instanceof ListFragment;
	}

	public UpdateReceiver updateReceiver;

	public final class UpdateReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only a broadcast whose FileUri extra equals the selected folder's URI string
			// refreshes the tab; currentFile must be set by then.
			if (currentFile.getUri().toString().equals(intent.getStringExtra("FileUri"))) {
				refreshCurrentTab();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateFloatingButton();
		// Удаляет из вкладок метки, которых больше нет в списке меток
		boolean changed = false;
		// Walks each tab's labels backwards so removing one does not skip the next; the tabs are
		// rebuilt only if something was removed.
		for (final ArrayList<String> labels : tabLabels) {
			if (labels != null) {
				for (int i = labels.size() - 1; i >= 0; i--) {
					String label = labels.get(i);
					if (!app.labels.contains(label)) {
						labels.remove(label);
						changed = true;
					}
				}
			}
		}
		if (changed)
			refreshAllTabs();
	}

	@Override
	public final void onPause() {
		// Clears checked rows on the visible tab before pausing.
		resetChoices(getCurrentListView());
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		requireActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds every tab so the rows are recreated under the new configuration.
		refreshAllTabs();
	}

	public final void updateFloatingButton() {
		if (addMenuItem != null) {
			// When the floating button is hidden by preference, the add action is always shown in
			// the action bar instead; otherwise it stays in the overflow menu.
			boolean hide = app.prefs.getBoolean("hideFloatingButton", false);
			if (hide)
				addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addMenuItem = menu.findItem(R.id.action_add);
		updateFloatingButton();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (hostListener == this)
			hostListener = null;
	}

	public final void saveScroll() {
		final int position = viewPager.getCurrentItem();
		if (position < 0)
			return;
		final ListView lv = getListViewAt(position);
		if (lv == null)
			return;
		if (lv.getAdapter() == null)
			return;
		// Adds blank states until the list reaches this tab, so indexes stay aligned with tabs.
		while (position >= scrollStates.size())
			scrollStates.add(new ScrollState());
		ScrollState state = scrollStates.get(position);
		View firstChild = lv.getChildAt(0);
		// The offset is the first row's top minus the list's top padding; for example top 40 and
		// padding 8 store 32, and a list with no children stores 0.
		state.scrollOffset = firstChild != null ? firstChild.getTop() - lv.getPaddingTop() : 0;
		state.firstVisible = lv.getFirstVisiblePosition();
	}

	public final void restoreScroll() {
		final int position = viewPager.getCurrentItem();
		AbsListView lv = getListViewAt(position);
		// Tabs that were never saved have no entry and keep their current scroll.
		if (lv != null && position < scrollStates.size()) {
			lv.setSelectionFromTop(scrollStates.get(position).firstVisible, scrollStates.get(position).scrollOffset);
		}
	}

	public final void postRefresh() {
		// The Handler binds to the calling thread's looper, so loading runs on that thread after
		// the current message.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadThumbnails(false);
			}
		});
	}

	/** Загружает из кэша видимые в ListView картинки с задержкой, повторяя, пока не загрузятся все */
	public final void loadThumbnails(final boolean alwaysLoad) {
		final ListView lv = getCurrentListView();
		// Nothing is scheduled for a missing or empty list.
		if (lv == null || lv.getAdapter().isEmpty())
			return;
		// Retries every 1000 ms for as long as any visible video row has no usable cache entry.
		// Usable means present, not the video placeholder bitmap, and matching the file. There is
		// no retry limit.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is looked up again because the selected tab may have changed during the
				// delay.
				ListView lv = getCurrentListView();
				if (lv == null)
					return;
				int firstVisiblePos = lv.getFirstVisiblePosition();
				boolean needResume = false;
				for (int i = 0; i < lv.getChildCount(); i++) {
					View view = lv.getChildAt(i);
					// Child i shows adapter position firstVisiblePos + i.
					FileListFactory.FileEntry entry = (FileListFactory.FileEntry) lv.getAdapter().getItem(firstVisiblePos + i);
					if (FileUtils.isVideoExtension(entry.extension)) {
						ThumbnailCacheEntry inCache = ThumbnailLoader.thumbnailCache.get(entry.file.getUri());
						if (inCache != null && inCache.thumbnail != ThumbnailLoader.videoPlaceholder.getBitmap() && inCache.matches(entry.file)) {
							entry.thumbnail = null;
							entry.loadThumbnail(alwaysLoad);
							ImageView imageView = view.findViewById(R.id.imageView);
							// Only an image still showing the video placeholder is replaced, and
							// it is redrawn at once.
							if (imageView != null && (BitmapDrawable) imageView.getDrawable() == ThumbnailLoader.videoPlaceholder) {
								imageView.setImageDrawable(entry.thumbnail);
								imageView.invalidate();
							}
						} else {
							needResume = true;
						}
					}
				}
				if (needResume)
					loadThumbnails(alwaysLoad);
			}
		}, 1000);
	}

	@Override
	public boolean addItem() {
		return false;
	}

	public final void clearLabels() {
		if (tabLabels.size() == 0)
			return;
		int tab = viewPager.getCurrentItem();
		// tabLabels needs an entry for the current tab, since set does not grow the list; the null
		// entry means no labels.
		tabLabels.set(tab, null);

		refreshCurrentTab();
	}

	public final String buildTitle() {
		final int tab = viewPager.getCurrentItem();
		StringBuilder sb = new StringBuilder();

		// Example: labels [work, home] give "[#work, #home]", followed by the page title.
		if (tabLabels != null && tabLabels.size() > tab) {
			ArrayList<String> labels = tabLabels.get(tab);
			if (labels != null && labels.size() > 0) {
				for (String label : labels) {
					if (sb.length() == 0)
						sb.append('[');
					else
						sb.append(", ");
					sb.append("#").append(label);
				}
				sb.append(']');
			}
		}

		// The page path is appended when labels were written, or when tabs are hidden and this is
		// not the first tab; otherwise, such as tab 0 without labels, the fallback title resource
		// is used.
		if ((tab != 0 && App.hideTabs) || sb.length() != 0) {
			String path = viewPager.getAdapter().getPageTitle(tab).toString();
			sb.append(path);
		} else {
			String title = getString(fallbackTitleRes);
			sb.append(title);
		}
		return sb.toString();
	}
}
