/*
 * Adds only the context constructor; its scrolling and syncing come unchanged from
 * SyncVerticalScrollView.
 */
package unnamed;

import android.content.Context;

/**
 * The grid body's vertical scroll view. The body's touches go to its ScrollContainerLayout, which
 * scrolls the headers; the body follows them as their brother, and carries its own scroll back.
 */
public class BodyVerticalScrollView extends SyncVerticalScrollView {
    public BodyVerticalScrollView(Context context) {
        super(context);
    }
}
