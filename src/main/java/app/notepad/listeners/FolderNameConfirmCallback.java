package app.notepad.listeners;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.FolderPickerDialog;
import ru.mivevan.notepad.SelectionActions;
import ru.mivevan.notepad.TextPrompt;

/** Gets the new folder name from the user input dialog and performs actions */
public final class FolderNameConfirmCallback implements DialogUtils.StringCallback, TextPrompt.Listener {

    public final Object target;

    public FolderNameConfirmCallback(Object target) {
        this.target = target;
    }

    @Override
    public void onText(String name) {
        FolderPickerDialog dialog = (FolderPickerDialog) this.target;
        // After a successful create, the host's tab refreshes only if it shows the parent folder.
        // The picker list always reloads.
        if (App.createFolder(dialog.context, dialog.selectedFolder, name)) {
            SelectionActions callbacks = dialog.pickerCallbacks;
            if (callbacks != null) {
                // pickerCallbacks must be a FolderPagerFragment whenever it is non-null.
                FolderPagerFragment holder = (FolderPagerFragment) dialog.pickerCallbacks;
                if (holder.currentFile.getPath().equals(dialog.selectedFolder.getPath())) {
                    holder.refreshCurrentTab();
                }
            }
            dialog.refreshAdapter();
        }
    }
}
