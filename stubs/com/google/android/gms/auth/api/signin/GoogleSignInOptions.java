// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (play-services-auth):
// the scopes to ask for and, when asking again for one account, its name.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /** The user's id and basic profile, as the real DEFAULT_SIGN_IN asks for. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new Builder().requestScopes(new Scope("openid"), new Scope("profile")).build();

    final Set<Scope> scopes;
    String accountName;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        Builder() {}

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
