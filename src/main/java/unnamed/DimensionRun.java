/*
 * A layout node for one dimension of a widget. Its orientation is horizontal for a
 * HorizontalGuideline and vertical for any other widget. Resolving it fixes its size once, then
 * tells each dependent to update.
 */
package unnamed;

import java.util.List;

public class DimensionRun extends LayoutNode {
    public int dimension;

    public DimensionRun(WidgetBase WidgetBase) {
        super(WidgetBase);
        if (WidgetBase instanceof HorizontalGuideline) {
            this.orientation = Orientation.HORIZONTAL_DIMENSION;
        } else {
            this.orientation = Orientation.VERTICAL_DIMENSION;
        }

    }

    @Override
    public void resolve(int value) {
        // Later calls are ignored, so the first value wins.
        if (this.resolved) {
            return;
        }
        this.resolved = true;
        // first we store the resolved size
        this.resolvedSize = ((int) value);
        // then we notify our targets
        for (NodeDependent node : (List<NodeDependent>) this.dependencies) {
            node.update(node);
        }
    }
}
