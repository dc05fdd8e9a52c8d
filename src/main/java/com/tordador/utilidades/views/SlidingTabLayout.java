/*
 * Builds one title tab per ViewPager page inside a horizontally scrolling strip and keeps it in
 * step with the pager. setViewPager fills the inner TabStrip with tappable titles and listens for
 * page changes, which redraw the strip and scroll to the selected tab. TabStrip draws the dividers
 * and the selection bar itself, using TabColorizer colours, and draws neither until both a pager
 * and a colorizer are set.
 */
package com.tordador.utilidades.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles above a ViewPager: tapping a title shows its page, and the selected one is
 * underlined in the colour the TabColorizer gives it.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The colours of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip strip;
    private ViewPager viewPager;
    private TabColorizer colorizer;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least this view's width when there are few tabs.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        // Redraws at once, so new colours show without waiting for a page change.
        strip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Tabs of any earlier pager are dropped; with a null pager the strip stays empty.
        strip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                strip.invalidate();
                View tab = strip.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the selected tab's left edge sits at the start of the visible
                    // area.
                    smoothScrollTo(tab.getLeft(), 0);
                }
            }
        });
        // The pager must already have its adapter. Tabs are built once from its count and titles
        // and are not rebuilt later.
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            strip.addView(tab);
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this is cleared, so the dividers and the bar would
            // never appear.
            setWillNotDraw(false);
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (viewPager == null || colorizer == null) {
                return;
            }
            // Starts at 1, so no divider is drawn before the first tab. With 3 tabs, 1 px lines
            // are drawn at the left edges of tabs 1 and 2, over the middle half of their height.
            for (int i = 1; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                canvas.drawRect(tab.getLeft(), tab.getHeight() / 4f, tab.getLeft() + 1, tab.getHeight() * 3 / 4f, paint);
            }
            View selected = getChildAt(viewPager.getCurrentItem());
            if (selected != null) {
                paint.setColor(colorizer.getIndicatorColor(viewPager.getCurrentItem()));
                // A 3 dp bar along the bottom edge, spanning the selected tab.
                canvas.drawRect(selected.getLeft(), getHeight() - indicatorHeight, selected.getRight(), getHeight(), paint);
            }
        }
    }
}
