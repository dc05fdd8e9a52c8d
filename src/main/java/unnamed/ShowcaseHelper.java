/*
 * A builder that records only the target view. The Activity passed to Builder and the value given
 * to setPosition are accepted and discarded. build wraps whatever target was set, which is null if
 * setTarget was never called.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The button a radial menu opens from. The screen corner the caller gives (setPosition) does not
 * change where the menu opens: the menu's angles place it.
 */
public class ShowcaseHelper {
    public final View target;

    private ShowcaseHelper(View target) {
        this.target = target;
    }

    public static class Builder {
        private View target;

        public Builder(Activity activity) {
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setPosition(int position) {
            return this;
        }

        public ShowcaseHelper build() {
            return new ShowcaseHelper(target);
        }
    }
}
