// Stand-in for play-services-auth (not served by Maven): the sign-in client. Its intent names
// the Google sign-in action; on this device no account picker answers it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
