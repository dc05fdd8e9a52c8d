// Stand-in for firebase-auth (not served by Maven): a credential from another identity provider,
// identified by the provider's id (for example "google.com").
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
