package app.tasks;

import java.util.concurrent.Executor;

import concurrent.FailureDispatcher;

/**
 * Manages calls to a specific {@link FailureListener} for tasks that did not succeed.
 * Listeners are called in {@code executor}.
 */
public final class FailureHandler implements CompletionHandler {

    public final Object lock = new Object();
    public final Executor executor;
    public final FailureListener listener;

    public FailureHandler(Executor executor, FailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void dispatch(Task task) {
        // Anything not successful is handed on, including a task not yet complete, since
        // isSuccessful() is false then too.
        if (!task.isSuccessful()) {
            synchronized (lock) {
                // A null listener schedules nothing.
                if (listener == null) {
                    return;
                }
            }
            // This calls the user's code, so it needs to be in an Executor.
            executor.execute(new FailureDispatcher(this, task));
        }
    }
}
