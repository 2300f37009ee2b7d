package ru.mivevan.notepad;

public final class SyncCallback implements UiUtils.InputCallback
{
    public SyncCallback(NotepadPrefsFragment npf)
    {
        Npf = npf;
    }
    
    @Override public final void onResult(String s)
    {SyncWorker2.updateAccountState(Npf.requireActivity());}
    
    public final NotepadPrefsFragment Npf;
}
