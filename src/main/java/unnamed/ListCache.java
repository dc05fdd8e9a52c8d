/*
 * Caches lists under a key made from three classes, with every map access synchronized on cache.
 * getCachedList reuses one MultiClassKey to avoid allocating on each lookup. putCachedList always
 * stores under a fresh key.
 */
package unnamed;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ListCache {
    public final AtomicReference<MultiClassKey> cachedKey = new AtomicReference<>();
    public final ArrayMap
            cache = new ArrayMap();

    public List getCachedList(Class<?> messageType, Class<?> requestType, Class<?> resultType) {
        // getAndSet(null) takes the shared key away, so two concurrent lookups never mutate the
        // same key; a caller that finds null builds its own.
        MultiClassKey oldKey = cachedKey.getAndSet(null);
        MultiClassKey newKey;
        if (oldKey == null) {
            newKey = new MultiClassKey(messageType, requestType, resultType);
        } else {
            oldKey.set(messageType, requestType, resultType);
            newKey = oldKey;
        }
        List ret;
        synchronized (cache) {
            // Returns null when no list is stored for this triple.
            ret = (List) cache.get(newKey);
        }
        // Reuse the key object for the next lookup
        cachedKey.set(newKey);
        return ret;
    }

    public void putCachedList(Class<?> messageType, Class<?> requestType, Class<?> resultType,
                              List list) {
        synchronized (cache) {
            // A new key is needed here because the reusable lookup key is mutated on later calls
            // and would corrupt the map entry.
            cache.put(new MultiClassKey(messageType, requestType, resultType), list);
        }
    }
}
