package unnamed;

import android.view.View;

public class SlideTransformer extends PageTransformerBase {
    @Override
    public void transformPage(View view, float position) {
        NullChecks.checkParameter(view, "page");
        // Pages left of centre stay still; others shift left by their width times position.
        view.setTranslationX(position < 0.0F ? 0.0F : -view.getWidth() * position);
    }
}
