package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ListCache {
    public final AtomicReference<ClassKey> cachedKey = new AtomicReference<>();
    public final CacheMap
            cache = new CacheMap();

    public List getCachedList(Class<?> messageType, Class<?> requestType, Class<?> resultType) {
        ClassKey oldKey = cachedKey.getAndSet(null);
        ClassKey newKey;
        if (oldKey == null) {
            newKey = new ClassKey(messageType, requestType, resultType);
        } else {
            oldKey.set(messageType, requestType, resultType);
            newKey = oldKey;
        }
        List ret;
        synchronized (cache) {
            ret = (List) cache.get(newKey);
        }
        // Reuse the key object for the next lookup
        cachedKey.set(newKey);
        return ret;
    }

    public void putCachedList(Class<?> messageType, Class<?> requestType, Class<?> resultType,
                              List list) {
        synchronized (cache) {
            cache.put(new ClassKey(messageType, requestType, resultType), list);
        }
    }
}
