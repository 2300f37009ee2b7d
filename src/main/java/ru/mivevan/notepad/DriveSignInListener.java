package ru.mivevan.notepad;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;

import java.util.Collections;

public final class DriveSignInListener implements c3.d {

	public final Activity activity;
	public final DialogUtils.StringCallback callback;

	public DriveSignInListener(Activity activity, DialogUtils.StringCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void c(Object o) {
		// Success listener; the result must be a GoogleSignInAccount or the cast throws.
		GoogleSignInAccount account = (GoogleSignInAccount) o;

		// credential for the signed-in account
		w4.a_2 credential = w4.a_2.b(activity, Collections.singleton("https://www.googleapis.com/auth/drive"));
		Account account2 = account.getAccount();
		// An account without an Android Account leaves the credential with no account name.
		credential.f = account2 == null ? null : account2.name;

		// Built before init, because init clears driveService when no account is stored.
		DriveHelper.driveService = new Drive.Builder(new c5.f_2(),
				new f5.a_2(), credential)
				.setApplicationName(activity.getPackageName())
				.build();

		DriveHelper.init(activity);

		// callback is optional; null skips the notification.
		if (callback != null)
			callback.onResult(DriveHelper.signedInAccount.g);
	}
}
