// Stand-in for play-services-auth's GoogleAuthException (play-services-auth is not served by
// Maven): the checked exception that GoogleAccountCredential.getToken declares.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
