package ru.mivevan.notepad;

import androidx.preference.Preference;

public final class ChangePasswordClickListener implements Preference.OnPreferenceClickListener
{
    public ChangePasswordClickListener(NotepadPrefsFragment fragment)
    {
        Fragment=fragment;
    }
    
    @Override public final boolean onPreferenceClick(Preference prefs)
    {
        var activity=Fragment.requireActivity();
        
        var app=Fragment.app;
        
        UiUtils.InputCallback uiCallback=new UiUtils.InputCallback()
        {@Override public final void onResult(String s)
            {
                Fragment.updateKeyButtons();
            }
        };
        
        UiUtils.showPasswordDialog(
            activity,
            R.string.enter_lastPassword,
            0,
            new ReencryptTask(
                app,
                activity,
                activity,
                uiCallback));
        return true;
    }
    
    public final NotepadPrefsFragment Fragment;
}
