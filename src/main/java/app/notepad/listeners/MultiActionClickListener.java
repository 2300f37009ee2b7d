/*
 * View click listener whose action number chooses both the job and the type that target is cast
 * to: 0 a FilePropertiesDialog, 1 a MainActivity, 2 a NoteFragment, 3 an Activity, and 4 or any
 * other value a WidgetConfigFragment. A target of the wrong type throws ClassCastException.
 */
package app.notepad.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import notepad.ui.CallbackAdapter;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FilePropertiesDialog;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.R;
import ru.mivevan.notepad.SyncWorker2;
import ru.mivevan.notepad.WidgetConfigFragment;

import ru.mivevan.notepad.UiUtils;

import storage.Note;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public MultiActionClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                FilePropertiesDialog dialog = (FilePropertiesDialog) target;
                // The hint needs both the box checked and the static flag set; every click clears
                // the flag, checked or not.
                if (dialog.hiddenCheckBox.isChecked() && FilePropertiesDialog.showHiddenFilesHint)
                    UiUtils.showToast(dialog.activity, R.string.hint_hidden_files);
                FilePropertiesDialog.showHiddenFilesHint = false;
                EditText nameEdit = dialog.nameEdit;
                if (nameEdit != null) {
                    String name = nameEdit.getText().toString();
                    // Checked adds one leading dot if none is there, and unchecked strips every
                    // leading dot. For example, "notes" becomes ".notes" when checked, and
                    // "..notes" becomes "notes" when unchecked.
                    if (dialog.hiddenCheckBox.isChecked()) {
                        if (!name.startsWith(".")) name = "." + name;
                    } else {
                        while (name.startsWith(".")) {
                            name = name.substring(1);
                        }
                    }
                    dialog.nameEdit.setText(name);
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                // Removes the keys "r0" through "r" + (recentCount - 1), each with its own apply,
                // then rebuilds the recent menu, collapses it and closes the drawer.
                for (int i = 0; i < MainActivity.recentCount; i++) {
                    activity.app.prefs.edit().remove("r" + i).apply();
                }
                activity.rebuildRecentMenu();
                activity.toggleRecent(false);
                activity.drawerLayout.close();
                break;
            }
            case 2: {
                NoteFragment f = (NoteFragment) target;
                // lastSearchQuery is passed to setQuery before it is cleared.
                f.searchView.setQuery(f.lastSearchQuery, true);
                f.lastSearchQuery = "";
                break;
            }
            case 3: {
                Activity activity = (Activity) target;
                // The application context is cast to App, so this throws unless App is the
                // application class.
                SyncWorker2.toggleSignIn((App) activity.getApplicationContext(), activity);
                break;
            }
            case 4:
            default: {
                WidgetConfigFragment fragment = (WidgetConfigFragment) target;
                FragmentActivity activity = fragment.requireActivity();
                Note baseNote = fragment.baseNote;
                // The chooser receives baseNote for both of its note arguments and a
                // CallbackAdapter built around the fragment.
                UiUtils.showFileChooser(activity, R.string.select_file, baseNote, baseNote, false, new CallbackAdapter(fragment));
                break;
            }
        }
    }
}
