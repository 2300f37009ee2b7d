// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth), which is
// not in the build: no real sign-in and no tokens. The account signed in is the one named on this
// machine (see SignInHubActivity); it is kept in this app's shared preferences until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "defaultGoogleSignInAccount";
    private static final String KEY_SCOPES = "grantedScopes";

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(KEY_ACCOUNT, null);
        if (email == null) return null;
        return new GoogleSignInAccount(email, prefs.getStringSet(KEY_SCOPES, new HashSet<>()));
    }

    /** Reads the result SignInHubActivity sent back. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Status status = data == null ? null : data.getParcelableExtra(SignInHubActivity.EXTRA_STATUS);
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT);
        if (email == null)
            return Tasks.forException(new ApiException(status == null ? Status.RESULT_INTERNAL_ERROR : status));
        String[] scopes = data.getStringArrayExtra(SignInHubActivity.EXTRA_SCOPES);
        return Tasks.forResult(new GoogleSignInAccount(email,
                new HashSet<>(Arrays.asList(scopes == null ? new String[0] : scopes))));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Asks for more scopes for the account: the sign-in screen again, answered to requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder();
        if (scopes.length > 0) builder.requestScopes(scopes[0], Arrays.copyOfRange(scopes, 1, scopes.length));
        GoogleSignInOptions options = builder.build();
        options.accountName = account == null ? null : account.getEmail();
        activity.startActivityForResult(getClient(activity, options).getSignInIntent(), requestCode);
    }

    /** The stand-in's storage (SignInHubActivity): keeps the signed-in account, adding scopes
     *  granted before to the same account; returns all its granted scopes. */
    public static Set<String> store(Context context, String email, Set<String> scopes) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> granted = new HashSet<>(scopes);
        if (email.equals(prefs.getString(KEY_ACCOUNT, null)))
            granted.addAll(prefs.getStringSet(KEY_SCOPES, new HashSet<>()));
        prefs.edit().putString(KEY_ACCOUNT, email).putStringSet(KEY_SCOPES, granted).apply();
        return granted;
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
