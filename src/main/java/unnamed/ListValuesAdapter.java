/*
 * Lists the selectable values of one grade type, with an edit and a delete button on each row.
 * Values are read from the LIST_VALUES table in the constructor into items, and items backs
 * getCount, getItem and getItemId instead of ArrayAdapter's own storage. add appends, edit hands
 * the value to Listener.onListValueAdd, and a confirmed delete removes the table row and the list
 * entry, then calls onListValuesUpdated.
 */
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

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

public class ListValuesAdapter extends ArrayAdapter  {

    /**
     * loadEntries appends to this list rather than replacing it.
     */
    public ArrayList<ListValueItem> items= new ArrayList<ListValueItem>();
    public long gradeTypeId;
    public final Context context;
    /**
     * Called without a null check on edit and after a confirmed delete.
     */
    public Listener callback;

    public interface Listener {
        public void onListValueAdd( ListValueItem value );
        public void onListValuesUpdated();
    }

    public static class ViewHolder {
        public TextView label;
        public ImageView deleteButton;
        public ImageView editButton;
    }

    public ListValuesAdapter( Context context, Listener callback, long gradeTypeId ) {
        // The layout id is passed but no objects, so ArrayAdapter's own list stays empty.
        super( context, R.layout.listitem_value );
        this.context= context;
        this.gradeTypeId = gradeTypeId;
        this.callback = callback;
        loadEntries( gradeTypeId );
    }

    @Override
    public void add( Object value ) {
        // Anything other than a ListValueItem throws ClassCastException at this cast.
        addItem( (ListValueItem)value );
    }

    public void addItem( ListValueItem value ) {
        items.add( value );
        notifyDataSetChanged();
    }

    public final void confirmDelete( final int position ) {
        // The message's placeholder is filled with an empty string.
        String message = String.format(context.getResources().getString(R.string.msg_confirm_remove_value), "" );
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                // remove value
                String where = "DELETE FROM LIST_VALUES WHERE ID"
                        + "=" + items.get(position).id;
                // The row is matched by id, and the table is written before the list changes.
                DatabaseHelper.getInstance( context ).executeWriteSql( where );
                // items is typed, so this is remove(int): it removes the entry at the position
                // captured when the button was bound.
                items.remove( position );
                notifyDataSetChanged();
                // Runs after the list has changed, so the listener sees the value gone.
                callback.onListValuesUpdated();
                AppUtils.showToastResId( context, R.string.msg_value_removed );
                dialog.dismiss();
            }
        };

        // The cast requires the adapter to be built with an Activity context.
        AppUtils.showConfirm( (Activity)context, message, listener );
    }

    public final void loadEntries( long gradeTypeId ) {
        String sql = "SELECT ID, VALUE"
                + " FROM LIST_VALUES "
                + " WHERE GRADETYPEID=" + gradeTypeId;

        Cursor cursor = DatabaseHelper.getInstance(context).query(sql);
        // With no rows, items stays as it was; the cursor is closed either way.
        if (cursor.moveToFirst()) {
            do {
                items.add( new ListValueItem(
                        cursor.getLong(cursor.getColumnIndex("ID")),
                        cursor.getFloat(cursor.getColumnIndex("VALUE"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public long getGradeTypeId(){ return gradeTypeId; }

    @Override
    public int getCount() {
        // items is set at its declaration, so the null branch only matters if other code assigns
        // null to it.
        return( items == null? 0 : items.size() );
    }

    @Override
    public long getItemId(int position) {
        // The database id serves as the row id, which hasStableIds promises stays fixed.
        return ((ListValueItem)items.get(position)).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent ) {
        final ViewHolder holder;
        View view;

        // A new row view is inflated and its children looked up only here; a recycled view brings
        // its ViewHolder in its tag.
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

        // Listeners are replaced on every bind, so a recycled view acts on the position it now
        // shows.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDelete( position );
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onListValueAdd((ListValueItem)items.get(position));
            }
        });

        // Concatenating the float always shows a decimal part: 5 shows as 5.0 and 7.5 as 7.5.
        holder.label.setText( "" + ((ListValueItem)items.get(position)).value);

        return( view );
    }

    @Override
    public ListValueItem getItem( int position ) {
        return items.get( position );
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
