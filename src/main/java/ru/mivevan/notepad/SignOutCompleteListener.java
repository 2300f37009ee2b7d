/*
 * Runs when a Google sign-out task completes, whatever its outcome. It clears DriveHelper's cached
 * account, reloads the account state and tells the callback with a null result.
 */
package ru.mivevan.notepad;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SignOutCompleteListener implements OnCompleteListener<Void> {

	public final Activity activity;
	public final UiUtils.InputCallback callback;

	public SignOutCompleteListener(Activity activity, UiUtils.InputCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void onComplete(Task<Void> task) {
		// Clearing the cache first makes init read the stored account again instead of keeping the
		// old one; if none is found, driveService is cleared too.
		DriveHelper.signedInAccount = null;
		DriveHelper.init(activity);

		// Unlike DriveSignInListener, this callback is called without a null check.
		callback.onResult(null);
	}
}
