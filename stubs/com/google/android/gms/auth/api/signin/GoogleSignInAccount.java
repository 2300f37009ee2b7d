// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth):
// an account known by its e-mail, with the scopes granted to it; no id token, no server code.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount(String email, Set<String> scopeUris) {
        this.email = email;
        for (String uri : scopeUris) grantedScopes.add(new Scope(uri));
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(grantedScopes);
    }
}
