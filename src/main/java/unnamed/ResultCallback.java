/*
 * Callback with hooks for a result, an error and completion.
 */
package unnamed;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Throwable th);

    void onComplete();
}
