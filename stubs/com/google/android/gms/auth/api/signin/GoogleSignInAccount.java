// Stand-in for play-services-auth (not served by Maven): a signed-in Google account, made by
// the GoogleSignIn stand-in from the account the picker names.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }

    // Google's tokens last an hour.
    private final long expirationTimeSecs = System.currentTimeMillis() / 1000 + 3600;

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expirationTimeSecs - 300;
    }
}
