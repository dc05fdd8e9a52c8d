/*
 * Dispatcher that sends every block to a TaskScheduler built from the pool sizes, keep-alive time
 * and name it holds.
 */
package unnamed;

public abstract class SchedulerDispatcher extends ExecutorDispatcherBase {
    public final int corePoolSize;
    public final int maxPoolSize;
    public final long keepAliveNanos;
    public final String schedulerName;
    public TaskScheduler scheduler;

    public SchedulerDispatcher(int corePoolSize, int maxPoolSize, long keepAliveNanos, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveNanos = keepAliveNanos;
        this.schedulerName = schedulerName;
        // The scheduler is built last because createScheduler reads the four fields assigned
        // above.
        this.scheduler = createScheduler();
    }

    public final TaskScheduler createScheduler() {
        return new TaskScheduler(corePoolSize, maxPoolSize, keepAliveNanos, schedulerName);
    }

    public final void dispatchOnScheduler(Runnable runnable, TaskSettings executor, boolean useCoroutineContext) {
        scheduler.dispatch(runnable, executor, useCoroutineContext);
    }

    /**
     * The dispatch context is ignored and only the block reaches the scheduler, unlike
     * dispatchOnScheduler, which passes its settings and context flag through.
     */
    @Override
    public void dispatch(DispatchContext context, Runnable block) {
        // Dispatches with the scheduler's default arguments
        TaskScheduler.dispatchDefault(scheduler, block, null, false, 6, null);
    }
}
