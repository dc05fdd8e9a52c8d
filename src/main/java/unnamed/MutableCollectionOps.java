package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class MutableCollectionOps extends CollectionsBase {
    public static final Object removeLast(List list) {
        NullChecks.checkNotNull(list, "<this>");
        // Checked first so an empty list fails here with NoSuchElementException and never reaches
        // remove.
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.remove(CollectionIndexes.lastIndex(list));
    }

    public static final boolean retainAllElements(Collection collection, Iterable iterable) {
        NullChecks.checkNotNull(collection, "<this>");
        NullChecks.checkNotNull(iterable, "elements");
        return collection.retainAll(toCollectionOf(iterable));
    }

    public static final boolean addAllElements(Collection collection, Iterable iterable) {
        NullChecks.checkNotNull(collection, "<this>");
        NullChecks.checkNotNull(iterable, "elements");
        // A Collection is added in one addAll call; any other iterable is added element by
        // element, returning true if at least one add changed the collection.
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
        NullChecks.checkNotNull(collection, "<this>");
        NullChecks.checkNotNull(elements, "elements");
        return collection.addAll((Collection) ArrayViews.asList(elements));
    }

    public static final Collection toCollectionOf(Iterable iterable) {
        NullChecks.checkNotNull(iterable, "<this>");
        // Non-collection iterables are copied into a list, because retainAll and removeAll take
        // only a Collection.
        return (Collection) (!(iterable instanceof Collection) ? IterableConversions.toList(iterable) : iterable);
    }

    public static final boolean removeAllElements(Collection collection, Iterable iterable) {
        NullChecks.checkNotNull(collection, "<this>");
        NullChecks.checkNotNull(iterable, "elements");
        return collection.removeAll(toCollectionOf(iterable));
    }
}
