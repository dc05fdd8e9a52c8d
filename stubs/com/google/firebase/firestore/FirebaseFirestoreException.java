// Stand-in for firebase-firestore (not served by Maven): the failure of a store operation, such
// as an update of a document that does not exist.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * There is no error Code and no getCode, while the library's exception carries a code such as
     * NOT_FOUND.
     */
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
