// Stand-in for firebase-auth (not served by Maven): makes the credential for a Google sign-in.
// The tokens are not kept: with no Google account on this device, FirebaseAuth refuses it anyway.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID);
    }
}
