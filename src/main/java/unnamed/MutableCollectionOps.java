/*
 * Static collection helpers that mirror Kotlin's mutable collection extensions; each first rejects
 * a null receiver or argument through Intrinsics, then delegates to the collection's own bulk
 * operations.
 */
package unnamed;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class MutableCollectionOps {
    public static final Object removeLast(List list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        // An empty list fails with NoSuchElementException; otherwise the element at the last index
        // is removed and returned.
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.remove(CollectionsKt.getLastIndex(list));
    }

    public static final boolean retainAllElements(Collection collection, Iterable iterable) {
        Intrinsics.checkNotNullParameter(collection, "<this>");
        Intrinsics.checkNotNullParameter(iterable, "elements");
        // A plain Iterable is copied into a list first because retainAll needs a Collection; a
        // Collection argument is used as it is.
        return collection.retainAll(toCollectionOf(iterable));
    }

    public static final boolean addAllElements(Collection collection, Iterable iterable) {
        Intrinsics.checkNotNullParameter(collection, "<this>");
        Intrinsics.checkNotNullParameter(iterable, "elements");
        // Collections take the bulk addAll path; other iterables are added one by one. Example:
        // adding the sequence 1, 2 to a set holding 1 returns true because adding 2 changed it.
        if (iterable instanceof Collection) {
            return collection.addAll((Collection) iterable);
        }
        boolean changed = false;
        for (Object element : iterable) {
            if (collection.add(element)) {
                changed = true;
            }
        }
        return changed;
    }

    public static final boolean addAllArray(Collection collection, Object[] elements) {
        Intrinsics.checkNotNullParameter(collection, "<this>");
        Intrinsics.checkNotNullParameter(elements, "elements");
        // The array is wrapped as a list view rather than copied before addAll.
        return collection.addAll((Collection) ArraysKt.asList(elements));
    }

    public static final Collection toCollectionOf(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        return (Collection) (!(iterable instanceof Collection) ? CollectionsKt.toList(iterable) : iterable);
    }

    public static final boolean removeAllElements(Collection collection, Iterable iterable) {
        Intrinsics.checkNotNullParameter(collection, "<this>");
        Intrinsics.checkNotNullParameter(iterable, "elements");
        return collection.removeAll(toCollectionOf(iterable));
    }
}
