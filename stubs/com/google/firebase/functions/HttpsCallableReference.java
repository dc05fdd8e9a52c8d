// Stand-in for firebase-functions (not served by Maven): a named callable function; calling it
// fails at once because there is no functions server.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(
                new FirebaseFunctionsException("No functions server (function \"" + name + "\")"));
    }
}
