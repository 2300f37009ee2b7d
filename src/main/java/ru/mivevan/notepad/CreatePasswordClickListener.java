package ru.mivevan.notepad;

import androidx.preference.Preference;

public final class CreatePasswordClickListener implements Preference.OnPreferenceClickListener
{
    public CreatePasswordClickListener(NotepadPrefsFragment fragment)
    {
        Fragment=fragment;
    }
    
    @Override public final boolean onPreferenceClick(Preference prefs)
    {
        var activity=Fragment.requireActivity();
        
        var app=Fragment.app;
        
        UiUtils.InputCallback uiCallback=new UiUtils.InputCallback()
        {@Override public final void onResult(String s)
            {Fragment.updateKeyButtons();}
        };
        
        UiUtils.showPasswordDialog(
            activity,
            R.string.enter_newPassword,
            R.string.create_key_message,
            new NewPasswordConfirmCallback(
                activity,
                app,
                uiCallback));
        return true;
    }
    
    public final NotepadPrefsFragment Fragment;
}
