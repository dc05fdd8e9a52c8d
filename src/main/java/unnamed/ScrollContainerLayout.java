/*
 * Sits over a grid whose body scrolls on both axes. onInterceptTouchEvent watches each gesture
 * from its down event and takes it once the finger passes the touch slop. After that, onTouchEvent
 * turns every move into matching smoothScrollBy calls on the two scroll views. Each event also
 * goes to a GestureDetector, whose listener turns flings into fling calls on both views and keeps
 * the scrolling flag current. Both touch methods share lastX and lastY as the anchor that deltas
 * are measured from.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Forwards drags and flings to one vertical and one horizontal scroll view so both move together.
 * Both must be set before touch events arrive, or the scroll calls throw NullPointerException.
 */
public class ScrollContainerLayout extends FrameLayout {
    public GestureDetector gestureDetector;

    public SyncVerticalScrollView scrollView;

    public SyncHorizontalScrollView horizontalScrollView;

    /**
     * Scaled for the screen density; a move shorter than this along its dominant axis is left to
     * the child views.
     */
    public int touchSlop;

    public float lastX;

    public float lastY;

    public float currentX;

    public float currentY;

    /**
     * Set true by the detector's onScroll and onFling, and set false on down, up, cancel, tap and
     * long press.
     */
    public boolean scrolling = false;

    public ScrollContainerLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * Final, so the call from the constructor cannot reach an override in a subclass.
     */
    public final void init(Context context) {
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        // With long press off, holding still never calls onLongPress.
        this.gestureDetector.setIsLongpressEnabled(false);
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public SyncHorizontalScrollView getMyHorizontalScrollViewB() {
        return this.horizontalScrollView;
    }

    public SyncVerticalScrollView getMyScrollViewC() {
        return this.scrollView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        // Compares raw getAction() values: 0 down, 1 up, 2 move, 3 cancel. Secondary-pointer
        // actions carry an index in the high bits and fall to default.
        switch (ev.getAction()) {
            default:
                return false;
            case 0:
                this.lastX = ev.getX();
                this.lastY = ev.getY();
                // Records the anchor but never intercepts a down, so child views still receive it
                // and can handle taps themselves.
                this.scrolling = false;
                return false;
            case 2:
                float x = ev.getX();
                float y = ev.getY();
                // Down at (100,100), move to (104,130), slop 8: yDiff 30 beats xDiff 4 and exceeds
                // 8, so the gesture is taken.
                float xDiff = Math.abs(x - this.lastX);
                float yDiff = Math.abs(y - this.lastY);
                float deltaY = y - this.lastY;
                float deltaX = x - this.lastX;
                this.currentX = ev.getX();
                this.currentY = ev.getY();
                // Take over the gesture once it moves past the touch slop along its dominant axis
                if (yDiff > xDiff && Math.abs(deltaY) > this.touchSlop) {
                    // Re-anchors at the crossing point so onTouchEvent scrolls from here and does
                    // not replay the slop distance.
                    this.lastY = y;
                    intercept = true;
                }
                // Horizontal counterpart of the check above. When xDiff equals yDiff, neither
                // branch fires and the gesture stays with the children.
                if (xDiff > yDiff && Math.abs(deltaX) > this.touchSlop) {
                    this.lastX = x;
                    intercept = true;
                }
                return intercept;
            case 1:
            case 3:
                // Up and cancel leave the gesture with the children and clear the flag for the
                // next gesture.
                this.currentX = ev.getX();
                this.currentY = ev.getY();
                this.scrolling = false;
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case 0:
                // A down reaches this method only when no child consumed it, so the anchors are
                // set here as well as in the intercept.
                this.lastX = ev.getX();
                this.lastY = ev.getY();
                this.scrolling = false;
                break;
            case 1:
            case 3:
                this.currentX = ev.getX();
                this.currentY = ev.getY();
                // lastY 200 and currentY 150 give deltaY 50, scrolling content down by 50 for an
                // upward finger move.
                int deltaX = (int) (this.lastX - this.currentX);
                int deltaY = (int) (this.lastY - this.currentY);
                // Up and cancel apply the last partial step, the distance moved since the previous
                // move event, before the gesture ends.
                this.scrollView.smoothScrollBy(0, deltaY);
                this.horizontalScrollView.smoothScrollBy(deltaX, 0);
                this.scrolling = false;
                break;
            case 2:
                this.currentX = ev.getX();
                this.currentY = ev.getY();
                // The int cast truncates toward zero, so lastY 100.0 and currentY 99.4 give
                // deltaY2 0 for this step, while the anchors below still advance.
                int deltaX2 = (int) (this.lastX - this.currentX);
                int deltaY2 = (int) (this.lastY - this.currentY);
                this.scrollView.smoothScrollBy(0, deltaY2);
                this.horizontalScrollView.smoothScrollBy(deltaX2, 0);
                // Advancing the anchors makes each move scroll only the step since the previous
                // event.
                this.lastX = this.currentX;
                this.lastY = this.currentY;
                break;
        }
        // onDown returns true, so the detector keeps this layout receiving the rest of the
        // gesture.
        super.onTouchEvent(ev);
        return this.gestureDetector.onTouchEvent(ev);
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setMyHorizontalScrollViewB(SyncHorizontalScrollView horizontalScrollView) {
        this.horizontalScrollView = horizontalScrollView;
    }

    public void setMyScrollViewC(SyncVerticalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * An inner class rather than a static one, so it can write the enclosing layout's scrolling
     * flag and reach its scroll views.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            ScrollContainerLayout.this.scrolling = false;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        /**
         * Returns false, so the detector does not report a tap as consumed.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            ScrollContainerLayout.this.scrolling = false;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
            // Only sets the flag; the scroll views are moved by the move case of onTouchEvent, not
            // here.
            ScrollContainerLayout.this.scrolling = true;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            ScrollContainerLayout.this.scrolling = false;
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
            // Velocities are negated because a downward finger fling must scroll content toward
            // the top.
            ScrollContainerLayout.this.scrollView.fling((int) (-velocityY));
            // Both axes are flung on every fling, so a mostly vertical fling with a small
            // velocityX still gives the horizontal view a short fling.
            ScrollContainerLayout.this.horizontalScrollView.fling((int) (-velocityX));
            ScrollContainerLayout.this.scrolling = true;
            return true;
        }
    }
}
