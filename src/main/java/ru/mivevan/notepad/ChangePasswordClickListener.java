/*
 * Handles a click on a preference by prompting for the current password and passing it to a
 * ReencryptTask. The task receives a callback that refreshes the fragment's key buttons when the
 * task reports a result.
 */
package ru.mivevan.notepad;

import androidx.preference.Preference;

public final class ChangePasswordClickListener implements Preference.OnPreferenceClickListener
{
    public ChangePasswordClickListener(NotepadPrefsFragment fragment)
    {
        this.fragment=fragment;
    }
    
    @Override public final boolean onPreferenceClick(Preference preference)
    {
        var activity=fragment.requireActivity();
        
        var app=fragment.app;
        
        UiUtils.InputCallback uiCallback=new UiUtils.InputCallback()
        {@Override public final void onResult(String s)
            {
                fragment.updateKeyButtons();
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
        // Returning true tells the preference framework that the click was handled.
        return true;
    }
    
    public final NotepadPrefsFragment fragment;
}
