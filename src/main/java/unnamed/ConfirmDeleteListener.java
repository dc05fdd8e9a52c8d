/*
 * Runs when the user confirms a delete. It removes the chosen comment's row from
 * COMENTARIOS_ALUMNOS by id, drops it from the adapter, and sets the dialog's commentId to -1 so a
 * later save neither updates nor inserts.
 */
package unnamed;

import android.content.DialogInterface;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    public final DeleteClickListener deleteListener;

    public ConfirmDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            DatabaseHelper.getInstance(deleteListener.adapter.getContext()).executeWriteSql("DELETE FROM COMENTARIOS_ALUMNOS WHERE ID=" + deleteListener.adapter.getItem(deleteListener.position).id);
            deleteListener.adapter.remove(deleteListener.adapter.getItem(deleteListener.position));
            deleteListener.adapter.getCommentDialog().commentId = -1L;
        }catch (Exception e){
            // Any failure is only printed, and the dialog is still dismissed below.
            e.printStackTrace();
        }
        dialog.dismiss(); //close the dialog
    }
}
