package ru.mivevan.notepad;

import android.app.Activity;

public final class SignOutCompleteListener implements c3.b_2<Void> {

	public final Activity activity;
	public final DialogUtils.StringCallback callback;

	public SignOutCompleteListener(Activity activity, DialogUtils.StringCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void d(c3.r_2<Void> task) {
		// Cleared first so init reloads from storage, which also drops driveService when nothing
		// is stored.
		DriveHelper.signedInAccount = null;
		DriveHelper.init(activity);

		// A null result tells the callback there is no signed-in account name.
		callback.onResult(null);
	}
}
