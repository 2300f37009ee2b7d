package app.tasks;

/** Using a TaskCompletionSource allows the owner of a Task to signal its completion. */
@SuppressWarnings("unchecked")
public final class TaskCompletionSource {

    public final Task task = new Task<>();

    /**
     * Sets the result of the Task, and transitions it to the completed state.
     *
     * @param result The result to assign to the Task.
     * @return {@code true} if the attempt was successful.
     */
    public final boolean setResult(Object result) {
        // Otherwise, update the Task and notify it to release the waiters.
        boolean wasSet = false;
        // Unlike Task.setResult, a second completion returns false instead of throwing; the first
        // outcome is kept.
        synchronized (task.lock) {
            if (task.complete) {
                return wasSet;
            }
            task.complete = true;
            task.result = result;
            wasSet = true;
        }
        // Do the listener dispatch outside the lock.
        task.listenerQueue.drainListeners(task);
        // Listeners are drained after the lock is released, so their dispatch never holds
        // task.lock.
        return wasSet;
    }

    public final boolean setException(Exception exception) {
        // Otherwise, update the Task and notify it to release the waiters.
        boolean completed = false;
        // Completion is decided under task.lock, so only one of setResult or setException can ever
        // win.
        synchronized (task.lock) {
            if (task.complete) {
                return completed;
            }
            task.complete = true;
            task.exception = exception;
            completed = true;
        }
        // Do the listener dispatch outside the lock.
        task.listenerQueue.drainListeners(task);
        return completed;
    }
}
