/*
 * Binds GroupItem rows into a RecyclerView and tracks one selected position, shown through each
 * row's activated state. A position can be set before the first bind; the listener then hears
 * about that row when it is first shown. After that it hears about every tap, and each tap also
 * redraws the old and the new selected rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * The diary's list of groups or students, one row each with its number of entries (shown in mode
 * 1); the chosen row is highlighted and reported to the listener.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.Holder> {
    private final Context context;
    private final ArrayList<GroupItem> items;
    private final int mode;
    private final GroupListListener listener;
    /**
     * -1 means no row is selected, so no row is activated.
     */
    private int selectedPosition = -1;
    /**
     * Stays true after the first report, so binding the selected row again while scrolling does
     * not repeat the callback.
     */
    private boolean selectionReported;

    public GroupListAdapter(Context context, ArrayList<GroupItem> items, int mode, GroupListListener listener) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public GroupItem getItem(int position) {
        return items.get(position);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.diary_item_name);
            count = view.findViewById(R.id.diary_item_count);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_diary_group, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        GroupItem item = items.get(position);
        holder.name.setText(item.toString());
        // The count shows only in mode 1; other modes clear the field, which matters because rows
        // are reused.
        holder.count.setText(mode == 1 ? String.valueOf(item.getEntryCount()) : "");
        holder.itemView.setActivated(position == selectedPosition);
        // The row selected at the start is reported once, when it is first shown.
        if (position == selectedPosition && !selectionReported) {
            selectionReported = true;
            listener.onGroupSelected(item, position);
        }
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time and not taken from position, because the row's place can change
            // after it was bound.
            int pos = holder.getAdapterPosition();
            int old = selectedPosition;
            selectedPosition = pos;
            // Both rows are bound again, so the old one loses the activated state and the new one
            // gains it.
            notifyItemChanged(old);
            notifyItemChanged(pos);
            listener.onGroupSelected(items.get(pos), pos);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
