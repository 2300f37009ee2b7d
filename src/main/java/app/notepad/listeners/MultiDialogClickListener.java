/*
 * Dialog button listener that, depending on action, does one of three things: it saves and applies
 * the folder sort settings and refreshes every tab, hands a file picker's selected folder to its
 * listener, or opens the color dialog for a properties dialog's files. None of the branches checks
 * which button was pressed.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.FilePropertiesDialog;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.FilePickerDialog;

public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public MultiDialogClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // action 0 expects a FolderPagerFragment, 1 a FilePickerDialog, 2 and anything else a
        // FilePropertiesDialog; a mismatch throws ClassCastException.
        switch (action) {
            case 0: {
                FolderPagerFragment f = (FolderPagerFragment) target;
                f.saveSortSettings();
                f.updateComparator();
                f.refreshAllTabs();
                dialog.dismiss();
                break;
            }
            case 1: {
                FilePickerDialog picker = (FilePickerDialog) target;
                picker.listener.onFolderSelected(picker.selectedFolder);
                dialog.dismiss();
                break;
            }
            case 2:
            default: {
                FilePropertiesDialog properties = (FilePropertiesDialog) target;
                // Unlike the other two branches, this one does not dismiss the dialog.
                FilePropertiesDialog.showColorDialog(properties.activity, properties.files, properties.callback);
                break;
            }
        }
    }
}
