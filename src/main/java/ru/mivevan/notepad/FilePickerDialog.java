/*
 * Shows a dialog for choosing a folder under one or more root folders. Each root gets a tab.
 * Switching tabs saves the current selection in selectionMemory, keyed by the root's URI, and
 * restores the one saved for the new root. Tapping a directory in the list makes it the selection,
 * after which the title and the list are rebuilt from currentFolder and selectedFolder. show()
 * creates listView and dialog, so refreshAdapter and updateTitle work only after it has run. The
 * OK and new-folder buttons hand this picker to listener objects.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import storage.Note;
import app.notepad.listeners.ActionClickListener;
import app.notepad.listeners.MultiDialogClickListener;

public final class FilePickerDialog {
    /**
     * Root folders in tab order, so a tab's position is its index here.
     */
    public ArrayList<Note> folders = new ArrayList<>();
    /**
     * Last selection for each root, keyed by the root's URI string, so returning to a tab restores
     * where the user was.
     */
    public TreeMap<String, Note> selectionMemory = new TreeMap<>();
    /**
     * Root of the visible tab; selectedFolder is the folder chosen inside it.
     */
    public Note currentFolder;
    public Note selectedFolder;
    public Context context;
    public AlertDialog dialog;
    public SelectionActions pickerCallbacks;
    public ListView listView;
    public Comparator<FileListFactory.FileEntry> comparator = new FileListFactory.FoldersFirstByNameAsc();

    public interface FolderSelectListener {
        void onFolderSelected(Note folderSelected);
    }
    public FolderSelectListener listener;

    public String okCaption;
    public String directoryTitle;
    /**
     * Until this runs, directoryTitle is null, and updateTitle would then set a null title
     * whenever a root is selected.
     */
    public final void setDirectoryTitle() {
        directoryTitle = context.getString(R.string.select_directory);
    }
    public final void setButtonText() {
        okCaption = context.getString(R.string.select_btn_caption);
    }

    public FilePickerDialog(final Context context, final Note f, final Note selected,
                            final Comparator<FileListFactory.FileEntry> comparator, final SelectionActions pickerCallbacks) {
        // The cast picks the List overload, because a bare null would match both constructors.
        // That overload leaves folders empty, so the single root is added afterwards.
        this(context, (List<Note>) null, selected, comparator, pickerCallbacks);
        folders.add(f);
        currentFolder = folders.get(0);
    }

    public FilePickerDialog(final Context context, final List<Note> folders, final Note selected,
                            final Comparator<FileListFactory.FileEntry> comparator, final SelectionActions pickerCallbacks) {
        // With a null or empty list, folders stays empty and currentFolder stays null.
        if (folders != null && folders.size() > 0) {
            this.folders.addAll(folders);
            currentFolder = folders.get(0);
        }
        selectedFolder = selected;
        this.context = context;
        this.pickerCallbacks = pickerCallbacks;
        // Default caption for the positive button; setButtonText replaces it.
        okCaption = context.getString(android.R.string.ok);
        if (comparator != null) this.comparator = comparator;
    }

    public final void refreshAdapter() {
        // Builds a new adapter on every call from the current root, the selection and the
        // comparator.
        listView.setAdapter(FileListFactory.buildSimpleList(context, currentFolder, selectedFolder, comparator, 4608));
    }

    public final void updateTitle() {
        // When the selection is one of the roots, the generic title is shown; otherwise the title
        // is a path label built from the root and the selection.
        if(folders.contains(selectedFolder)) {
            dialog.setTitle(directoryTitle);
        } else {
            dialog.setTitle(FileCrypto.buildPathLabel(currentFolder, selectedFolder, true));
        }
    }

    public final void show() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setNeutralButton(R.string.new_folder_short, null);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(okCaption, new MultiDialogClickListener(this, 1));
        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        l.setOrientation(LinearLayout.VERTICAL);
        final TabLayout tabs = new TabLayout(context, null);
        tabs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (Note f : folders) {
            TabLayout.Tab tab = tabs.newTab();
            tab.setText(f.getTitle());
            // Only the first tab added is selected, because getTabCount() is 0 just for that one.
            tabs.addTab(tab, tabs.getTabCount() == 0);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The outgoing root's selection is saved before switching, so it can be restored
                // later.
                selectionMemory.put(currentFolder.getUri().toString(), selectedFolder);
                Note f = folders.get(tab.getPosition());
                // Only a tab for a different root reloads the view; choosing the same root again
                // keeps its selection.
                if (f != currentFolder) {
                    currentFolder = f;
                    selectedFolder = selectionMemory.get(currentFolder.getUri().toString());
                    // A root with no saved selection starts with the root itself selected.
                    if (selectedFolder == null) selectedFolder = currentFolder;
                    updateTitle();
                    refreshAdapter();
                }
                UiUtils.log("tab: " + tabs.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs.setBackground(null);
        int color = ThemeHelper.resolveColorAttr(context, R.attr.colorOnSurface);
        tabs.setTabTextColors(
                ThemeHelper.resolveColorAttr(context, R.attr.colorAccent),
                color);
        tabs.setSelectedTabIndicatorColor(color);
        // With a single root the tab strip is hidden, since there is nothing to switch between.
        if (folders.size() == 1) {
            tabs.setVisibility(View.GONE);
        } else {
            if (currentFolder != null) {
                tabs.getTabAt(folders.indexOf(currentFolder)).select();
            }
        }
        l.addView(tabs);

        listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setDivider(null);
        // Must come after listView is created, because refreshAdapter sets the adapter on it.
        refreshAdapter();
        l.addView(listView);
        // the layout becomes the custom view of the dialog
        dialog = b.create();
        dialog.setView(l);
        // Must come after create(), because updateTitle sets the title on dialog.
        updateTitle();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FileListFactory.FileEntry fileEntry = (FileListFactory.FileEntry) listView.getAdapter().getItem(position);
                // Taps on entries that are not directories are ignored.
                if (fileEntry.file.isDirectory()) {
                    selectedFolder = fileEntry.file;
                    updateTitle();
                    refreshAdapter();
                }
            }
        });
        // getButton returns the button only after show(). Replacing its View click listener
        // bypasses the dialog's default handler, so pressing new-folder does not close the picker.
        dialog.show();
        // the button's click handler is replaced once the dialog is shown
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener(this, 0));
    }
}
