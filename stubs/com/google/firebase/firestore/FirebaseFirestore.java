// Stand-in for firebase-firestore (not served by Maven): one in-memory document store per process.
// Documents are maps of fields kept under "collection/document" paths; writes copy the data in,
// reads copy it out, so callers never share lists or maps with the store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    // Stored documents are never changed in place: every write puts a new map, so a shallow copy
    // of this map is enough to roll a failed transaction back.
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public static void setLoggingEnabled(boolean enabled) {
        // Nothing is sent anywhere, so there is nothing to log.
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Runs the function at once under the store's lock. If it throws, or one of its updates hit
     * a missing document, every write it made is undone and the task fails.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        // The function runs once, on the calling thread, and is never retried, while Firestore
        // runs it in the background and retries it when documents change under it.
        synchronized (documents) {
            Map<String, Map<String, Object>> saved = new HashMap<>(documents);
            Transaction transaction = new Transaction(this);
            try {
                TResult result = function.apply(transaction);
                if (transaction.failure != null) {
                    throw transaction.failure;
                }
                return Tasks.forResult(result);
            } catch (Exception e) {
                documents.clear();
                documents.putAll(saved);
                return Tasks.forException(e);
            }
        }
    }

    // Store operations used by DocumentReference and Transaction.

    Map<String, Object> read(String path) {
        synchronized (documents) {
            Map<String, Object> document = documents.get(path);
            return document == null ? null : copyFields(document);
        }
    }

    void write(String path, Object data, boolean merge) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("This stand-in only stores Map data, got " + data);
        }
        synchronized (documents) {
            Map<String, Object> old = documents.get(path);
            // Merge is shallow here, so a nested map replaces the stored one whole, while
            // Firestore's merge also joins the fields inside nested maps.
            Map<String, Object> document =
                    merge && old != null ? new HashMap<>(old) : new HashMap<>();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) data).entrySet()) {
                String name = String.valueOf(field.getKey());
                document.put(name, resolve(document.get(name), field.getValue()));
            }
            documents.put(path, document);
        }
    }

    void update(String path, String field, Object value) throws FirebaseFirestoreException {
        synchronized (documents) {
            Map<String, Object> old = documents.get(path);
            if (old == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            }
            Map<String, Object> document = new HashMap<>(old);
            // A dotted name such as a.b becomes one top-level key here, while Firestore's update
            // reads it as a path to a nested field.
            document.put(field, resolve(old.get(field), value));
            documents.put(path, document);
        }
    }

    void delete(String path) {
        synchronized (documents) {
            documents.remove(path);
        }
    }

    private static Object resolve(Object oldValue, Object newValue) {
        if (newValue instanceof FieldValue) {
            return ((FieldValue) newValue).applyTo(oldValue);
        }
        return copyValue(newValue);
    }

    private static Map<String, Object> copyFields(Map<?, ?> fields) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            copy.put(String.valueOf(field.getKey()), copyValue(field.getValue()));
        }
        return copy;
    }

    /** Copies lists and maps deeply; whole numbers are kept as Long and decimals as Double. */
    static Object copyValue(Object value) {
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof Map) {
            return copyFields((Map<?, ?>) value);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }
}
