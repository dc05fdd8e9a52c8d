/*
 * Hands out an Executor through one shared factory object: get calls provideExecutor, which passes
 * ExecutorModule's executor through Preconditions.checkNotNull before returning it.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorFactory implements Provider2 {

    public abstract static class InstanceHolder {
        /**
         * Built on first use of InstanceHolder, so create returns this one object every time.
         */
        public static final ExecutorFactory INSTANCE = new ExecutorFactory();

        public static ExecutorFactory instance() {
            return INSTANCE;
        }
    }

    public static ExecutorFactory create() {
        return InstanceHolder.instance();
    }

    public static Executor provideExecutor() {
        return Preconditions.checkNotNull(ExecutorModule.executor(), 
            "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Executor get() {
        return provideExecutor();
    }
}
