package ru.mivevan.notepad;

import android.content.Intent;

import androidx.preference.Preference;

import java.util.List;

import storage.Note;

public final class DatabasePathClickListener implements Preference.OnPreferenceClickListener
{
    public DatabasePathClickListener(NotepadPrefsFragment fragment,List paths)
    {
        Fragment=fragment;
        Paths=paths;
    }
    
    @Override public final boolean onPreferenceClick(Preference prefs)
    {
        Fragment.app.dbPathPending=true;
        
        if (Fragment.databasePlacePref.getValue().equals("contentProvider"))
        {
            var intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            Fragment.requireActivity().startActivityForResult(
                Intent.createChooser(intent,
                    Fragment.getString(R.string.app_name)),
                1041);
            return true;
        }
        
        if (!App.requestStoragePermission(Fragment.requireActivity()))
        {
            UiUtils.showMessage(Fragment.requireContext(),Fragment.getString(R.string.permissions_error_title)
                                  ,Fragment.getString(R.string.permissions_error));
            return true;
        }
        
        var picker=new FilePickerDialog(Fragment.requireActivity(),Paths,(Note)Paths.get(0),null,null);
        picker.setDirectoryTitle();
        picker.setButtonText();
        
        picker.listener=new FilePickerDialog.FolderSelectListener()
        {
            @Override public void onFolderSelected(Note s)
            {
                var path=s.getUri().getPath();
                if (s.canRead()&&s.canWrite())
                    {
                        Fragment.databasePathPref.setText(path);
                        Fragment.updateDatabasePath();
                    }
                    else UiUtils.showMessage(Fragment.requireContext(),R.string.new_db_path_error);
            }
        };
        
        picker.show();
        return true;
    }
    
    public final List Paths;
    public final NotepadPrefsFragment Fragment;
}
