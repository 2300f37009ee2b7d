package ru.mivevan.notepad;

public final class OperationCompleteRunnable implements Runnable
{
    public OperationCompleteRunnable(PasswordVerifyCallback outer,boolean success)
    {
        Outer=outer;
        Success=success;
    }
    
    @Override public final void run()
    {
        if (Success)
        {
            App.markBackupNeeded(Outer.Activity);
            UiUtils.showMessage(Outer.Activity,R.string.operation_complete);
            if (Outer.Callback!=null)
            {
                Outer.Callback.onResult(null);
            }
        }
        else
        {
            UiUtils.showMessage(Outer.Activity,R.string.operation_failed);
        }
        
        UiUtils.hideProgress();
    }
    
    public final PasswordVerifyCallback Outer;
    public final boolean Success;
}
