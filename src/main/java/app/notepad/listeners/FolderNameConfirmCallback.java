/*
 * Creates the folder named by the user inside a FilePickerDialog's selected folder, then refreshes
 * the views that show that folder.
 */
package app.notepad.listeners;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.SelectionActions;

/** Gets the new folder name from the user input dialog and performs actions */
public final class FolderNameConfirmCallback implements UiUtils.InputCallback {

    public final Object target;

    public FolderNameConfirmCallback(Object target) {
        this.target = target;
    }

    @Override
    public void onResult(String name) {
        FilePickerDialog dialog = (FilePickerDialog) this.target;
        // Nothing is refreshed when createFolder returns false.
        if (App.createFolder(dialog.context, dialog.selectedFolder, name)) {
            SelectionActions callbacks = dialog.pickerCallbacks;
            if (callbacks != null) {
                // pickerCallbacks is cast to FolderPagerFragment. Its current tab is redrawn only
                // when it shows the same folder, compared by URI.
                FolderPagerFragment holder = (FolderPagerFragment) dialog.pickerCallbacks;
                if (holder.currentFile.getUri().equals(dialog.selectedFolder.getUri())) {
                    holder.refreshCurrentTab();
                }
            }
            // The picker's own list is refreshed after every successful creation, so the new
            // folder shows up there.
            dialog.refreshAdapter();
        }
    }
}
