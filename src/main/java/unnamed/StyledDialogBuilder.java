package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The alert dialog builder of the grade editors.
 */
public class StyledDialogBuilder extends AlertDialog.Builder {
    public StyledDialogBuilder(Context context) {
        super(context);
    }
}
