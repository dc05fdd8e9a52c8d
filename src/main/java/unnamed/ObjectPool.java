package unnamed;

import java.util.Queue;

/**
 * Keeps at most 20 free instances. Recycled instances are not reset here, so callers get them in
 * the state they were returned.
 */
public abstract class ObjectPool {

    public final Queue pool;

    public ObjectPool() {
        pool = CollectionFactory.createQueue(20);
    }

    public abstract PoolableObject createInstance();

    public PoolableObject obtain() {
        // Reuse a free instance if one is available
        PoolableObject instance = (PoolableObject) pool.poll();

        // If there are no available objects, create a new one
        return instance == null ? createInstance() : instance;
    }

    public void recycle(PoolableObject instance) {
        // Return object to the pool
        if (pool.size() < 20)
            pool.offer(instance); // Recycle only if pool is not full
    }
}
