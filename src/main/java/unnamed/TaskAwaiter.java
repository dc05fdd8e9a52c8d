/*
 * Turns a Play services Task into a value for a caller that passes a completion callback. A task
 * that is already complete is handled at once: its exception is rethrown unchecked, a cancelled
 * task raises CancellationException, and otherwise its result is returned. For a pending task, a
 * completion listener later resumes the waiting object with the result or the failure. A given
 * CancellationTokenSource is cancelled when that object reports cancellation.
 */
package unnamed;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

public abstract class TaskAwaiter {
    /**
     * Without a token source, cancelling the wait leaves the task itself running.
     */
    public static final Object await(Task task, sa0 completion) {
        return TaskAwaiter.awaitWithCancellation(task, (CancellationTokenSource)null, completion);
    }

    public static final Object awaitWithCancellation(Task task, CancellationTokenSource cancellationTokenSource, sa0 completion) {
        if (task.isComplete()) {
            Exception exception = task.getException();
            // The exception is checked before isCanceled, so a failed task is never reported as
            // cancelled.
            if (exception != null) {
                throw sneakyThrow(exception);
            } else if (task.isCanceled()) {
                throw new CancellationException("Task " + task + " was cancelled normally.");
            } else {
                return task.getResult();
            }
        } else {
            iv cancellable = new iv(v02.b(completion), 1);
            final hv continuation = cancellable;
            cancellable.B();
            task.addOnCompleteListener(zm0.a, new OnCompleteListener() {
                @Override
                public final void onComplete(Task completedTask) {
                    Exception failure = completedTask.getException();
                    // A cancelled task with no exception takes its own path instead of resuming
                    // with a result.
                    if (failure == null) {
                        if (completedTask.isCanceled()) {
                            hv.a.a(continuation, (Throwable)null, 1, (Object)null);
                        } else {
                            sa0 resumed = continuation;
                            zt3.a companion = zt3.b;
                            resumed.resumeWith(zt3.b(completedTask.getResult()));
                        }

                    } else {
                        sa0 resumed = continuation;
                        zt3.a companion = zt3.b;
                        // The failure is wrapped by bu3.a and handed to resumeWith rather than
                        // thrown inside the listener.
                        resumed.resumeWith(zt3.b(bu3.a(failure)));
                    }
                }
            });
            // The cancel hook is registered only when a source is given, so it can cancel the
            // underlying task.
            if (cancellationTokenSource != null) {
                final class CancelSourceOnCancellation extends s92 implements df1 {
                    public CancelSourceOnCancellation() {
                        super(1);
                    }

                    public final void onCancelled(Throwable cause) {
                        cancellationTokenSource.cancel();
                    }

                    @Override
                    public Object invoke(Object o) {
                        onCancelled((Throwable) o);
                        return nx4.a;
                    }
                }
                cancellable.c(new CancelSourceOnCancellation());
            }

            Object result = cancellable.y();
            if (result == w02.c()) {
               ph0.c(completion);
            }

            return result;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type is RuntimeException so callers can write throw sneakyThrow(e), but the
        // method never returns normally.
        throw (T) thrown;
    }
}
