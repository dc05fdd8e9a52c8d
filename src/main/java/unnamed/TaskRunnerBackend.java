/*
 * Abstract backend that executes or schedules Runnables and reports whether it is idle.
 */
package unnamed;

public abstract class TaskRunnerBackend {

    public abstract void execute(Runnable runnable);

    public abstract void schedule(Runnable runnable);

    public abstract boolean isIdle();
}
