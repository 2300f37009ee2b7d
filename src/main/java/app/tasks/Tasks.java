/*
 * Holds shared executors; Task.addOnCompleteListener dispatches its listeners on
 * backgroundExecutor.
 */
package app.tasks;

import concurrent.BackgroundExecutor;

public final class Tasks {

    public static final BackgroundExecutor backgroundExecutor = new BackgroundExecutor();

    public static final DirectExecutor directExecutor = new DirectExecutor();
}
