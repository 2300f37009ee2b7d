/*
 * Runnable that an executor runs to deliver one task outcome to the listener held by a
 * ListenerCompletionHandler. Kind 0 hands the task to OnCompleteListener.onComplete; any other
 * kind hands task.getResult() to OnSuccessListener.onSuccess. The handler's lock is held during
 * the callback, and the listener is read again inside it.
 */
package app.tasks;

public final class ListenerRunnable implements Runnable {

    /**
     * Must match the listener type the handler holds, 0 for a complete listener and otherwise a
     * success listener, or the cast fails.
     */
    public final int kind;
    public final Object target;
    public final Task task;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                synchronized (((ListenerCompletionHandler) target).lock) {
                    Object listener = ((ListenerCompletionHandler) target).listener;
                    if (listener != null) {
                        ((OnCompleteListener) listener).onComplete(task);
                    }
                }
                return;
            // getResult throws for a failed task; the handler queues this kind only after
            // isSuccessful() is true.
            default:
                synchronized (((ListenerCompletionHandler) target).lock) {
                    Object listener = ((ListenerCompletionHandler) target).listener;
                    if (listener != null) {
                        ((OnSuccessListener) listener).onSuccess(task.getResult());
                    }
                }
        }
    }

    public ListenerRunnable(Object completionHandler, Task task, int kind) {
        this.kind = kind;
        target = completionHandler;
        this.task = task;
    }
}
