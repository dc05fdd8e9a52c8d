// Stand-in for firebase-firestore's Timestamp (not served by Maven): a point in time stored in
// a document field, read back as a java.util.Date.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    /**
     * Holds milliseconds only and has no getSeconds or getNanoseconds, while Firestore's Timestamp
     * keeps seconds and nanoseconds.
     */
    private final long millis;

    public Timestamp(Date date) {
        this.millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }
}
