/*
 * Reports how a PasswordVerifyCallback operation ended. On success it marks a backup as needed,
 * shows the completion message and calls the outer callback with null. On failure it shows the
 * failure message. Either way the progress indicator is hidden.
 */
package ru.mivevan.notepad;

public final class OperationCompleteRunnable implements Runnable
{
    public OperationCompleteRunnable(PasswordVerifyCallback outer,boolean success)
    {
        this.outer=outer;
        this.success=success;
    }
    
    @Override public final void run()
    {
        if (success)
        {
            App.markBackupNeeded(outer.activity);
            UiUtils.showMessage(outer.activity,R.string.operation_complete);
            if (outer.callback!=null)
            {
                outer.callback.onResult(null);
            }
        }
        else
        {
            UiUtils.showMessage(outer.activity,R.string.operation_failed);
        }
        
        UiUtils.hideProgress();
    }
    
    public final PasswordVerifyCallback outer;
    public final boolean success;
}
