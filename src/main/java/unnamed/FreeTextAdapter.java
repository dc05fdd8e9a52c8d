/*
 * Loads one grade type's FREE_TEXT rows when built and keeps them in its own items list, not in
 * the base adapter's storage. Count, items and ids are all answered from that list, so every
 * change must go through addItem, clear or the delete button, each followed by a notify. Editing
 * is handed to the listener's dialog. Deleting asks first, then removes the row from the database
 * and the list, flags the database as changed and tells the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * The FREE_TEXT rows of one grade type (a text and the grade it counts as), with edit and delete
 * buttons. A grade type not saved yet (id 0) starts empty and keeps its items in memory.
 */
public class FreeTextAdapter extends ArrayAdapter {

    /**
     * Callbacks to the owning screen: open the edit dialog for an item, and hear that an item was
     * deleted.
     */
    public interface Listener {
        void showFreeTextDialog(FreeTextItem item);

        void onGradeListChanged();
    }

    public final ArrayList<FreeTextItem> items = new ArrayList<>();
    public final long gradeTypeId;
    public final double min;
    public final double max;
    private final Context context;
    private final Listener listener;

    public FreeTextAdapter(Context context, Listener listener, long gradeTypeId, double min, double max) {
        super(context, R.layout.listitem_value);
        this.context = context;
        this.listener = listener;
        this.gradeTypeId = gradeTypeId;
        this.min = min;
        this.max = max;
        // Rows are read only here; later database changes show up only if they also pass through
        // this adapter.
        Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().query(
                "SELECT ID, NAME, VALUE FROM FREE_TEXT WHERE GRADETYPEID=?", new Object[]{gradeTypeId});
        while (cursor.moveToNext()) {
            // VALUE is read as a float to match FreeTextItem.value.
            items.add(new FreeTextItem(cursor.getLong(0), cursor.getString(1), cursor.getFloat(2)));
        }
        cursor.close();
    }

    public long getGradeTypeId() {
        return gradeTypeId;
    }

    public void addItem(FreeTextItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Overridden because the base adapter's own storage is never filled, so clearing only that
     * storage would leave these items on screen.
     */
    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FreeTextItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused when possible; the label and both click handlers are set again on every
        // call, so a recycled row never acts on its previous item.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.listitem_value, null);
        final FreeTextItem item = items.get(position);
        ((TextView) view.findViewById(R.id.label)).setText(item.nombre + " (" + item.value + ")");
        view.findViewById(R.id.editButton).setOnClickListener(v -> listener.showFreeTextDialog(item));
        view.findViewById(R.id.deleteButton).setOnClickListener(v -> AppUtils.showConfirm((Activity) context,
                String.format(context.getString(R.string.msg_confirm_remove_value), item.nombre), (dialog, which) -> {
                    // The row is deleted by id, and the same object is then removed from items, so
                    // the database and the shown list stay in step.
                    DatabaseHelper.getInstance(context).getDatabase().execSQL("DELETE FROM FREE_TEXT WHERE ID=?", new Object[]{item.id});
                    DatabaseHelper.getInstance(context).setChanged(true);
                    items.remove(item);
                    notifyDataSetChanged();
                    listener.onGradeListChanged();
                }));
        return view;
    }
}
