package unnamed;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Prepared to {@link #enqueue(Callback) enqueue} asynchronously or {@linkplain #execute() execute} synchronously.
 * Can be {@linkplain #cancel() canceled}.
 * Instances of this interface represent a single HTTP request and response pair.
 */
public interface Call extends Cloneable {
    /** Returns the original request that initiated this call. */
    Request request();

    /**
     * Invokes the request immediately and blocks until the response can be processed or is in error.
     */
    Response execute();

    /**
     * Schedules the request to be executed at some point in the future.
     */
    void enqueue(Callback responseCallback);

    /**
     * Cancels the request, if possible.
     */
    void cancel();

    /**
     * Returns true if this call has been canceled.
     */
    boolean isCanceled();

    interface Factory {
        Call newCall(Request request);
    }
}
