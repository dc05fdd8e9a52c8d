package unnamed;

import android.content.Context;

/**
 * The alert dialog builder of the grade editors: the app's builder.
 */
public class StyledDialogBuilder extends AlertDialogBuilder {
    public StyledDialogBuilder(Context context) {
        super(context);
    }
}
