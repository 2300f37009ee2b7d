/*
 * Lets the user choose the backup location, and sets the app's pending flag before showing a
 * chooser. In "contentProvider" mode it opens the system document-tree picker, and the result
 * comes back to the activity under request code 1042. Otherwise, once storage permission is
 * granted, a folder picker opens at /sdcard, and a CallbackAdapter built from this listener
 * receives the selection.
 */
package ru.mivevan.notepad;

import android.content.Intent;

import androidx.preference.Preference;

import java.io.File;

import storage.Note;
import notepad.ui.CallbackAdapter;

public final class StoragePathClickListener implements Preference.OnPreferenceClickListener
{
    public StoragePathClickListener(NotepadPrefsFragment fragment)
    {
        this.fragment=fragment;
    }
    
    @Override public final boolean onPreferenceClick(Preference preference)
    {
        fragment.app.backupPathPending=true;
        
        if (fragment.backupPlacePref.getValue().equals("contentProvider"))
        {
            var intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            fragment.requireActivity().startActivityForResult(
                Intent.createChooser(intent,
                    fragment.getString(R.string.app_name)),
                1042);
            return true;
        }
        
        // Unlike the database path listener, a refused permission returns without a message.
        if (!App.requestStoragePermission(fragment.requireActivity()))return true;
        
        // The fixed path "/sdcard" is both the picker's root and its starting folder.
        var sdcard=new File("/sdcard");
        Note note=Note.fromFile(sdcard);
        
        var picker=new FilePickerDialog(fragment.requireActivity(),note,note,null,null);
        picker.setDirectoryTitle();
        picker.setButtonText();
        
        picker.listener=new CallbackAdapter(this);
        
        picker.show();
        return true;
    }
    
    public final NotepadPrefsFragment fragment;
}
