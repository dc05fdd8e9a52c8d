// Stand-in for firebase-auth (not served by Maven): why an auth request failed, as a readable
// message.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    /**
     * This takes only a message and has no getErrorCode, while the library's constructor takes an
     * error code and a message.
     */
    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}
