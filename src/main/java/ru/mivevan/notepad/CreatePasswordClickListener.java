/*
 * Handles a click on a preference by showing a first password prompt with the create-key message.
 * The entered text goes to a NewPasswordConfirmCallback, which asks for the password again. The
 * fragment's key buttons are refreshed only through that callback, so they update only after the
 * confirmation succeeds.
 */
package ru.mivevan.notepad;

import androidx.preference.Preference;

public final class CreatePasswordClickListener implements Preference.OnPreferenceClickListener
{
    public CreatePasswordClickListener(NotepadPrefsFragment fragment)
    {
        this.fragment=fragment;
    }
    
    @Override public final boolean onPreferenceClick(Preference preference)
    {
        var activity=fragment.requireActivity();
        
        var app=fragment.app;
        
        UiUtils.InputCallback uiCallback=new UiUtils.InputCallback()
        {@Override public final void onResult(String s)
            {fragment.updateKeyButtons();}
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
    
    public final NotepadPrefsFragment fragment;
}
