// Stand-in for firebase-firestore (not served by Maven): one document of the in-memory store.
// Every operation is done at once and answered with an already completed Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The snapshot of a missing document has exists() false and getData() null. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.read(path)));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object data) {
        // Non-Map data, such as a plain object that Firestore would map to fields, throws
        // IllegalArgumentException here instead of giving a task.
        firestore.write(path, data, false);
        return Tasks.forResult(null);
    }

    /**
     * With SetOptions.merge() (the only option there is): the given top-level fields replace or
     * join the existing ones.
     */
    public Task<Void> set(Object data, SetOptions options) {
        firestore.write(path, data, true);
        return Tasks.forResult(null);
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        try {
            firestore.update(path, field, value);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /** Deleting a missing document succeeds, as in Firestore. */
    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }
}
