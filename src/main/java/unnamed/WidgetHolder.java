/*
 * A layout widget that keeps its child widgets in an array, which grows as children are added.
 * Visiting walks the direct children first, then descends through WidgetGroups. getChildMinimum
 * picks the first minimum that is set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Widget that keeps references to a growing list of other widgets.
 */
public abstract class WidgetHolder extends LayoutWidget implements ChildContainer {

    /**
     * Only indices below childCount are valid, and the array starts with room for four children.
     */
    public LayoutWidget[] children = new LayoutWidget[4];
    public int childCount = 0;

    @Override
    public void add(LayoutWidget widget) {
        // Adding the holder itself or null is ignored, while duplicates are kept. Capacity doubles
        // when the array is full: the fifth add grows it from 4 to 8.
        if (widget == this) {
            return;
        }
        if (widget == null) {
            return;
        }
        if (childCount + 1 > this.children.length) {
            this.children = Arrays.copyOf(this.children, this.children.length * 2);
        }
        this.children[this.childCount] = widget;
        childCount = childCount + 1;
    }

    @Override
    public void clearChildren() {
        // Capacity stays the same, and the slots are nulled so that removed widgets are no longer
        // referenced.
        this.childCount = 0;
        Arrays.fill(this.children, null);
    }

    @Override
    public void reset(WidgetGroupState state) {

    }

    public void visitChildren(ArrayList visited, int onChildVisit, ChildVisitor childVisitor) {
        for (int i = 0; i < childCount; i++) {
            LayoutWidget currentChild = children[i];
            childVisitor.visit(currentChild);
        }
        for (int j = 0; j < childCount; j++) {
            WidgetGroups.visitWidget(children[j], onChildVisit, visited, childVisitor);
        }
    }

    /**
     * dimensionType 0 reads horizontalMinimum and 1 reads verticalMinimum. The first child whose
     * value is not -1 wins. Otherwise the result is -1, which is also returned for any other type.
     */
    public int getChildMinimum(int dimensionType) {
        for (int i = 0; i < childCount; i++) {
            LayoutWidget child = children[i];
            if (dimensionType == 0 && child.horizontalMinimum != -1) {
                return child.horizontalMinimum;
            }
            if (dimensionType == 1 && child.verticalMinimum != -1) {
                return child.verticalMinimum;
            }
        }
        return -1;
    }
}
