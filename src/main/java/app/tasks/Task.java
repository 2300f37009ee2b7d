package app.tasks;

/** A promise to a computation outcome. */
@SuppressWarnings("unchecked")
public final class Task<ResultT> {

    public final Object lock = new Object();

    public final ListenerQueue listenerQueue = new ListenerQueue();

    /**
     * Only one of {@code result} and {@code exception} can be set (non-null) at the same time.
     */
    public Object result;

    /**
     * Only one of {@code result} and {@code exception} can be set (non-null) at the same time.
     */
    public Exception exception;

    /** Whether the Task is complete. */
    public boolean complete;

    /**
     * Also false while the task is incomplete, so false alone does not mean the task failed.
     */
    public final boolean isSuccessful() {
        synchronized (lock) {
            return (complete && (exception == null));
        }
    }

    /**
     * Runs the callback when the Task completes. Invoked no matter it is completed successful or with
     * failure.
     */
    public final Task addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        // The listener is queued before the completion check, so one added after completion still
        // runs. The queue polls each handler once, so it never runs twice.
        listenerQueue.addListener(new ListenerCompletionHandler(Tasks.backgroundExecutor, listener));
        notifyIfComplete();
        return this;
    }

    public final void setException(Exception exception) {
        synchronized (lock) {
            // A second completion throws here, whereas TaskCompletionSource returns false.
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }

            complete = true;
            this.exception = exception;
        }

        // Do the listener dispatch outside the lock.
        listenerQueue.drainListeners(this);
    }

    public final void setResult(Object result) {
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }

            complete = true;
            this.result = result;
        }

        // Do the listener dispatch outside the lock.
        listenerQueue.drainListeners(this);
    }

    public final ResultT getResult() {
        synchronized (lock) {
            // Throws instead of waiting when called before completion.
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }

            if (exception != null) {
                // A failure is rethrown wrapped rather than returned as a null result.
                throw new WrappedTaskException(exception);
            }

            return (ResultT) result;
        }
    }

    /**
     * Dispatches the queued completion listeners if the Task is already complete. It doesn't hurt to
     * invoke this method more than once.
     */
    public final void notifyIfComplete() {
        // Incomplete tasks keep their listeners queued until setResult or setException drains
        // them.
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listenerQueue.drainListeners(this);
    }
}
