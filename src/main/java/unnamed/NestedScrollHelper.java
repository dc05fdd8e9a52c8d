/*
 * Drives the child side of nested scrolling for one View. It finds and records an ancestor that
 * accepts a nested scroll, then forwards pre-scroll, scroll, pre-fling and fling steps to it
 * through NestedScrollParents. One parent slot is kept per input type: startNestedScrollForType
 * fills a slot, the dispatch methods read it, and stopNestedScrollForType notifies that parent and
 * clears it. Every dispatch returns false while nestedScrollingEnabled is false or the slot for
 * its type is empty.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollHelper {
    public ViewParent parentForTouch;
    public ViewParent parentForNonTouch;
    /**
     * A scratch pair created lazily by getTempOffset and reused by every call that receives a null
     * consumed array.
     */
    public int[] tempOffset;
    public final View view;

    public boolean nestedScrollingEnabled;

    public NestedScrollHelper(View view) {
        this.view = view;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (isNestedScrollingEnabled()) {
            // Flings take no type argument and look only at the slot for type 0.
            ViewParent parent = getParentForType(0);

            return parent != null ? NestedScrollParents.onNestedFling(parent, view, velocityX, velocityY, consumed) : false;
        } else {
            return false;
        }
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);

            return parent != null ? NestedScrollParents.onNestedPreFling(parent, view, velocityX, velocityY) : false;
        } else {
            return false;
        }
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScrollForType(dx, dy, consumed, offsetInWindow, 0);
    }

    public boolean dispatchNestedPreScrollForType(
            int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if (!isNestedScrollingEnabled()) {
            return false;
        }

        ViewParent parent = getParentForType(type);
        if (parent == null) {
            return false;
        }

        // A zero delta is not sent to the parent; offsetInWindow is reset to (0,0) so the caller
        // sees no movement.
        if (dx == 0 && dy == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }

        int startX = 0;
        int startY = 0;
        if (offsetInWindow != null) {
            // The window position is sampled before and after the parent call, so offsetInWindow
            // ends up holding how far the parent moved the view; for example, before (100,200) and
            // after (100,150) gives (0,-50).
            view.getLocationInWindow(offsetInWindow);
            startX = offsetInWindow[0];
            startY = offsetInWindow[1];
        }

        // Whether supplied by the caller or taken from scratch, the consumed pair is zeroed before
        // the parent writes into it, so the result reflects only this call.
        if (consumed == null) {
            consumed = getTempOffset();
        }
        consumed[0] = 0;
        consumed[1] = 0;
        NestedScrollParents.onNestedPreScroll(parent, view, dx, dy, consumed, type);

        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= startX;
            offsetInWindow[1] -= startY;
        }

        // True when the parent took any part of either axis; for example, consumed (0,30) for dy
        // 50 returns true.
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public void dispatchNestedScrollWithOffsets(
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int[] offsetInWindow,
            int type,
            int[] consumed) {
        // Returns nothing: the boolean from the internal dispatch is dropped, and a
        // caller-supplied consumed array is passed on without being zeroed.
        dispatchNestedScrollInternal(
                dxConsumed,
                dyConsumed,
                dxUnconsumed,
                dyUnconsumed,
                offsetInWindow,
                type,
                consumed);
    }

    public boolean dispatchNestedScroll(
            int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0, null);
    }

    public final boolean dispatchNestedScrollInternal(
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int[] offsetInWindow,
            int type,
            int[] consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }

            // Only a call with some movement reaches the parent and returns true; all-zero deltas
            // just reset offsetInWindow.
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                // Unlike the pre-scroll path, a consumed array passed in by the caller is not
                // cleared here, so it reaches the parent holding whatever the caller left in it.
                if (consumed == null) {
                    consumed = getTempOffset();
                    consumed[0] = 0;
                    consumed[1] = 0;
                }

                NestedScrollParents.onNestedScroll(
                        parent,
                        view,
                        dxConsumed,
                        dyConsumed,
                        dxUnconsumed,
                        dyUnconsumed,
                        type,
                        consumed);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }

                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }

        return false;
    }

    // type 0 is touch, type 1 is non-touch
    public final ViewParent getParentForType(int type) {
        switch (type) {
            case 0:
                return parentForTouch;
            case 1:
                return parentForNonTouch;
        }
        // Any type other than 0 or 1 has no slot, so dispatches for it return false.
        return null;
    }

    /**
     * The same array comes back on every call, so its contents hold only until the next dispatch
     * that uses it.
     */
    public final int[] getTempOffset() {
        if (tempOffset == null) {
            tempOffset = new int[2];
        }
        return tempOffset;
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParentForType(0);
    }

    public boolean hasNestedScrollingParentForType(int type) {
        return getParentForType(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        // If scrolling was enabled, the view is first passed to KeyRouter.stopNestedScroll before
        // the flag changes, even when the new value is also true.
        if (nestedScrollingEnabled) {
            KeyRouter.stopNestedScroll(view);
        }

        nestedScrollingEnabled = enabled;
    }

    public final void setParentForType(int type, ViewParent parent) {
        switch (type) {
            case 0:
                parentForTouch = parent;
                break;
            case 1:
                parentForNonTouch = parent;
                break;
        }
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScrollForType(axes, 0);
    }

    public boolean startNestedScrollForType(int axes, int type) {
        // A parent already recorded for this type counts as success, without walking the hierarchy
        // or calling onStartNestedScroll again.
        if (hasNestedScrollingParentForType(type)) {
            return true;
        }

        if (isNestedScrollingEnabled()) {
            ViewParent parent = view.getParent();
            View child = view;
            // Walks up from the direct parent; child tracks the ancestor's direct child on the
            // path, so a non-View parent leaves child at the last View seen.
            while (parent != null) {
                if (NestedScrollParents.onStartNestedScroll(parent, child, view, axes, type)) {
                    // The first ancestor that accepts is stored before onNestedScrollAccepted is
                    // called, and the search stops there.
                    setParentForType(type, parent);
                    NestedScrollParents.onNestedScrollAccepted(parent, child, view, axes, type);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }

        return false;
    }

    public void stopNestedScroll() {
        stopNestedScrollForType(0);
    }

    public void stopNestedScrollForType(int type) {
        ViewParent parent = getParentForType(type);
        // With no parent recorded this does nothing, so a second stop for the same type makes no
        // parent call.
        if (parent != null) {
            NestedScrollParents.onStopNestedScroll(parent, view, type);
            setParentForType(type, null);
        }
    }
}
