/*
 * Handles the buttons of two confirmation dialogs, chosen by kind. With kind 0 and the positive
 * button, it applies a ListFragment's sort dialog: the folder's own sort settings are written to
 * or removed from its properties, global settings are saved when the folder has no own mode, and
 * the list is re-sorted and redrawn. Any other kind belongs to a NoteFragment: the positive button
 * saves the note, and any other button reloads the file as UTF-8.
 */
package app.notepad.listeners;

import android.content.Context;
import android.content.DialogInterface;

import java.util.Properties;

import ru.mivevan.notepad.ListFragment;
import ru.mivevan.notepad.NoteFragment;

import storage.Note;
import util.FileUtils;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final androidx.fragment.app.Fragment fragment;

    public DialogConfirmListener(androidx.fragment.app.Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ListFragment fragment = (ListFragment)this.fragment;
                // A non-positive button in kind 0 does nothing here, and does not even dismiss the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Note file = fragment.currentFile;
                    SortDialog sort = fragment.sortSettings;
                    Context context = fragment.requireContext();
                    // getPropertiesFile(file, true) runs only in own-sort mode, before the
                    // properties are read.
                    if(sort.ownSortMode) {
                        FileUtils.getPropertiesFile(file, true);
                    }
                    Properties props = FileUtils.getNoteProperties(context, file);

                    if (sort.ownSortMode) {
                        props.setProperty("OwnSortMode", "true");
                        props.setProperty("SortAscending", Boolean.toString(sort.ascending));
                        props.setProperty("SortByTitle", Boolean.toString(sort.sortByTitle));
                        props.setProperty("SortByDate", Boolean.toString(sort.sortByTime));
                        props.setProperty("SortByDate2", Boolean.toString(sort.sortByTime2));
                        props.setProperty("SortFoldersBelow", Boolean.toString(sort.foldersBelow));
                    } else if (props != null) {
                        props.remove("OwnSortMode");
                        props.remove("SortAscending");
                        props.remove("SortByTitle");
                        props.remove("SortByDate");
                        props.remove("SortByDate2");
                        props.remove("SortFoldersBelow");
                    }
                    if (props != null) { // save sort properties of this folder
                        FileUtils.saveProperties(fragment.requireContext(), file, props);
                    }

                    // Global settings are saved only when the folder does not keep its own. The
                    // comparator is rebuilt in both cases before the tab refresh, so the refresh
                    // uses the new order.
                    if(!fragment.sortSettings.ownSortMode) {
                        fragment.saveSortSettings();
                    }
                    fragment.updateComparator();

                    fragment.refreshCurrentTab();
                    dialog.dismiss();
                }
                break;
            }
            default: {
                NoteFragment fragment = (NoteFragment)this.fragment;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    fragment.saveNote();
                } else {
                    fragment.openFileUtf8(fragment.currentFile);
                }
            }
        }
    }
}
