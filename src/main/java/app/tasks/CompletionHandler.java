package app.tasks;

/**
 * Callback to be notified of the completion of a Task (success or failure), as well as a
 * way for the computation of the Task to dispatch the notification.
 */
public interface CompletionHandler {

    /** Notifies this handler that the given Task is complete. */
    void dispatch(Task task);
}
