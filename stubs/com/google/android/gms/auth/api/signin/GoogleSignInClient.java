// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth):
// its sign-in Intent opens the stand-in SignInHubActivity; signOut forgets the stored account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        List<String> uris = new ArrayList<>();
        for (Scope scope : options.scopes) uris.add(scope.getScopeUri());
        return new Intent(activity, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_ACCOUNT, options.accountName)
                .putExtra(SignInHubActivity.EXTRA_SCOPES, uris.toArray(new String[0]));
    }

    public Task<Void> signOut() {
        // Forgets the stored account at once and returns a finished Task; the real one goes
        // through Play services and finishes later.
        GoogleSignIn.clear(activity);
        return Tasks.forResult(null);
    }
}
