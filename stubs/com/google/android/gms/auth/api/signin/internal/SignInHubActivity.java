// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity
// (play-services-auth), the screen behind GoogleSignInClient.getSignInIntent(). Nothing is asked
// of anyone and no token is fetched: it signs in the account the Intent names (asking again for
// one account) or else the account given on this machine by the system property
// "google.signin.account" (an e-mail), grants the requested scopes, keeps the account for
// GoogleSignIn.getLastSignedInAccount and answers RESULT_OK. With no account given it answers
// RESULT_CANCELED, as when the user backs out.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SignInHubActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "google.signin.account";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_STATUS = "googleSignInStatus";
    public static final String EXTRA_SCOPES = "scopes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String email = request.getStringExtra(EXTRA_ACCOUNT);
        if (TextUtils.isEmpty(email)) email = System.getProperty(ACCOUNT_PROPERTY);
        Intent result = new Intent();
        if (TextUtils.isEmpty(email)) {
            result.putExtra(EXTRA_STATUS, Status.RESULT_CANCELED);
            setResult(RESULT_CANCELED, result);
        } else {
            String[] scopes = request.getStringArrayExtra(EXTRA_SCOPES);
            Set<String> granted = GoogleSignIn.store(this, email,
                    new HashSet<>(Arrays.asList(scopes == null ? new String[0] : scopes)));
            result.putExtra(EXTRA_ACCOUNT, email)
                    .putExtra(EXTRA_SCOPES, granted.toArray(new String[0]))
                    .putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
