// Stand-in for play-services-auth (not served by Maven): Google sign-in on this device. The sign-in
// intent is answered by whoever plays the account picker: a result that names an account (extra
// "authAccount", as Android's account picker answers) signs that account in; a result without one
// fails with an ApiException (status 12501, sign-in cancelled). The signed-in account is kept in
// this process until GoogleSignInClient.signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;
    static final String EXTRA_ACCOUNT_NAME = "authAccount";

    static volatile GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(
                    new Status(SIGN_IN_CANCELLED, "No Google account on this device")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        signedIn = account;
        return Tasks.forResult(account);
    }
}
