/*
 * Reports an auth request result to the user: success shows a short confirmation toast and
 * dismisses the dialog, while failure shows the error message in a long toast and leaves the
 * dialog open.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

public class DismissToastCallback implements AuthManager.ResultListener {
    public final Context context;
    public final Dialog dialog;

    public DismissToastCallback(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess() {
        Toast.makeText(context, context.getString(R.string.auth_request_done), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    @Override
    public void onFailure(String errorMessage) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }
}
