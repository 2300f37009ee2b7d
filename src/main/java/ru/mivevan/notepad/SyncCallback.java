/*
 * Input callback that ignores the entered text and refreshes the sync account state through
 * SyncWorker2 for the fragment's activity.
 */
package ru.mivevan.notepad;

public final class SyncCallback implements UiUtils.InputCallback
{
    public SyncCallback(NotepadPrefsFragment fragment)
    {
        this.fragment = fragment;
    }
    
    @Override public final void onResult(String s)
    {SyncWorker2.updateAccountState(fragment.requireActivity());}
    
    public final NotepadPrefsFragment fragment;
}
