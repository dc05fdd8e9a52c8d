package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

/**
 * Behavior that places its view below a header dependency, applying a vertical offset
 * scaled by how far the header has scrolled.
 */
public abstract class AnchoredHeaderBehavior<V extends View> extends AnchorBehavior<V> {

    public final Rect workingRect = new Rect();

    public final Rect resultRect = new Rect();

    public int maxOffset;

    public int overlap = 0;

    public AnchoredHeaderBehavior() {
        // Explicit no-arg constructor, needed alongside the XML constructor
    }

    public AnchoredHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resolves an unset gravity (0) to START | TOP; any other gravity is returned unchanged.
     */
    public static int resolveGravity(int gravity) {
        // For example, gravity 0 becomes START | TOP, so an unset layout_gravity pins the view to
        // the top-left in LTR.
        if (gravity == Gravity.NO_GRAVITY) {
            gravity = Gravity.START | Gravity.TOP;



        }
        return gravity;
    }


    public final int getScaledOffset(View dependency) {
        // A zero maximum skips the fraction call entirely.
        if (maxOffset == 0) {
            return 0;
        }
        float fraction = getDependencyFraction(dependency);
        // The result is clamped to 0..maxOffset, so a fraction outside 0..1 cannot push the view
        // further. For example, 0.5 with maxOffset 100 gives 50.
        return NumberUtils.clamp((int) (fraction * maxOffset), 0, maxOffset);
    }

    /**
     * Implementations should return a fraction between 0 and 1 that describes how far scrolled
     * the {@code dependency} is. It scales the maximum offset applied to the view.
     */
    public abstract float getDependencyFraction(View dependency);

    /**
     * Returns the height of the dependency that is added to the available height when
     * measuring the view.
     */
    public int getHeaderHeight(View dependency) {
        return dependency.getMeasuredHeight();
    }

    public final int getMaxOffset() {
        return maxOffset;
    }

    /**
     * Returns the distance between the view's top and the dependency's bottom computed in the
     * last layout pass, or 0 if there was no dependency.
     */
    public final int getOverlap() {
        return overlap;
    }

    public final void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }



    /**
     * Returns true if the view should be translated up so that it overlaps the
     * dependency header.
     */
    public boolean isOverlapping() {
        return false;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, V child, int parentWidthMeasureSpec, int widthUsed,
                                     int parentHeightMeasureSpec, int heightUsed) {
        ViewGroup.LayoutParams clp = child.getLayoutParams();
        // Only MATCH_PARENT or WRAP_CONTENT heights are remeasured; a fixed height keeps default
        // measuring.
        if (clp.height != ViewGroup.LayoutParams.MATCH_PARENT &&
                clp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            return false;
        }

        View header = findDependency(parent.getDependencies(child));
        if (header != null) {
            int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
            // A zero size, as with an unspecified spec, falls back to the parent's current height.
            // With fitsSystemWindows, the insets are added back because the header draws under
            // them.
            if (availableHeight > 0) {
                if (KeyRouter.getFitsSystemWindows(header)) {
                    WindowInsetsHelper insets = parent.getLastWindowInsets();
                    if (insets != null) {
                        availableHeight += insets.getSystemWindowInsetTop() + insets.getSystemWindowInsetBottom();
                    }
                }
            } else {

                availableHeight = parent.getHeight();
            }
            // The header height is added and then, unless overlapping, removed again. This lets
            // the view grow as the header scrolls away. For example, available 1000 with header
            // 200 gives 1200, or 1000 when not overlapping.
            int height = availableHeight
                    + getHeaderHeight(header);
            final int headerHeight = header.getMeasuredHeight();

            if (isOverlapping()) {

                child.setTranslationY(-headerHeight);
            } else {

                child.setTranslationY(0);

                height -= headerHeight;
            }

            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, clp.height == ViewGroup.LayoutParams.MATCH_PARENT
                    ? View.MeasureSpec.EXACTLY
                    : View.MeasureSpec.AT_MOST);
            parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
            return true;
        }
        return false;
    }

    @Override
    public void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        View header = findDependency(parent.getDependencies(child));
        if (header != null ) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();




            final Rect workingRect = this.workingRect;
            workingRect.set(
                    parent.getPaddingLeft() + lp.leftMargin,
                    header.getBottom() + lp.topMargin,
                    parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                    parent.getHeight() + header.getBottom()
                            - parent.getPaddingBottom() - lp.bottomMargin);

            WindowInsetsHelper lastInsets = parent.getLastWindowInsets();
            if (lastInsets != null && KeyRouter.getFitsSystemWindows(parent)
                    && !KeyRouter.getFitsSystemWindows(child)) {


                // Horizontal insets are applied only when the parent consumes them and the child
                // does not handle them itself.
                workingRect.left += lastInsets.getSystemWindowInsetLeft();
                workingRect.right -= lastInsets.getSystemWindowInsetRight();
            }

            final Rect resultRect = this.resultRect;
            GravityUtils.apply(resolveGravity(lp.gravity), child.getMeasuredWidth(),
                    child.getMeasuredHeight(), workingRect, resultRect, layoutDirection);

            final int offsetTB = getScaledOffset(header);
            // Moving both edges up by the scaled offset keeps the child's height unchanged.
            child.layout(resultRect.left, resultRect.top - offsetTB, resultRect.right,
                    resultRect.bottom - offsetTB);

            overlap = resultRect.top - header.getBottom();
        } else {

            super.layoutChild(parent, child, layoutDirection);
            overlap = 0;
        }
    }

    public abstract View findDependency(List<View> dependencies);
}
