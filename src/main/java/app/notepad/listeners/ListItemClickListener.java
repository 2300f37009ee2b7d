/*
 * Opens the clicked row of a ListFragment's list. Folders are browsed within the fragment, while
 * notes are passed to its hostListener.
 */
package app.notepad.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.mivevan.notepad.FileListFactory;
import ru.mivevan.notepad.ListFragment;

import storage.Note;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {

    public final ListFragment fragment;
    public final ListView list;

    public ListItemClickListener(ListFragment fragment, ListView list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // open nested folder or open note based on file type
        FileListFactory.FileEntry fe = (FileListFactory.FileEntry)list.getAdapter().getItem(position);
        Note file = fe.file;

        // Any entry that is not a plain file is treated as a folder, and so is an entry reporting
        // both isFile and isDirectory.
        if (!file.isFile() || file.isDirectory()) {
            // folder
            fragment.openFolder(file);
        } else {
            fragment.hostListener.onFileSelected(fe.file);
        }
    }
}
