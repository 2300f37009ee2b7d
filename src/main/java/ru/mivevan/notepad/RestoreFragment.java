/*
 * Lists backup archives on the pages of a folder pager and lets the user create, import, export,
 * delete, share and restore them. Tapping a zip makes a tmp_backup directory in the app's files
 * dir and hands the zip and that directory to ZipRestoreTask on a worker thread, so the backup's
 * contents can be browsed as a new page. The restore action instead passes the database folder as
 * the target and asks for preferences to be restored too. tempBackup, selectedBackup and the
 * pager's file list are shared state, and clearTempBackup resets all of them together. refreshTab
 * rebuilds a page's adapter, capped at maxStoredBackups from preferences.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import app.notepad.listeners.RestoreConfirmListener;
import app.notepad.listeners.RestoreTask;
import app.notepad.listeners.NotePagerAdapter;
import app.notepad.listeners.SyncCheckTask;
import app.notepad.listeners.ZipRestoreTask;
import util.FileUtils;
import storage.Note;

public class RestoreFragment extends FolderPagerFragment
{
	public static final int DEFAULT_POSITION = 0;
	public MenuItem syncItem;
	public MenuItem listViewModeItem;
	/**
	 * Directory that holds the contents of the zip being browsed, or null when there is none.
	 */
	public Note tempBackup = null;
	/**
	 * The zip whose name titles the tab of the temp directory and whose parent stands in for the
	 * temp directory's parent.
	 */
	public Note selectedBackup = null;
	/**
	 * Kept between launching the create-document picker and onActivityResult code 1100, which
	 * copies it to the chosen URI.
	 */
	public Note exportBackup;
	/**
	 * Overwritten from the MaxStoredBackups preference on every refreshTab, so this initial value
	 * only applies before the first refresh.
	 */
	public int maxStoredBackups = 100;
	public RestoreFragment()
	{
		setPrefKeyPrefix("Backup");
		layoutRes = R.layout.fragment_restore;
		pageLayoutRes = R.layout.page_list_restore;
		firstTabIcon = R.drawable.ic_restore;
		fallbackTitleRes = R.string.backup_and_restore;
	}
	@Override
	public String getTitleAt(int pos)
	{
		// Without this, the tab of an opened backup would show the name tmp_backup instead of the
		// zip's name.
		if (tempBackup!=null)
		{
			Note file = getFileList().get(pos);
			if (file.getUri().equals(tempBackup.getUri()))
			{return selectedBackup.getName();}
		}
		return super.getTitleAt(pos);
	}
	@Override
	public Note getParentFile(Note file)
	{
		// Compared by identity. Going up from the browsed backup contents returns to the folder
		// that lists the zip, not to the app's files dir.
		if (file == tempBackup) {return selectedBackup.parent;}
		else {return file.parent;}
	}
	@Override
	public boolean showsFloatingButton()
	{
		// The floating button shows only at the root, and hides while any item in the current list
		// is checked.
		boolean res = currentFile==null || currentFile==rootFile;
		ListView listView = getCurrentListView();
		if (listView != null) {res = res && (listView.getCheckedItemCount() == 0);}
		return res;
	}
	@Override
	public void refreshTab(int pos)
	{
		// Positions outside the pager's range are ignored. A page whose list view does not exist
		// yet is skipped after the lookups.
		if (pos < 0 || pos >= viewPager.getAdapter().getCount()) {return;}
		Note currentFolder = getFileList().get(pos);
		ListView listView = getListViewAt(pos);
		ArrayList<String> labels = getLabelsAt(pos);
		if (listView==null) {return;}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		// The limit is stored as a string. An unparsable value resets both the field and the
		// stored preference to "10", so for example "abc" gives a cap of 10.
		try
		{maxStoredBackups = Integer.parseInt(prefs.getString("MaxStoredBackups","10"));}
		catch (Exception ignored)
		{
			maxStoredBackups = 10;
			prefs.edit().putString("MaxStoredBackups","10").apply();
		}
		int mode;
		// The backup root uses fixed mode flags and hides the view-mode menu item. Other folders
		// take their flags from viewModeDialog and show the item.
		if (currentFolder.equals(app.backupFolder))
		{
			mode = 1280;
			if (listViewModeItem!=null) {listViewModeItem.setVisible(false);}
		}
		else
		{
			mode = viewModeDialog.computeFlags();
			if (listViewModeItem!=null) {listViewModeItem.setVisible(true);}
		}
		listView.setAdapter(FileListFactory.buildLimitedList(requireActivity(), listView, rootFile,
				currentFolder, labels, maxStoredBackups, comparator, mode));
		restoreScroll();
	}
	@Override
	public void setFilter(String text) {}

	@Override
	public boolean opensNotesEditable()
	{return false;}

	@Override
	public boolean addItem()
	{
		// The backup folder is resolved again if it was never set or has since disappeared.
		if (app.backupFolder==null || !app.backupFolder.exists())
		{app.backupFolder = App.getBackupFolder(requireContext());}
		// With an empty database folder there is nothing to back up. It still returns true so the
		// caller treats the action as handled.
		if (app.dbFolder.listFiles().length==0)
		{
			UiUtils.showToast(requireActivity(), R.string.empty_backup);
			return true;
		}
		// Without write access only a long toast is shown. Otherwise the progress dialog opens
		// before RestoreTask starts on its own thread.
		if (!app.backupFolder.canWrite())
		{UiUtils.showToast(requireActivity(), R.string.backup_error_permissions, Toast.LENGTH_LONG);}
		else
		{
			androidx.fragment.app.FragmentActivity activity = requireActivity();
			UiUtils.showProgressDialog(activity);
			RestoreTask task = new RestoreTask(this, activity, this);
			Thread t = new Thread(task);
			t.start();
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_restore_menu, menu);
		syncItem = menu.findItem(R.id.action_sync);
		// Shown only when swiping is disabled and backup sync is enabled. onResume repeats this
		// check because the flags can change while the menu exists.
		syncItem.setVisible(App.disableSwipe && SyncWorker2.backupSyncEnabled);
		super.onCreateOptionsMenu(menu, inflater);
		listViewModeItem = menu.findItem(R.id.action_listViewMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_add:
			{
				addItem();
				return true;
			}
			case R.id.action_clear_all:
			{
				UiUtils.showConfirmDialog(requireActivity(), R.string.attention, R.string.delete_all_backups_query,
						new RestoreConfirmListener(this));
				return true;
			}
			case R.id.action_import_backup:
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/zip");
				intent = Intent.createChooser(intent,
						requireActivity().getString(R.string.import_from));
				// Request code 1099 is handled in onActivityResult as a zip import.
				startActivityForResult(intent, 1099);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!App.disableSwipe)
		{
			MainActivity activity = (MainActivity) requireActivity();
			// SyncCheckTask is posted to this thread's looper, so it runs after onResume returns.
			// The argument 2 is the same code this file passes to
			// SyncWorker2.updateRefreshEnabled.
			new Handler().post(new SyncCheckTask(2, app, activity));
		}
		if (syncItem != null) {syncItem.setVisible(App.disableSwipe && SyncWorker2.backupSyncEnabled);}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (resultCode != Activity.RESULT_OK) {return;}
		ListView listView = getCurrentListView();
		try
		{
			switch (requestCode)
			{
				case 1099:
				{
					Uri zipUri = resultData.getData();
					Note zipNote = Note.fromUri(requireActivity(), zipUri);
					// The import is copied first, so a failed copy deletes no older backup.
					if (FileUtils.copyToFolder(requireActivity(), zipNote, app.backupFolder) == null)
					{UiUtils.showToast(requireActivity(), R.string.operation_failed); break;}
					//Delete older backups to avoid going above the limit
					Adapter adapter = listView.getAdapter();
					// Walks from the end of the current sort order down to index
					// maxStoredBackups-1, which makes room for the import. Example: with 12 listed
					// and a cap of 10, i runs 11, 10 and 9, deleting 3 so that 9 remain plus the
					// new one. With a cap of 1, every listed entry is deleted.
					for (int i = adapter.getCount()-1 ; i>=maxStoredBackups-1 ; i--)
					{
						FileListFactory.FileEntry item = (FileListFactory.FileEntry) adapter.getItem(i);
						item.file.delete();
					}
					refreshCurrentTab();
					UiUtils.showToast(requireActivity(), R.string.operation_complete);
					break;
				}
				case 1100:
				{
					Uri uri = resultData.getData();
					Note note = Note.fromUri(requireActivity(), uri);
					// Code 1100 copies exportBackup to the document the user created. Exceptions
					// from either case end in the catch below with a failure toast.
					if (!FileUtils.copyFile(requireActivity(), exportBackup, note))
					{UiUtils.showToast(requireActivity(), R.string.operation_failed);}
					break;
				}
			}
		}
		catch (Exception e)
		{
			UiUtils.showToast(requireActivity(), R.string.operation_failed);
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// hostListener is cleared only if it still points at this fragment. The temp extraction is
		// deleted so it does not outlive the fragment.
		if (hostListener == this) { hostListener = null;}
		clearTempBackup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Any leftover tmp_backup from an earlier session is deleted before the pager adapter is
		// built.
		rootFile = app.backupFolder;
		clearTempBackup();
		NotePagerAdapter adapter = new NotePagerAdapter(this, app.backupFolders, pageLayoutRes);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(DEFAULT_POSITION);
		((MainActivity) requireActivity()).setFirstTabIcon(firstTabIcon);
		currentFile = getFileList().get(DEFAULT_POSITION);
		String path = app.prefs.getString("BackupPlace","");
		// The warning appears at most once per process, because startupFlag is cleared. It shows
		// only when the backup place is neither custom nor contentProvider and the backupFolder
		// length check passes.
		if (!path.equals("custom") && !path.equals("contentProvider") &&
				app.backupFolder.length() > 2L &&
				App.startupFlag)
		{
			App.startupFlag = false;
			UiUtils.showMessage(requireActivity(), R.string.android11_backup_warning);
		}
		updateUi();
		return view;
	}
	@Override
	public void setEmptyView(View emptyView, ListView listView)
	{
		super.setEmptyView(emptyView, listView);
		// A file that no longer exists refreshes the tab. Opening the backup root drops the temp
		// extraction. A zip replaces any earlier extraction with a fresh one, without restoring
		// preferences.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Adapter adapter = listView.getAdapter();
				FileListFactory.FileEntry item = (FileListFactory.FileEntry) adapter.getItem(position);
				Note note = item.file;
				String ext = item.extension;
				if (!note.exists())
				{refreshCurrentTab();}
				else if (note.isDirectory())
				{
					openFolder(note);
					if (note.equals(app.backupFolder)) {clearTempBackup();}
				}
				else if (ext.equals(".zip"))
				{
					clearTempBackup();
					tempBackup = getTempBackup(app, true);
					selectedBackup = note;
					startRestore(RestoreFragment.this, note, tempBackup, false);
				}
				else if (App.isTextExtension(ext)) {hostListener.onFileSelected(note);}
				else {App.openExternally(requireContext(), note);}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int
					visibleItemCount, int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int
					scrollState)
			{
				// With fabMode 0 the button hides only while a finger drags the list and shows in
				// the other scroll states. The scroll position is saved on every state change.
				boolean disableSlidingTab = ((MainActivity) requireActivity()).fabMode==0;
				if (disableSlidingTab)
				{
					boolean hardHide = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
					if (hardHide) {((MainActivity) requireActivity()).fab.hide();}
					else {((MainActivity) requireActivity()).fab.show();}
				}
				saveScroll();
				SyncWorker2.updateRefreshEnabled(requireActivity(), listView, 2);
			}
		});
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				Note file = currentFile;
				if (file!=null)
				{
					// The backup root and its subfolders inflate different context menus.
					boolean root = file.equals(app.backupFolder);
					MenuInflater inflater = mode.getMenuInflater();
					int menuRes = root ? R.menu.fragment_restore_context_menu
							: R.menu.fragment_restore_context_menu2;
					inflater.inflate(menuRes, menu);
				}
				ThemeHelper.tintMenuIcons(requireContext(),menu,null);
				return true;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode)
			{postRefresh();}
			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
												  int position, long id, boolean checked)
			{
				// When canCheckItem returns true, the title and menu updates below are skipped.
				if (canCheckItem(listView, position, checked)) return;
				int numChecked = listView.getCheckedItemCount();
				mode.setTitle(numChecked + "");
				// Export, restore and info act on one file, so they are visible only when exactly
				// one item is checked.
				setItemVisible(mode, R.id.action_export, numChecked == 1);
				setItemVisible(mode, R.id.action_restore, numChecked == 1);
				setItemVisible(mode, R.id.action_info, numChecked == 1);
				postRefresh();
			}
			public void setItemVisible(ActionMode mode, int id, boolean visible)
			{
				MenuItem item = mode.getMenu().findItem(id);
				if (item!=null) item.setVisible(visible);
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{return false;}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				// getCheckedItemPositions can keep entries whose value is false, so each value is
				// tested. selected is the checked item with the lowest position.
				ArrayList<Note> list = new ArrayList<>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i<checked.size(); i++)
				{
					if (checked.valueAt(i))
					{
						Adapter adapter = listView.getAdapter();
						FileListFactory.FileEntry entry = (FileListFactory.FileEntry) adapter.getItem(checked.keyAt(i));
						Note file = entry.file;
						list.add(file);
					}
				}
				Note selected = list.get(0);
				switch (item.getItemId())
				{
					case R.id.action_delete:
					{
						confirmDelete(list);
						break;
					}
					case R.id.action_copy_to:
					{
						showFolderPicker(list);
						break;
					}
					case R.id.action_share:
					{
						FileUtils.shareFiles(requireActivity(), list);
						break;
					}
					case R.id.action_export:
					{
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("application/zip");
						intent.putExtra(Intent.EXTRA_TITLE, selected.getName());
						exportBackup = selected;
						intent = Intent.createChooser(intent, requireActivity().getString(R.string.export_to));
						startActivityForResult(intent, 1100);
						break;
					}
					case R.id.action_restore:
					{
						// Restores into the live database folder with preferences, only after the
						// positive button is pressed.
						DialogInterface.OnClickListener cb = (dialog, which) ->
						{
							if (which == DialogInterface.BUTTON_POSITIVE)
							startRestore(RestoreFragment.this, selected, app.dbFolder, true);
						};
						UiUtils.showConfirmDialog(requireActivity(), R.string.attention, R.string.restore_query, cb);
						break;
					}
					case R.id.action_info:
					{app.showProperties(requireActivity(), selected);}
				}
				// Finishing the mode for every action also calls onDestroyActionMode, which posts
				// a refresh.
				mode.finish();
				return true;
			}
		});
	}
	/**
	 * When the field is null, an existing tmp_backup is looked up without creating one, so
	 * leftovers are removed too. After deleting it, the page list is reset to just the root and
	 * the pager is notified.
	 */
	public void clearTempBackup()
	{
		if (tempBackup==null) {tempBackup = getTempBackup(app,false);}
		if (tempBackup!=null)
		{
			FileUtils.deleteFolderContents(tempBackup);
			tempBackup.delete();
			tempBackup = null;
			ArrayList<Note> fileList = getFileList();
			if (fileList!=null)
			{
				fileList.clear();
				fileList.add(0,rootFile);
				viewPager.getAdapter().notifyDataSetChanged();
			}
		}
	}
	/**
	 * Finds tmp_backup under the app's internal files dir. It creates the directory only when
	 * create is true and otherwise may return null.
	 */
	public static Note getTempBackup(App app, boolean create)
	{
		Note note = Note.fromFile(app.getFilesDir());
		Note tempBackup = note.findFile("tmp_backup");
		if (tempBackup==null && create)
		{tempBackup = note.createDirectory("tmp_backup");}
		return tempBackup;
	}
	/**
	 * Shows the progress dialog, then runs ZipRestoreTask on a new thread. restorePrefs is false
	 * when browsing a backup and true for a real restore.
	 */
	public static void startRestore(RestoreFragment fragment, Note zip, Note targetDir,
										boolean restorePrefs)
	{
		androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
		UiUtils.showProgressDialog(activity);
		ZipRestoreTask task = new ZipRestoreTask(fragment, zip, targetDir, activity,
				restorePrefs, fragment);
		Thread t = new Thread(task);
		t.start();
	}
}
