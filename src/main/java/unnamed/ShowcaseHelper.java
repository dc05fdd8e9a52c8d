package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The button a radial menu opens from: its view and the screen corner it sits in (0 top left,
 * 1 top right, 2 bottom left, 3 bottom right).
 */
public class ShowcaseHelper {
    public static final int POSITION_TOP_LEFT = 0;
    public static final int POSITION_TOP_RIGHT = 1;
    public static final int POSITION_BOTTOM_LEFT = 2;
    public static final int POSITION_BOTTOM_RIGHT = 3;

    public final View target;
    public final int position;

    private ShowcaseHelper(View target, int position) {
        this.target = target;
        this.position = position;
    }

    public static class Builder {
        private View target;
        private int position = POSITION_BOTTOM_RIGHT;

        public Builder(Activity activity) {
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public ShowcaseHelper build() {
            return new ShowcaseHelper(target, position);
        }
    }
}
