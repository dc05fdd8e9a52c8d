// Stand-in for play-services-auth (not served by Maven): a signed-in Google account, made by
// the GoogleSignIn stand-in from the account the picker names.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    // Google's tokens last an hour.
    private final long expirationTimeSecs = System.currentTimeMillis() / 1000 + 3600;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** None: the app's options do not ask for one (no requestIdToken). */
    public String getIdToken() {
        return null;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expirationTimeSecs - 300;
    }
}
