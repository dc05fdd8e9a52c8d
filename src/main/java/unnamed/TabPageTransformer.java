/*
 * Shifts pages right of the current one left by width times position, canceling the pager's
 * scroll; left pages move normally.
 */
package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import kotlin.jvm.internal.Intrinsics;

public class TabPageTransformer implements ViewPager2.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        Intrinsics.checkNotNullParameter(view, "page");
        // With width 1000 and position 0.5, translationX is -500.
        view.setTranslationX(position < 0.0F ? 0.0F : -view.getWidth() * position);
    }
}
