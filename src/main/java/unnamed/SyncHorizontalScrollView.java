package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that carries its horizontal scroll over to a brother view, so a fixed header and
 * the grid body beside it scroll together.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
    public View brother;

    public SyncHorizontalScrollView(Context context) {
        super(context);
    }

    public void setScrollBrother(View brother) {
        this.brother = brother;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (brother != null) {
            brother.scrollTo(l, brother.getScrollY());
        }
    }
}
