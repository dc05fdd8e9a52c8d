/*
 * Lays small item views around a target view. The builder gathers the items with their sizes, the
 * angles and the radius. The constructor adds every item, hidden, to the target's parent and makes
 * the target's click toggle between open and close. Opening places each item on an arc by
 * translation and shows it; closing hides all of them. The open field tracks the state, and the
 * listener hears each change.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Small buttons that open on an arc around a centre button: tapping the centre's target opens or
 * closes them.
 */
public class FabMenu {

    public interface StateListener {
        void onOpen(FabMenu menu);

        void onClose(FabMenu menu);
    }

    private final List<View> items;
    private final View target;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    private boolean open;
    private StateListener stateListener;

    private FabMenu(Builder b) {
        items = b.items;
        // centerView must be a FabCenterView, and its target must already have a parent ViewGroup,
        // or construction fails.
        target = ((FabCenterView) b.centerView).getTarget();
        startAngle = b.startAngle;
        endAngle = b.endAngle;
        radius = b.radius;
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < items.size(); i++) {
            View item = items.get(i);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(b.widths.get(i), b.heights.get(i));
            ViewGroup.LayoutParams tlp = target.getLayoutParams();
            // Copying gravity and margins from a FrameLayout target puts every item on the
            // target's own spot, so the translations set in open measure from the target.
            if (tlp instanceof FrameLayout.LayoutParams) {
                lp.gravity = ((FrameLayout.LayoutParams) tlp).gravity;
                lp.setMargins(((FrameLayout.LayoutParams) tlp).leftMargin, ((FrameLayout.LayoutParams) tlp).topMargin,
                        ((FrameLayout.LayoutParams) tlp).rightMargin, ((FrameLayout.LayoutParams) tlp).bottomMargin);
            }
            item.setVisibility(View.GONE);
            parent.addView(item, lp);
        }
        // Replaces any click listener the target had before.
        target.setOnClickListener(v -> {
            if (open) {
                close(true);
            } else {
                open(true);
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Spreads the items evenly from the start to the end angle (degrees, counter-clockwise from
     * the right) at the radius from the centre.
     */
    public void open(boolean animate) {
        int n = items.size();
        for (int i = 0; i < n; i++) {
            // Items are spread evenly: three items from 180 to 270 get 180, 225 and 270. A single
            // item sits at startAngle, which also avoids dividing by zero.
            double angle = Math.toRadians(n == 1 ? startAngle : startAngle + (endAngle - startAngle) * i / (double) (n - 1));
            View item = items.get(i);
            item.setTranslationX((float) (radius * Math.cos(angle)));
            // Y is negated because screen Y grows downward: 90 places an item above the target,
            // 270 below it, and 180 to its left. With the default radius of 0, every item stays on
            // the target.
            item.setTranslationY((float) (-radius * Math.sin(angle)));
            item.setVisibility(View.VISIBLE);
        }
        // onOpen runs on every call, even when the menu is already open.
        open = true;
        if (stateListener != null) {
            stateListener.onOpen(this);
        }
    }

    public void close(boolean animate) {
        for (View item : items) {
            item.setVisibility(View.GONE);
        }
        boolean wasOpen = open;
        open = false;
        // onClose runs only when the menu was open, so repeated close calls report once.
        if (wasOpen && stateListener != null) {
            stateListener.onClose(this);
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public static class Builder {
        private final List<View> items = new ArrayList<>();
        private final List<Integer> widths = new ArrayList<>();
        private final List<Integer> heights = new ArrayList<>();
        private View centerView;
        /**
         * The default angles span from the left of the target to below it.
         */
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius;

        /**
         * Neither argument is kept.
         */
        public Builder(Activity activity, View root) {
        }

        /**
         * widths and heights stay index-aligned with items; the constructor reads all three by the
         * same index.
         */
        public Builder addItem(View item, int width, int height) {
            items.add(item);
            widths.add(width);
            heights.add(height);
            return this;
        }

        public Builder setCenterView(View centerView) {
            this.centerView = centerView;
            return this;
        }

        public Builder setStartAngle(int angle) {
            this.startAngle = angle;
            return this;
        }

        public Builder setEndAngle(int angle) {
            this.endAngle = angle;
            return this;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public FabMenu build() {
            return new FabMenu(this);
        }
    }
}
