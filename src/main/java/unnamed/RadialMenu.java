package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of small buttons that open on an arc around an anchor button: tapping the anchor opens
 * or closes it. The items are laid over the screen's root frame, from the start angle to the end
 * angle (degrees, 0 pointing right, counted clockwise) at the given radius.
 */
public class RadialMenu {

    /** Told when the menu opens or closes. */
    public interface StateListener {
        void onMenuOpened(RadialMenu radialMenu);

        void onMenuClosed(RadialMenu radialMenu);
    }

    private static final class Item {
        final View view;
        final int width;
        final int height;

        Item(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    private final List<Item> items;
    private final ShowcaseHelper anchor;
    private final ViewGroup frame;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    private boolean open;
    private StateListener stateListener;

    private RadialMenu(Builder builder) {
        items = builder.items;
        anchor = builder.anchor;
        frame = builder.frame;
        startAngle = builder.startAngle;
        endAngle = builder.endAngle;
        radius = builder.radius;
        if (anchor != null && anchor.target != null) {
            anchor.target.setOnClickListener(v -> toggle(true));
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void toggle(boolean animated) {
        if (open) {
            close(animated);
        } else {
            open(animated);
        }
    }

    public void open(boolean animated) {
        if (open || anchor == null || anchor.target == null || frame == null) {
            return;
        }
        int[] anchorPos = new int[2];
        int[] framePos = new int[2];
        anchor.target.getLocationInWindow(anchorPos);
        frame.getLocationInWindow(framePos);
        float centerX = anchorPos[0] - framePos[0] + anchor.target.getWidth() / 2f;
        float centerY = anchorPos[1] - framePos[1] + anchor.target.getHeight() / 2f;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Item item = items.get(i);
            double angle = Math.toRadians(count == 1 ? startAngle
                    : startAngle + (endAngle - startAngle) * i / (double) (count - 1));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height);
            params.leftMargin = (int) (centerX + radius * Math.cos(angle) - item.width / 2f);
            params.topMargin = (int) (centerY + radius * Math.sin(angle) - item.height / 2f);
            if (item.view.getParent() != null) {
                ((ViewGroup) item.view.getParent()).removeView(item.view);
            }
            frame.addView(item.view, params);
            if (animated) {
                item.view.setAlpha(0f);
                item.view.animate().alpha(1f).setDuration(150).start();
            }
        }
        open = true;
        if (stateListener != null) {
            stateListener.onMenuOpened(this);
        }
    }

    public void close(boolean animated) {
        if (!open) {
            return;
        }
        for (Item item : items) {
            if (item.view.getParent() != null) {
                ((ViewGroup) item.view.getParent()).removeView(item.view);
            }
        }
        open = false;
        if (stateListener != null) {
            stateListener.onMenuClosed(this);
        }
    }

    public static class Builder {
        private final List<Item> items = new ArrayList<>();
        private final ViewGroup frame;
        private ShowcaseHelper anchor;
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius = 100;

        /** The items are laid over root when it is a frame, else over the activity's content frame. */
        public Builder(Activity activity, View root) {
            frame = root instanceof FrameLayout ? (ViewGroup) root : (ViewGroup) activity.findViewById(android.R.id.content);
        }

        public Builder addItem(View view, int width, int height) {
            items.add(new Item(view, width, height));
            return this;
        }

        public Builder setAnchor(ShowcaseHelper anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setStartAngle(int degrees) {
            this.startAngle = degrees;
            return this;
        }

        public Builder setEndAngle(int degrees) {
            this.endAngle = degrees;
            return this;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public RadialMenu build() {
            return new RadialMenu(this);
        }
    }
}
