package app.tasks;

import java.util.concurrent.Executor;

/**
 * Manages calls to a specific listener for completion or success events. Listeners are called in
 * {@code executor}.
 */
public final class ListenerCompletionHandler implements CompletionHandler {

    public final Executor executor;
    public final Object listener;
    public final Object lock = new Object();

    /**
     * 0 for an OnCompleteListener, 1 for an OnSuccessListener; the constructor used fixes it.
     */
    public final int kind;

    public ListenerCompletionHandler(Executor executor, OnCompleteListener listener) {
        this.kind = 0;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void dispatch(Task task) {
        // Completion listeners see every task; success listeners are skipped unless isSuccessful()
        // holds.
        switch (kind) {
            case 0:
                synchronized (lock) {
                    // A null listener schedules nothing on the executor.
                    if (listener == null) {
                        return;
                    }
                }
                // This calls the user's code, so it needs to be in an Executor.
                executor.execute(new ListenerRunnable(this, task, 0));
                return;
            default:
                if (task.isSuccessful()) {
                    synchronized (lock) {
                        if (listener == null) {
                            return;
                        }
                    }
                    // The runnable reads the result later on the executor, after this check has
                    // passed.
                    executor.execute(new ListenerRunnable(this, task, 1));
                }
        }
    }

    public ListenerCompletionHandler(Executor executor, OnSuccessListener listener) {
        this.kind = 1;
        this.executor = executor;
        this.listener = listener;
    }
}
