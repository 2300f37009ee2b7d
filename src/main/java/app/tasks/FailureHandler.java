package app.tasks;

import java.util.concurrent.Executor;

import com.google.android.play.core.tasks.OnFailureListener;

import concurrent.FailureDispatcher;

/**
 * Manages calls to a specific {@link OnFailureListener} for tasks that did not succeed.
 * Listeners are called in {@code executor}.
 */
public final class FailureHandler implements CompletionHandler {

    public final Object lock = new Object();
    public final Executor executor;
    public final OnFailureListener listener;

    public FailureHandler(Executor executor, OnFailureListener listener) {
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
