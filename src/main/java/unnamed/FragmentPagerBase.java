/*
 * Base for fragment pagers that sets the resume behaviour once, so subclasses only supply the
 * pages and their count.
 */
package unnamed;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager adapter whose pages are fragments; only the page shown is resumed.
 */
public abstract class FragmentPagerBase extends FragmentPagerAdapter {
    public FragmentPagerBase(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
