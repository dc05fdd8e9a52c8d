// Stand-in for firebase-auth (not served by Maven): names a web sign-in provider such as
// "microsoft.com" for FirebaseAuth.startActivityForSignInWithProvider.
package com.google.firebase.auth;

public class OAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * The builder has only build(), while the library's builder also takes scopes and custom
     * parameters.
     */
    public static class Builder {
        private final String providerId;

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
