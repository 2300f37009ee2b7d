/*
 * Runs after a successful Google sign-in. It builds a Drive client authorised for the full drive
 * scope with the signed-in Android account, stores it in DriveHelper.driveService, refreshes
 * DriveHelper's cached account and passes that account's email to the optional callback.
 */
package ru.mivevan.notepad;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;

public final class DriveSignInListener implements OnSuccessListener {

	public final Activity activity;
	public final UiUtils.InputCallback callback;

	public DriveSignInListener(Activity activity, UiUtils.InputCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(Object result) {
		// The listener is not parameterised, so the result arrives as Object; anything other than
		// a GoogleSignInAccount makes this cast throw.
		GoogleSignInAccount account = (GoogleSignInAccount) result;

		// credential for the signed-in account
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/drive"));
		Account androidAccount = account.getAccount();
		credential.setSelectedAccount(androidAccount);

		// The drive.rootUrl system property, when set, replaces the library's default Drive
		// endpoint.
		DriveHelper.driveService = new Drive.Builder(new NetHttpTransport(),
				new GsonFactory(), credential)
				.setApplicationName(activity.getPackageName())
				.setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
				.build();

		// init reads the last signed-in account only if DriveHelper has none cached, and the email
		// below is taken from DriveHelper.signedInAccount, not from the account passed in here.
		DriveHelper.init(activity);

		if (callback != null)
			callback.onResult(DriveHelper.signedInAccount.getEmail());
	}
}
