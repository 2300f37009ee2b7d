package ipc;

/**
 * A {@link Provider} whose delegate can be assigned after creation.
 * Calling {@link #get()} before the delegate is set throws.
 */
public final class DelegatingProvider implements Provider {
    /**
     * Stays null until assigned.
     */
    public Provider delegate;

    @Override
    public Object get() {
        if (delegate == null) {
            throw new IllegalStateException();
        }
        // Each call is passed to the delegate; no result is cached here.
        return delegate.get();
    }
}
