/*
 * Summarizes a ViewUpdate as a revision number, a completeness flag and two comparator-sorted key
 * sets, one for added items and one for removed items. fromChanges builds these from the update's
 * change list, and the getters expose them unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ChangeSet {
    public final int revision;
    public final boolean complete;
    public final KeySet added;
    public final KeySet removed;

    public ChangeSet(int revision, boolean complete, KeySet added, KeySet removed) {
        this.revision = revision;
        this.complete = complete;
        this.added = added;
        this.removed = removed;
    }

    /**
     * Walks the update's changes once, adding each ADDED item's key to one set and each REMOVED
     * item's key to the other. Any other change type is ignored. A key both added and removed in
     * the same update ends up in both sets.
     */
    public static ChangeSet fromChanges(int revision, ViewUpdate querySnapshot) {
        KeySet added =
                new KeySet(new ArrayList(), KeyOrdering.comparator());

        KeySet removed =
                new KeySet(new ArrayList(), KeyOrdering.comparator());

        for (ItemChange documentChange : (List<ItemChange>) querySnapshot.getChanges()) {

            switch (documentChange.getType()) {
                case ADDED:
                    // The result of insert is assigned back each time, so the final sets are the
                    // ones stored in the ChangeSet.
                    added = added.insert(documentChange.getItem().getKey());
                    break;
                case REMOVED:
                    removed = removed.insert(documentChange.getItem().getKey());
                    break;
                default:
                    break;
            }
        }

        return new ChangeSet(revision, querySnapshot.isComplete(), added, removed);
    }

    /** Returns the keys of the added changes. */
    public KeySet getAdded() {
        return added;
    }

    /** Returns the keys of the removed changes. */
    public KeySet getRemoved() {
        return removed;
    }

    public int getRevision() {
        return revision;
    }

    public boolean isComplete() {
        return complete;
    }
}
