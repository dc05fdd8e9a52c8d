// Stand-in for firebase-auth (not served by Maven): the outcome of a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    /**
     * Only getUser is declared, while Firebase's AuthResult also declares getAdditionalUserInfo
     * and getCredential.
     */
    FirebaseUser getUser();
}
