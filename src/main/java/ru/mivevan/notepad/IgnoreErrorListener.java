/*
 * Failure listener for Play services tasks that swallows every exception, so the failure is not
 * reported.
 */
package ru.mivevan.notepad;

import com.google.android.gms.tasks.OnFailureListener;

public final class IgnoreErrorListener implements OnFailureListener {

	@Override
	public final void onFailure(Exception e) {
		// failures are ignored
	}
}
