/*
 * Clickable text span that, when tapped, forwards an accessibility action carrying its span id to
 * a node info handler.
 */
package unnamed;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleClickSpan extends ClickableSpan {
    public final int spanId;
    public final AccessibilityNodeInfoCompat actionHandler;
    public final int actionPosition;

    public AccessibleClickSpan(int id, AccessibilityNodeInfoCompat handler, int position) {
        this.spanId = id;
        this.actionHandler = handler;
        this.actionPosition = position;
    }

    @Override
    public void onClick(View view) {
        // The span id travels under the ACCESSIBILITY_CLICKABLE_SPAN_ID key, and actionPosition is
        // what performAction receives as the action id.
        Bundle args = new Bundle();
        int spanId = this.spanId;
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        actionHandler.performAction(actionPosition, args);
    }
}
