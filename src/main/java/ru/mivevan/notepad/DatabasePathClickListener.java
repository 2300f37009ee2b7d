/*
 * Lets the user choose where the database lives, and sets the app's pending flag before showing a
 * chooser. In "contentProvider" mode it opens the system document-tree picker, and the result
 * comes back to the activity under request code 1041. Otherwise it asks for storage permission and
 * opens a folder picker over the given paths. A readable and writable folder is written to the
 * path preference and applied through updateDatabasePath.
 */
package ru.mivevan.notepad;

import android.content.Intent;

import androidx.preference.Preference;

import java.util.List;

import storage.Note;

public final class DatabasePathClickListener implements Preference.OnPreferenceClickListener
{
    public DatabasePathClickListener(NotepadPrefsFragment fragment,List paths)
    {
        this.fragment=fragment;
        this.paths=paths;
    }
    
    @Override public final boolean onPreferenceClick(Preference preference)
    {
        // Set before either branch, so the flag is raised even when the picker is cancelled or
        // permission is refused.
        fragment.app.dbPathPending=true;
        
        if (fragment.databasePlacePref.getValue().equals("contentProvider"))
        {
            var intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            fragment.requireActivity().startActivityForResult(
                Intent.createChooser(intent,
                    fragment.getString(R.string.app_name)),
                1041);
            return true;
        }
        
        // Without storage permission the user is told why and no picker is shown.
        if (!App.requestStoragePermission(fragment.requireActivity()))
        {
            UiUtils.showMessage(fragment.requireContext(),fragment.getString(R.string.permissions_error_title)
                                  ,fragment.getString(R.string.permissions_error));
            return true;
        }
        
        // The raw list holds Note objects, and its first entry is the picker's starting folder, so
        // an empty list throws here.
        var picker=new FilePickerDialog(fragment.requireActivity(),paths,(Note)paths.get(0),null,null);
        picker.setDirectoryTitle();
        picker.setButtonText();
        
        picker.listener=new FilePickerDialog.FolderSelectListener()
        {
            @Override public void onFolderSelected(Note folder)
            {
                var path=folder.getUri().getPath();
                // A folder that can't be both read and written is rejected with a message, and the
                // preference keeps its old value.
                if (folder.canRead()&&folder.canWrite())
                    {
                        fragment.databasePathPref.setText(path);
                        fragment.updateDatabasePath();
                    }
                    else UiUtils.showMessage(fragment.requireContext(),R.string.new_db_path_error);
            }
        };
        
        picker.show();
        return true;
    }
    
    public final List paths;
    public final NotepadPrefsFragment fragment;
}
