// Stand-in for firebase-functions (not served by Maven): the failure of a callable function.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    /**
     * This takes only a message, while the library's exception also gives getCode and getDetails.
     */
    FirebaseFunctionsException(String message) {
        super(message);
    }
}
