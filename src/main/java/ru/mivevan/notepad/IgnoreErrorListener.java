package ru.mivevan.notepad;

/**
 * Failure listener that discards the exception, so the caller gets no error signal.
 */
public final class IgnoreErrorListener implements c3.c_2 {

	@Override
	public final void b(Exception e) {
		// failures are ignored
	}
}
