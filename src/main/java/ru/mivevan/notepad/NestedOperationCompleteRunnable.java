package ru.mivevan.notepad;

public final class NestedOperationCompleteRunnable implements Runnable
{
    public NestedOperationCompleteRunnable(ReencryptTask outer,boolean success)
    {
        Outer=outer;
        Success=success;
    }
    
    @Override public final void run()
    {
        if (Success)
        {
            App.markBackupNeeded(Outer.activity);
            UiUtils.showMessage(Outer.context,R.string.operation_complete);
            if (Outer.callback!=null)
            {
                Outer.callback.onResult(null);
            }
        }
        else
        {
            UiUtils.showMessage(Outer.context,R.string.operation_failed);
        }
        
        UiUtils.hideProgress();
    }
    
    public final ReencryptTask Outer;
    public final boolean Success;
}
