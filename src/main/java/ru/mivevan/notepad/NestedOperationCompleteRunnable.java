/*
 * Reports how a ReencryptTask ended. On success it marks a backup as needed, shows the completion
 * message and calls the task's callback with null. On failure it shows the failure message. The
 * progress indicator is hidden in both cases.
 */
package ru.mivevan.notepad;

public final class NestedOperationCompleteRunnable implements Runnable
{
    public NestedOperationCompleteRunnable(ReencryptTask outer,boolean success)
    {
        this.outer=outer;
        this.success=success;
    }
    
    @Override public final void run()
    {
        if (success)
        {
            App.markBackupNeeded(outer.activity);
            UiUtils.showMessage(outer.context,R.string.operation_complete);
            if (outer.callback!=null)
            {
                outer.callback.onResult(null);
            }
        }
        else
        {
            UiUtils.showMessage(outer.context,R.string.operation_failed);
        }
        
        UiUtils.hideProgress();
    }
    
    public final ReencryptTask outer;
    public final boolean success;
}
