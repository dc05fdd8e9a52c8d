/*
 * Shows a dialog that lists a student group's stored comments from the COMENTARIOS_ALUMNOS table
 * and lets the user add, edit or delete one. The constructor builds the view. Its date label opens
 * a date picker that writes into the shared calendar field, and CommentAdapter fills its list.
 * Tapping a row copies that comment's id, date and text into the editor, so the dialog button then
 * updates that row instead of inserting a new one. Delete icons go through DeleteClickListener and
 * ConfirmDeleteListener, which reset commentId on this dialog, and the button handler reports back
 * through OnCommentSavedListener.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class CommentDialog implements DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener {
    public final Context context;
    public final androidx.appcompat.app.AlertDialog dialog;
    /**
     * 0 means a new comment is being written, a positive value is the database ID of the row
     * picked for editing, and ConfirmDeleteListener sets -1 after a delete.
     */
    public long commentId = 0L;
    /**tells me which group is the comment associated with*/
    public final long studentGroupId;
    /**notified whether a comment was saved*/
    public final OnCommentSavedListener listener;
    /**
     * Inflated in createDialog; every view lookup in this class and in the adapter's row click
     * handler searches inside it.
     */
    public View dialogView;
    /**used when displaying calendar*/
    public Calendar calendar;

    public CommentDialog(Context context, OnCommentSavedListener listener, long studentGroupId) {
        this.context = context;
        this.studentGroupId = studentGroupId;
        this.listener = listener;
        // createDialog assigns both dialogView and calendar, so it must run before anything reads
        // them.
        dialog = createDialog();
    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        ((TextView)dialogView.findViewById(R.id.text_comment_date)).setText(new DateUtils().formatDateFromParts(year, monthOfYear, dayOfMonth));
        // The picker's month goes straight into Calendar.set, so it is treated as Calendar's
        // zero-based month, the same kind of value createDialog passes to the picker.
        calendar.set(year, monthOfYear, dayOfMonth);
    }


    public androidx.appcompat.app.AlertDialog createDialog(){
        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_comment, null);
        // Starts at the current date; the date label and the picker's initial date are both read
        // from it.
        calendar = Calendar.getInstance();

        TextView commentDate = dialogView.findViewById(R.id.text_comment_date);
        commentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is shown through the support fragment manager, so the context must be
                // an AppCompatActivity or this cast fails.
                DatePickerDialog.newInstance(CommentDialog.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        .show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
            }
        });
        commentDate.setText(new DateUtils().formatDateFromParts(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));

        final ListView commentList = dialogView.findViewById(android.R.id.list);
        commentList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        CommentAdapter adapter = new CommentAdapter(context, studentGroupId);
        commentList.setAdapter(adapter);

        return AppUtils.buildAlertDialog(context, dialogView, this, R.string.text_class_comments, android.R.drawable.ic_menu_edit);
    }

    public void show(){
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        EditText editText = dialogView.findViewById(R.id.text_comments);
        String savedComment = editText.getText().toString();

        final ListView commentList = dialogView.findViewById(android.R.id.list);
        int commentsCount = commentList.getAdapter().getCount();
        // Save rules: a positive commentId updates that row, commentId 0 inserts only when the
        // text is non-empty, and -1 writes nothing. For example, with two listed comments, empty
        // text and commentId 0, no row is written but onResult(true) is still sent; with no
        // comments and empty text, onResult(false) is sent.
        if(commentsCount > 0 || !StringUtils2.isEmpty(savedComment)){
            ContentValues values = new ContentValues();
            values.put("COMENTARIO", savedComment);
            values.put("STUDENT_GROUP_ID", studentGroupId);
            // FECHA holds the formatted calendar date, which loadComments parses back with
            // parseCalendar and orders with SQLite date().
            values.put("FECHA", new DateUtils().formatDate(calendar.getTime()));
            Logger.e("onClick mCommentIDSelected=" + commentId + " mStudentGroupId=" + studentGroupId + " comentarios=" + savedComment);

            if(commentId > 0)
                DatabaseHelper.getInstance(context).updateRow("COMENTARIOS_ALUMNOS", values, "ID="+commentId);
            else if(commentId == 0 && !StringUtils2.isEmpty(savedComment))
                DatabaseHelper.getInstance(context).insertRow("COMENTARIOS_ALUMNOS",values);

            listener.onResult(true);
        }else
            listener.onResult(false);
    }

    /**
     * Caches a row's views so a recycled row skips repeated findViewById calls.
     */
    public static class ViewHolder{
        public TextView commentView;
        public TextView dateView;
        public ImageView deleteIcon;
    }

    /**
     * As an inner class, the adapter's row click handler writes directly into the enclosing
     * dialog's commentId, calendar and editor views.
     */
    public class CommentAdapter extends ArrayAdapter<Comment> {
        public final Context context;
        public long studentGroupId;

        public CommentAdapter(Context context, long studentGroupId) {
            super(context, R.layout.item_comment);
            this.studentGroupId = studentGroupId;
            this.context = context;
            // Rows are read from the database once, here, when the adapter is built.
            setComments(loadComments());
        }

        /**
         * Reads every comment of studentGroupId, oldest first by date(FECHA). An empty result
         * gives an empty list, and the cursor is closed before returning.
         */
        public final ArrayList<Comment> loadComments(){
            final ArrayList<Comment> comments = new ArrayList<>();
            String sql = "SELECT ID, COMENTARIO, FECHA " +
                         "FROM COMENTARIOS_ALUMNOS " +
                         " WHERE STUDENT_GROUP_ID="+studentGroupId +
                         " ORDER BY date(FECHA)";
            Cursor comentarios = DatabaseHelper.getInstance(getContext()).query(sql);
            if(comentarios.moveToFirst()){
                DateUtils dateUtils = new DateUtils();
                do{
                    comments.add(new Comment(comentarios.getLong(comentarios.getColumnIndex("ID")),
                                             comentarios.getString(comentarios.getColumnIndex("COMENTARIO")),
                                             dateUtils.parseCalendar(comentarios.getString(comentarios.getColumnIndex("FECHA")))));
                }while(comentarios.moveToNext());
            }
            comentarios.close();
            return comments;
        }

        /**
         * Replaces the whole content; notifyDataSetChanged makes the list redraw.
         */
        public void setComments(ArrayList<Comment> comments) {
            clear();
            addAll(comments);
            notifyDataSetChanged();
        }

        /**
         * Item IDs are the database row IDs from getItemId, so a comment keeps its ID when rows
         * shift.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; otherwise the holder stored
            // as its tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);

                holder = new ViewHolder();
                holder.commentView = convertView.findViewById(R.id.text_class_comment);
                holder.dateView = convertView.findViewById(R.id.text_date);
                holder.deleteIcon = convertView.findViewById(R.id.image_delete);
                convertView.setTag(holder);

            } else holder = (CommentDialog.ViewHolder) convertView.getTag();
            // Listeners are set on every call, not only on inflation, because a recycled view may
            // now show a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // select the comment for editing
                    commentId = getItem(position).id;

                    // calendar now refers to the Comment's own Calendar object, so a later date
                    // pick also changes that Comment's date.
                    calendar = getItem(position).date;
                    ((TextView)dialogView.findViewById(R.id.text_comment_date)).setText(new DateUtils().formatCalendarDate(calendar));

                    ((EditText)dialogView.findViewById(R.id.text_comments)).setText(getItem(position).text);
                }
            });

            holder.deleteIcon.setOnClickListener(new DeleteClickListener(this, position));
            holder.commentView.setText(getItem(position).text);
            holder.dateView.setText(getItem(position).getFormattedDate());
            return convertView;
        }

        /**
         * Gives outside listeners the enclosing dialog, which ConfirmDeleteListener uses to reset
         * commentId.
         */
        final CommentDialog getCommentDialog() {
            return CommentDialog.this;
        }
    }

    /**
     * One stored comment row; date must not be null, since the constructor formats it immediately.
     */
    public class Comment {
        public long id;
        public String text;
        public final String formattedDate;
        public Calendar date;

        public Comment(long id, String text, Calendar date){
            this.text = text;
            this.id = id;
            // Formatted once here; getFormattedDate keeps returning this string even if date
            // changes later.
            formattedDate = new DateUtils().formatLongDate(date.getTime());
            this.date = date;
        }

        public String getFormattedDate(){
            return formattedDate;
        }
    }
    /**
     * Called by the dialog button handler with true when the save branch ran, or false when there
     * were no comments and no text.
     */
    public interface OnCommentSavedListener {
        void onResult(boolean result);
    }

}
