/*
 * Adds only the context constructor; all scrolling and syncing behaviour is inherited unchanged
 * from SyncHorizontalScrollView.
 */
package unnamed;

import android.content.Context;

/**
 * The grid body's horizontal scroll view. The body's touches go to its ScrollContainerLayout, which
 * scrolls the headers; the body follows them as their brother, and carries its own scroll back.
 */
public class BodyHorizontalScrollView extends SyncHorizontalScrollView {
    public BodyHorizontalScrollView(Context context) {
        super(context);
    }
}
