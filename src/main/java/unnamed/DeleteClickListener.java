package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.view.View;

/**
 * Handles a tap on a row's delete icon. It fills the confirmation string resource with the
 * comment's formatted date and shows a confirm dialog whose listener reads this adapter and
 * position.
 */
public class DeleteClickListener implements View.OnClickListener {
    public final CommentDialog.CommentAdapter adapter;
    public final int position;

    public DeleteClickListener(CommentDialog.CommentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public void onClick(View v) {
        ConfirmDeleteListener  confirmListener
                = new ConfirmDeleteListener(this);
        String confirmationMessage = String.format(adapter.getContext().getString(R.string.message_confirm_delete_comment),
                                                   adapter.getItem(position).getFormattedDate());

        // The adapter's context must be an Activity, or this cast fails.
        AppUtils.showConfirm((Activity) adapter.getContext(), confirmationMessage, confirmListener);
    }
}
