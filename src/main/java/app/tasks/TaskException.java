package app.tasks;

/** The lowest-level kind of error from the tasks library. */
public abstract class TaskException extends RuntimeException {

    /**
     * Creates a new TaskException with the given message.
     *
     * @param message The detail message for this Exception. See {@link #getMessage()}.
     */
    public TaskException(String message) {
        // Unchecked, so Task.getResult can throw subclasses without callers declaring them.
        super(message);
    }

    /**
     * Creates a new TaskException with the given cause.
     *
     * @param cause The cause for this Exception. See {@link #getCause()}.
     */
    public TaskException(Throwable cause) {
        super(cause);
    }
}
