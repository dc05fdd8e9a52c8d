/*
 * Fires the originating listener's callback once the delete task finishes, whether it succeeded or
 * failed, and skips it when the callback is null.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class OnDeleteCompleteListener implements OnCompleteListener {
    public final DeleteByNameSuccessListener listener;

    public OnDeleteCompleteListener(DeleteByNameSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(Task task) {
        if (listener.callback != null) {
            listener.callback.onComplete();
        }
    }
}
