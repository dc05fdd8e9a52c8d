// Stand-in for firebase-functions (not served by Maven): what a callable function returned.
// With no functions server none is ever made, but callers read getData() from successful tasks.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
