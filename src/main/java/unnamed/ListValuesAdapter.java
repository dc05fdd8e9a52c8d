package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ValueListAdapter extends ArrayAdapter  {

    public ArrayList<ListValue> items= new ArrayList<ListValue>();
    public long gradeTypeId;
    public final Context context;
    public Callback callback;

    public interface Callback {
        public void onItemSelected( ListValue value );
        public void onDataChanged();
    }

    public static class ViewHolder {
        public TextView label;
        public ImageView deleteButton;
        public ImageView editButton;
    }

    public ValueListAdapter( Context context, Callback callback, long gradeTypeId ) {
        super( context, R.layout.listitem_value );
        this.context= context;
        this.gradeTypeId = gradeTypeId;
        this.callback = callback;
        loadEntries( gradeTypeId );
    }

    @Override
    public void add( Object value ) {
        addEntry( (ListValue)value );
    }

    public void addEntry( ListValue value ) {
        items.add( value );
        notifyDataSetChanged();
    }

    public final void confirmDelete( final int position ) {
        String message = String.format(context.getResources().getString(R.string.msg_confirm_remove_value), "" );
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                // remove value
                String where = "DELETE FROM LIST_VALUES WHERE ID"
                        + "=" + items.get(position).id;
                DatabaseHelper.getInstance( context ).executeWriteSql( where );
                items.remove( position );
                notifyDataSetChanged();
                callback.onDataChanged();
                AppUtils.showToastResId( context, R.string.msg_value_removed );
                dialog.dismiss();
            }
        };

        AppUtils.showConfirm( (Activity)context, message, listener );
    }

    public final void loadEntries( long gradeTypeId ) {
        String sql = "SELECT ID, VALUE"
                + " FROM LIST_VALUES "
                + " WHERE GRADETYPEID=" + gradeTypeId;

        Cursor cursor = DatabaseHelper.getInstance(context).query(sql);
        if (cursor.moveToFirst()) {
            do {
                items.add( new ListValue(
                        cursor.getLong(cursor.getColumnIndex("ID")),
                        cursor.getFloat(cursor.getColumnIndex("VALUE"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public long getGradeTypeId(){ return gradeTypeId; }

    @Override
    public int getCount() {
        return( items == null? 0 : items.size() );
    }

    @Override
    public long getItemId(int position) {
        return ((ListValue)items.get(position)).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent ) {
        final ViewHolder holder;
        View view;

        if (convertView == null) {
            LayoutInflater vi =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.listitem_value, null);
            holder = new ViewHolder();
            holder.deleteButton = ( ImageView ) view.findViewById( R.id.deleteButton );
            holder.editButton = ( ImageView ) view.findViewById( R.id.editButton );
            holder.label = ( TextView ) view.findViewById( R.id.label );
            view.setTag( holder );
        }
        else {
            view = convertView;
            holder = ( ViewHolder )view.getTag();
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDelete( position );
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onItemSelected((ListValue)items.get(position));
            }
        });

        holder.label.setText( "" + ((ListValue)items.get(position)).value);

        return( view );
    }

    @Override
    public ListValue getItem( int position ) {
        return items.get( position );
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
