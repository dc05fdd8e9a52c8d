// Stand-in for firebase-firestore (not served by Maven): a named collection of the in-memory
// store, used to reach its documents.
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        // The path is taken as given, while Firestore throws IllegalArgumentException for a null
        // path or one that does not end at a document.
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
