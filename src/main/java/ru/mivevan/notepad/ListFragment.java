/*
 * Shows the note folder tree rooted at app.dbFolder as ViewPager pages through NotePagerAdapter,
 * on top of FolderPagerFragment. The open folder is kept in prefs under "CurrentDir" as a path
 * relative to rootFile: it is restored in onCreateView and saved after updateUi and after a
 * successful movePage. Each page's ListView gets a multi-choice action mode for sharing, deleting,
 * moving, labels, encryption, info, clipboard and renaming. The shared sortSettings dialog is
 * filled from a folder's own properties when OwnSortMode is "true", otherwise from
 * loadSortSettings. Deletion moves files to the trash on a worker thread unless
 * AutoDeleteFilesFromTrash is "0".
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import storage.Note;
import app.notepad.listeners.DialogConfirmListener;
import app.notepad.listeners.ListItemClickListener;
import app.notepad.listeners.NotePagerAdapter;
import app.notepad.listeners.ReviewAndMoveListener;
import app.notepad.listeners.SortDialog;
import app.notepad.listeners.SyncCheckTask;
import util.FileUtils;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public class ListFragment extends FolderPagerFragment
{
  /**
   * Null until onCreateOptionsMenu runs, which is why onResume checks it.
   */
  public MenuItem syncMenuItem;

  /**
   * Only sets fields inherited from FolderPagerFragment, including the "List" pref key prefix.
   */
  public ListFragment() {
    setPrefKeyPrefix("List");
    layoutRes = R.layout.fragment_list;
    pageLayoutRes = R.layout.page_list_main;
    firstTabIcon = R.drawable.ic_home;
    fallbackTitleRes = R.string.app_title;
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_list_menu, menu);
    syncMenuItem = menu.findItem(R.id.action_sync);
    // The sync item is visible only when swiping is disabled and notes sync is enabled.
    syncMenuItem.setVisible(App.disableSwipe && SyncWorker2.notesSyncEnabled);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // When the app is not ready, the base view is returned without rootFile, the pager adapter or
    // a current folder being set.
    if(app.isNotReady()) return v;
    rootFile = app.dbFolder;
    NotePagerAdapter adapter = new NotePagerAdapter(this, app.dbFolders, pageLayoutRes);
    viewPager.setAdapter(adapter);
    String dirName = "";
    // Restores the folder saved by saveCurrentDir, as a path relative to rootFile.
    dirName = app.prefs.getString("CurrentDir", "");
    // An empty or missing "CurrentDir" is passed through as "".
    currentFile = FileUtils.findByRelativePath(rootFile, dirName);
    openFolder(currentFile);
    MainActivity mainActivity = (MainActivity)requireActivity();
    mainActivity.setFirstTabIcon(firstTabIcon);
    sortSettings.dialogListener = new DialogConfirmListener(this, 0);
    return v;
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_addBookmark:
        BookmarksFragment.addBookmark(requireActivity(), app, currentFile);
        return true;
      case R.id.action_add:
        hostListener.addNote();
        return true;
      // createFolder() is overridden below to show the new-folder dialog.
      case R.id.action_newFolder:
        createFolder();
        return true;
      case R.id.action_insertFromGallery: {
          // Gallery insertion is refused when the current folder cannot be accessed.
          if(FileCrypto.checkAccessDenied(requireActivity(), currentFile)) {
            return true;
          }
          Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                         MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          // Request code 1: image picked from the gallery
          startActivityForResult(pickIntent, 1);
        }
        return true;
      case R.id.action_sortMode:
        // The current folder's sort settings are loaded into the dialog before it is shown, so it
        // shows that folder's values.
        applySortMode(currentFile);
        sortSettings.show(getParentFragmentManager(), "");
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public final void onActivityResult(int requestCode, 
                               int resultCode, 
                               final Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results are ignored.
    if(resultCode != Activity.RESULT_OK) {
      return;
    }
    if(data != null) {
      Uri uri = data.getData();
      if (uri != null) {
        // Request code 1 is the gallery pick; the picked image is turned into a Note and saved
        // into the current folder.
        if(requestCode == 1) {
          Context context = requireContext();
          
          Note noteFile = ReceiveFragment.fileFromUri(context, uri);
          ReceiveFragment.showSaveResult(context, noteFile, currentFile);
        }
      }
    }
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    if(!App.disableSwipe) {
      MainActivity mainActivity = (MainActivity)requireActivity();
      // Posted to a Handler, so the sync check runs after the current message finishes instead of
      // inside onResume().
      new Handler().post(new SyncCheckTask(1, app, mainActivity));
    }
    // Equivalent to App.disableSwipe && SyncWorker2.notesSyncEnabled, the same rule as in onCreateOptionsMenu().
    if(syncMenuItem != null)
      syncMenuItem.setVisible(!App.disableSwipe ? false : SyncWorker2.notesSyncEnabled);
  }
  
  /**
   * For a folder with OwnSortMode=true, the dialog takes each flag from the folder's keys, and a
   * missing key counts as false. For example, SortByTitle=true and SortByDate=false clear both
   * time flags first, then pass false to the time setters. Without that key, or with no
   * properties, loadSortSettings fills the dialog and ownSortMode becomes false. This mutates the
   * shared sortSettings.
   */
  public final void applySortMode(Note f) {
    SortDialog dialog = sortSettings;
    Properties iniProperties = FileUtils.getNoteProperties(requireContext(), f);
    boolean iniLoaded = false;
    if(iniProperties != null && iniProperties.getProperty("OwnSortMode", "false").equals("true")) {
      iniLoaded = true;
      dialog.ascending = iniProperties.getProperty("SortAscending", "false").equals("true");
      dialog.sortByTitle = iniProperties.getProperty("SortByTitle", "false").equals("true");
      if(dialog.sortByTitle) {
        dialog.sortByTime = false;
        dialog.sortByTime2 = false;
      }
      dialog.setSortByTime(iniProperties.getProperty("SortByDate", "false").equals("true"));
      dialog.setSortByTime2(iniProperties.getProperty("SortByDate2", "false").equals("true"));
      dialog.foldersBelow = iniProperties.getProperty("SortFoldersBelow", "false").equals("true");
    }
    if(iniLoaded) {
      dialog.ownSortMode = true;
    } else {
      loadSortSettings();
      dialog.ownSortMode = false;
    }
    // The own-sort option is offered for every folder except the root, compared by reference.
    sortSettings.showOwnSort = (f != rootFile);
    
  }

  @Override
  public final void updateUi() {
    // Order matters: sort settings, then the comparator built from them, then the base refresh,
    // then saving the folder.
    applySortMode(currentFile);
    updateComparator();
    super.updateUi();
    saveCurrentDir();
  }

  @Override
  public final boolean movePage(final int offset) {
    // The folder is saved only when the base class reports that the page actually moved.
    if(super.movePage(offset)) {
      saveCurrentDir();
      return true;
    }
    return false;
  }

  public final void saveCurrentDir() {
    // Stored relative to rootFile so onCreateView can resolve it again with findByRelativePath.
    String dirName = FileUtils.getRelativePath(currentFile, rootFile);
    app.prefs.edit().putString("CurrentDir", dirName).apply();
  }

  @Override
  public final void confirmDelete(final ArrayList<Note> files) {
    // The default "7" applies when the pref is unset; "0" hands deletion to the base confirmDelete
    // instead of the trash path.
    String autoDeleteValue = app.prefs.getString("AutoDeleteFilesFromTrash", "7");
    if(autoDeleteValue.equals("0")) {
      super.confirmDelete(files);
      return;
    }
    final Activity activity = requireActivity();
    // While crypto is locked, one inaccessible file or child aborts the whole deletion before any
    // progress dialog appears.
    if(FileCrypto.isLocked()) {
      for(int i = 0; i < files.size(); i++) {
        if(FileCrypto.checkAccessDenied(activity, files.get(i))) return;
        if(FileCrypto.checkChildAccessDenied(activity, files.get(i))) return;
      }
    }
    
    // The progress dialog is shown before the worker starts; TrashResultTask runs on the UI thread
    // afterwards.
    UiUtils.showProgressDialog(activity);
    (new Thread(new TrashTask(activity, files, this))).start();
  }

  /** Moves the files to the trash on a worker thread, then reports through TrashResultTask. */
  public final class TrashTask implements Runnable {
      public final Activity activity;
      public final ArrayList<Note> files;
      public final ListFragment fragment;

      public TrashTask(Activity activity, ArrayList<Note> files, ListFragment fragment) {
        this.activity = activity;
        this.files = files;
        this.fragment = fragment;
      }

      @Override
      public void run() {
        // Stops at the first file that fails, leaving the remaining files untouched.
        boolean success = true;
        try {
          for(int i = 0; i < files.size(); i++) {
            Note file = files.get(i);
            if(!app.deleteFile(file, false)) {
              success = false;
              break;
            }
          }
        } finally {
          // In finally, so the result is posted even if deleteFile throws; success then holds
          // whatever value it had when the exception occurred.
          activity.runOnUiThread(new TrashResultTask(this, success));
        }
      }
  }
  
  
  @Override
  public final void refreshTab(int tab) {
    // Tabs outside the pager adapter's range are ignored.
    if(tab < 0 || tab >= viewPager.getAdapter().getCount()) return;
    ArrayList<Note> fileList = getFileList();
    Note folder = fileList.get(tab);
    // The next tab's folder, or null for the last tab, is passed to the list builder.
    Note nextFolder = tab + 1 < fileList.size() ? fileList.get(tab + 1) : null;
    ListView listView = getListViewAt(tab);
    ArrayList<String> labels = getLabelsAt(tab);
    if(listView == null) return;
    // Sorting comes from this tab's folder, not currentFile, and this overwrites the shared
    // sortSettings and comparator.
    applySortMode(folder);
    updateComparator();
    ListAdapter adapter = FileListFactory.buildFileList(
      requireActivity(), listView, rootFile, folder, nextFolder,
      filterQuery, filterPattern, labels,comparator,
      viewModeDialog.computeFlags(), true);
    listView.setAdapter(adapter);
    restoreScroll();
    loadThumbnails(FileListFactory.hasInfoFlag(viewModeDialog.computeFlags()));
  }

  /**
   * Maps checked positions to their files. The sparse array can hold positions that are no longer
   * checked, so false entries are skipped. Adapter items must be FileListFactory.FileEntry, or the
   * cast fails.
   */
  public static ArrayList getCheckedFiles(ListFragment fragment, ListView listView) {
    ArrayList<Note> checkedFiles = new ArrayList<>();
    SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
    for(int i = 0; i < checkedItemPositions.size(); i++) {
      if(!checkedItemPositions.valueAt(i)) continue;
      Object entry = 
        listView.getAdapter().getItem(checkedItemPositions.keyAt(i));
      FileListFactory.FileEntry fileEntry = (FileListFactory.FileEntry)entry;
      checkedFiles.add(fileEntry.file);
    }
    return checkedFiles;
    
  }
  
  @Override
  public final void setEmptyView(final View v, final ListView listView) {
    super.setEmptyView(v, listView);
    listView.setOnItemClickListener(new ListItemClickListener(this, listView));
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
          MainActivity mainActivity = (MainActivity)requireActivity();
          // In fab mode 0 the button hides while the finger drags the list and shows again on any
          // other state, which also reloads thumbnails. Scroll saving and the refresh update run
          // in every mode.
          if(mainActivity.fabMode == 0) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
              mainActivity.fab.hide();
            } else {
              mainActivity.fab.show();
              loadThumbnails(FileListFactory.hasInfoFlag(viewModeDialog.computeFlags()));
            }
          }
          saveScroll();
          SyncWorker2.updateRefreshEnabled(ListFragment.this.requireActivity(), listView, 1);
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, 
                             final int totalItemCount) {
        
        }
      });

    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, 
            Menu menu) {

          MenuInflater inflater = mode.getMenuInflater();
          inflater.inflate(R.menu.fragment_list_context_menu, menu);
          // The labels action is hidden when labels are not displayed.
          if(!App.displayLabels) {
            menu.findItem(R.id.action_changeLabels).setVisible(false);
          }
          ThemeHelper.tintMenuIcons(requireContext(), menu, null);

          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
          // Every action is refused when the current folder is inaccessible; returning false
          // leaves the action mode open.
          if(FileCrypto.checkAccessDenied(requireActivity(), currentFile)) {
            return false;
          }
          final ArrayList<Note> checkedFiles = getCheckedFiles(ListFragment.this, listView);
          int number = checkedFiles.size();
          if(number <= 0) {
            mode.finish();
            return false;
          }
          // Open with, copy to clipboard and rename act only on this first file; those items are
          // visible only when exactly one file is checked.
          final Note note = checkedFiles.get(0);

          switch(item.getItemId()) {
            case R.id.action_share:
              FileUtils.shareFiles(requireActivity(), checkedFiles);
              break;
            case R.id.action_open_with:
              App.openExternally(requireContext(), note);
              break;
            case R.id.action_changeColor:
              FilePropertiesDialog.showColorDialog(requireActivity(), checkedFiles, ListFragment.this);
              break;
            case R.id.action_delete:
              confirmDelete(checkedFiles);
              break;
            case R.id.action_copy_to:
              showFolderPicker(checkedFiles);
              break;
            case R.id.action_moveTo: {
                FilePickerDialog dlg = new FilePickerDialog(requireActivity(), app.dbFolder, currentFile,
                                                                comparator, ListFragment.this);
                dlg.setDirectoryTitle();
                dlg.setButtonText();
                dlg.listener = new ReviewAndMoveListener(ListFragment.this, checkedFiles);
                dlg.show();
              }
              break;
            case R.id.action_changeLabels: {
                final ListFragment listFragment = ListFragment.this;
                final LabelsDialog dialog = new LabelsDialog(requireActivity());
                dialog.listener = new LabelsDialogListener(listFragment, dialog, checkedFiles);
                // With no labels defined at all, the add-label dialog opens instead of the label
                // picker.
                if(app.labels.isEmpty()) {
                  dialog.showAddLabelDialog();
                } else {
                  TreeSet<String> fileLabels = new TreeSet<>();
                  // Label states start from the first file through restoreCheckedLabels. Each
                  // further file is compared label by label: 1 means the file has the label, 0
                  // means it doesn't, and any mismatch sets -1 for good. For example, label b
                  // absent in the first file and present in the second becomes -1.
                  dialog.labelStates = new TreeMap<>();
                  Note firstNote = checkedFiles.get(0);
                  LabelsFragment.readLabelsFromFile(dialog.activity, firstNote, fileLabels);
                  dialog.restoreCheckedLabels(fileLabels);
                  for(Note f : checkedFiles) {
                    if(f == firstNote) continue;
                    // Reusing fileLabels is fine because readLabels clears it before each read.
                    LabelsFragment.readLabelsFromFile(dialog.activity, f, fileLabels);
                    for(String label : dialog.app.labels) {
                      int fileState = fileLabels.contains(label) ? 1 : 0;
                      // -1: label state undefined (differs between files), skip
                      int state = dialog.labelStates.get(label);
                      if(state == -1) continue;
                      if(fileState != state) {
                        dialog.labelStates.put(label, -1);
                      }
                    }
                  }
                  dialog.show(listFragment.getParentFragmentManager(), "");
                }
              }
              break;
            case R.id.action_encrypted: {
                // The checked state mirrors whether the first checked file is locked, as set in
                // onItemCheckedStateChanged, so a checked item offers decryption.
                if(item.isChecked()) {
                  FilePropertiesDialog.confirmDecrypt(requireActivity(), checkedFiles, ListFragment.this);
                } else {
                  FilePropertiesDialog.confirmEncrypt(requireActivity(), checkedFiles, ListFragment.this);
                }
              }
              break;
            case R.id.action_info:
              FilePropertiesDialog dialog = new FilePropertiesDialog(requireActivity(), 
                                                                     checkedFiles, ListFragment.this);
              dialog.show();
              break;
            case R.id.action_copy_to_clipboard: {
                // Nothing is copied for a ".locked" file while crypto is locked.
                if(FileCrypto.isLocked() && note.getName().endsWith(".locked")) break;
                String text;
                // Text files copy their UTF-8 content; any other file copies its path relative to
                // rootFile.
                if(App.isTextFile(note)) {
                  text = NoteFragment.readFileUtf8(requireActivity(), note);
                } else {
                  text = FileUtils.getRelativePath(note, rootFile);
                }
                App.copyToClipboard(requireActivity(), text);
              }
              break;

            case R.id.action_rename: {
                FragmentActivity activity = requireActivity();
                if(!note.exists()) {
                  break;
                }
                // The decoded name is split, and only its first part prefills the rename dialog.
                String name = FileCrypto.decodeName(note.getName(), note.isDirectory());
                String[] comps = FileUtils.splitFileName(name, note.isDirectory());
                UiUtils.showInputDialog(activity, R.string.new_name, comps[0],
                                 new NoteCallbackListener(activity, note, ListFragment.this));
              }
          }
          // Every action that gets past the early returns ends the action mode.
          mode.finish();
          return true;
        }
        
        
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
          postRefresh();
        }

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
          // When canCheckItem returns true, the menu update below is skipped.
          if(canCheckItem(listView, position, checked)) return;
          int count = listView.getCheckedItemCount();
          mode.setTitle(count+"");
          Menu menu = mode.getMenu();

          menu.findItem(R.id.action_copy_to_clipboard).setVisible(count == 1);
          menu.findItem(R.id.action_rename).setVisible(count == 1);
          menu.findItem(R.id.action_open_with).setVisible(count == 1);
          MenuItem item = menu.findItem(R.id.action_encrypted);
          // The encrypt toggle is disabled while crypto is locked, and its checked state follows
          // the first checked file.
          UiUtils.setMenuItemEnabled(item, !FileCrypto.isLocked());
          ArrayList<Note> checkedFiles = getCheckedFiles(ListFragment.this, listView);
          if(checkedFiles.size() > 0) {
            item.setChecked(App.isLocked(checkedFiles.get(0)));
          }
          postRefresh();
        }
      });
  }
  
  @Override
  public final void createFolder() {
    if(FileCrypto.checkAccessDenied(requireActivity(), currentFile)) return;
    UiUtils.showInputDialog(requireActivity(), R.string.new_folder, "",
                       new UiUtils.InputCallback() {
                         @Override
                         public void onResult(final String inputText) {
                           // The tab is refreshed only when App.createFolder reports success.
                           if(App.createFolder(requireContext(), currentFile, inputText)) {
                             refreshCurrentTab();
                           }
                         }
                       });
  }
}
