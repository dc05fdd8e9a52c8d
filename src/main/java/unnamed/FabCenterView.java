/*
 * A bare View that only carries the target view. FabMenu reads that target, adds its items to the
 * target's parent, and sets the target's click listener to open or close the menu.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The centre of a FabMenu: the button the menu opens around. Its click closes the open menu.
 */
public class FabCenterView extends View {
    private final View target;

    private FabCenterView(Activity activity, View target) {
        super(activity);
        this.target = target;
    }

    public View getTarget() {
        return target;
    }

    public static class Builder {
        private final Activity activity;
        private View target;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        /**
         * Type 2 is the round button kind, the only one the app uses.
         */
        public Builder setType(int type) {
            // The type is ignored; every value gives the same view.
            return this;
        }

        /**
         * The target must be set and already be inside a parent, because FabMenu uses that parent.
         */
        public FabCenterView build() {
            return new FabCenterView(activity, target);
        }
    }
}
