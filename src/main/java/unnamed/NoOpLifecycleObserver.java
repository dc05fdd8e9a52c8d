package unnamed;

/**
 * Ignores every lifecycle event; a subclass can override only the callbacks it needs.
 */
public class NoOpLifecycleObserver implements LifecycleEvents {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
