/*
 * Wraps either a value or a Throwable from a computation. from runs a Callable and captures any
 * Exception it throws as a failure. getOrThrow returns the value when no error is stored, and
 * otherwise rethrows the stored throwable unchecked, checked exceptions included.
 */
package unnamed;

import java.util.concurrent.Callable;

public class Result {
    public final Object value;
    public final Throwable error;

    public Result(Object o, Throwable th) {
        this.value = o;
        this.error = th;
    }

    public static Result failure(Throwable th) {
        return new Result(null, th);
    }

    public static Result from(Callable callable) {
        try {
            return success(callable.call());
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static Result success(Object obj) {
        return new Result(obj, null);
    }

    /**
     * Only error decides the outcome, so a success that holds null still returns null here.
     */
    public Object getOrThrow() {
        Object obj = this.value;
        if (this.error == null) {
            return obj;
        }
        throw sneakyThrow(this.error);
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
