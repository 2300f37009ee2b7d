package app.tasks;

/** The callback for when a task been completed. Invoked no matter if the task completed successfully or with a failure. */
public interface OnCompleteListener<ResultT> {

    /** Called when the given Task's state is changed to complete, whether it succeeds or fails. */
    void onComplete(Task task);
}
