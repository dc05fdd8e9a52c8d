/*
 * Always returns the shared empty KeyedStore, whatever owner is passed; the owner is never read.
 */
package unnamed;

/**
 * The default creation extras of a ViewModel owner that names none of its own (the bridge that
 * Kotlin writes for HasDefaultViewModelProviderFactory's default method): an empty store.
 */
public final class ViewModelExtrasFactory {

    private ViewModelExtrasFactory() {
    }

    public static KeyedStore create(Object owner) {
        return KeyedStore.EmptyKeyedStore.INSTANCE;
    }
}
