/*
 * Immutable pair of a change kind, added or removed, and its target, compared by value so that
 * equal events match in sets and as map keys. Both fields must be non-null, or equals and hashCode
 * throw.
 */
package unnamed;

public class ChangeEvent {
    public final ChangeType change;
    public final ChangeTarget target;

    public ChangeEvent(ChangeType changeType, ChangeTarget changeTarget) {
        this.change = changeType;
        this.target = changeTarget;
    }

    public ChangeTarget getTarget() {
        return this.target;
    }

    public ChangeType getChange() {
        return this.change;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChangeEvent)) {
            return false;
        }
        ChangeEvent changeEvent = (ChangeEvent) obj;
        if (this.change.equals(changeEvent.getChange()) && this.target.equals(changeEvent.getTarget())) {
            return true;
        }
        return false;
    }

    public enum ChangeType {
        ADDED,
        REMOVED;

        private ChangeType() {
        }
    }

    @Override
    public int hashCode() {
        // Combines both field hashes so that events equal under equals always produce the same
        // hash.
        return ((this.change.hashCode() + 2077) * 31) + this.target.hashCode();
    }
}
