/*
 * Unchecked exception that Task.getResult throws, with the failed task's exception as its cause.
 */
package app.tasks;

@SuppressWarnings("serial")
public final class WrappedTaskException extends TaskException {

    public WrappedTaskException(Throwable cause) {
        super(cause);
    }
}
