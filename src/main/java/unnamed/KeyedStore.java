/*
 * Base for stores that look values up by a typed Key and expose an insertion-ordered map through
 * getEntries. EmptyKeyedStore is a shared instance whose find rejects a null key and otherwise
 * always returns null.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public abstract class KeyedStore {
    public final Map entries = new LinkedHashMap<>();

    public final Map getEntries() {
        return this.entries;
    }

    public abstract <T> T find(Key<T> key);

    public interface Key<T> {
    }

    public static final class EmptyKeyedStore extends KeyedStore {

        public static final EmptyKeyedStore INSTANCE = new EmptyKeyedStore();

        @Override
        public <T> T find(Key<T> key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return null;
        }
    }
}
