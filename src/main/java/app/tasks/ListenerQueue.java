package app.tasks;

import java.util.ArrayDeque;

/**
 * Maintains an ordered list of Listeners that need to be invoked on the computations complete
 * event. Ensures that the listeners are called in the order they are added.
 */
public final class ListenerQueue {

    public final Object lock = new Object();

    /** Whether the queued handlers are currently being dispatched. */
    public boolean executing;

    /** Completion handlers, invoked in the order they were added. */
    public ArrayDeque listeners;

    public final void addListener(CompletionHandler handler) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayDeque<>();
            }
            listeners.add(handler);
        }
    }

    /** Dispatches the completion handler to all listeners in order. */
    @SuppressWarnings("unchecked")
    public final void drainListeners(Task task) {
        synchronized (lock) {
            // The executing flag lets only one caller drain at a time; a concurrent call returns
            // at once.
            if (listeners == null || executing) {
                return;
            }
            executing = true;
        }
        while (true) {
            CompletionHandler handler;
            synchronized (lock) {
                // The lock is held only for each poll and released before dispatch, so handlers
                // may add listeners meanwhile.
                handler = (CompletionHandler) listeners.poll();
                if (handler == null) {
                    // Cleared under the same lock as the empty check, so later additions wait for
                    // the next drain call.
                    executing = false;
                    return;
                }
            }
            handler.dispatch(task);
        }
    }
}
