// Stand-in for firebase-firestore (not served by Maven): the fields of one document as read
// from the in-memory store, or nothing when the document does not exist.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The name is read as one top-level key, while Firestore reads a dotted name such as a.b as a
     * nested field path.
     */
    public Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
