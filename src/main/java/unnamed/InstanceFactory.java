/*
 * Wraps one fixed value as a Factory whose get returns it on every call; of rejects null through
 * Preconditions.checkNotNull, while the public constructor and NULL_INSTANCE accept null.
 */
package unnamed;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class InstanceFactory<T> implements Factory<T> {
    // Provider that always yields null.
    public static final InstanceFactory<Object> NULL_INSTANCE = new InstanceFactory<Object>(null);
    public final T instance;

    public InstanceFactory(T instance) {
        this.instance = instance;
    }

    public static <T> Factory<T> of(T instance) {
        return new InstanceFactory<T>(Preconditions.checkNotNull(instance, "instance cannot be null"));
    }

    @Override
    public T get() {
        return instance;
    }
}
