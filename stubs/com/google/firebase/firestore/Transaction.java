// Stand-in for firebase-firestore (not served by Maven): the reads and writes of a transaction,
// done directly on the in-memory store while FirebaseFirestore.runTransaction holds its lock.
package com.google.firebase.firestore;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    // The first update that found no document; runTransaction then fails and undoes the writes.
    FirebaseFirestoreException failure;

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * Here reads may follow writes and do see them, while Firestore requires every read of a
     * transaction to come before its first write.
     */
    public DocumentSnapshot get(DocumentReference documentRef) {
        return new DocumentSnapshot(firestore.read(documentRef.path));
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        firestore.write(documentRef.path, data, false);
        return this;
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        firestore.write(documentRef.path, data, true);
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value) {
        try {
            firestore.update(documentRef.path, field, value);
        } catch (FirebaseFirestoreException e) {
            if (failure == null) {
                failure = e;
            }
        }
        return this;
    }
}
