/*
 * ErrorHandler extension that tests attempts and throwables for retrying.
 */
package unnamed;

public interface RetryPredicate extends ErrorHandler {
    boolean matches(Object attempt);

    boolean isRetryable(Throwable throwable);
}
