package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that carries its vertical scroll over to a brother view, so a fixed header and
 * the grid body beside it scroll together.
 */
public class SyncVerticalScrollView extends ScrollView {
    public View brother;

    public SyncVerticalScrollView(Context context) {
        super(context);
    }

    public void setScrollBrother(View brother) {
        this.brother = brother;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (brother != null) {
            brother.scrollTo(brother.getScrollX(), t);
        }
    }
}
