/*
 * Inflates the onboarding layout with no parent and keeps its root plus the ViewPager2 found by
 * id. The static inflate is the only way to build one, and getRoot returns the inflated view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.tordador.cuadernoprofesor.R;

/**
 * The views of onboarding: its pager.
 */
public final class OnboardingBinding {
    private final View root;
    public final ViewPager2 pager;

    private OnboardingBinding(View root) {
        this.root = root;
        pager = root.findViewById(R.id.pager);
    }

    public static OnboardingBinding inflate(LayoutInflater inflater) {
        return new OnboardingBinding(inflater.inflate(R.layout.onboarding, null, false));
    }

    public View getRoot() {
        return root;
    }
}
