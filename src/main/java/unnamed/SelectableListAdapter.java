/*
 * Keeps the caller's list itself, not a copy. Ticking a box flips the selected flag on the
 * caller's own SelectableItem objects, and getSelectedItems scans that same list.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of SelectableItems shown as check boxes; getSelectedItems gives the ticked ones.
 */
public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.Holder> {
    private final Context context;
    /**
     * A raw List; every element must be a SelectableItem, or the casts in getSelectedItems and
     * onBindViewHolder throw ClassCastException.
     */
    private final List items;

    public SelectableListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public List getSelectedItems() {
        // Returns a new list in display order, or an empty list when nothing is ticked.
        List selected = new ArrayList();
        for (Object item : items) {
            if (((SelectableItem) item).selected) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox box = new CheckBox(context);
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(box);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SelectableItem item = (SelectableItem) items.get(position);
        // Cleared first because a recycled box still holds the previous row's listener; without
        // this, setChecked below would write this row's state into that other item.
        holder.box.setOnCheckedChangeListener(null);
        holder.box.setText(item.getName());
        holder.box.setChecked(item.selected);
        // The lambda captures this row's item, so a tap updates only the item currently bound to
        // the box.
        holder.box.setOnCheckedChangeListener((button, checked) -> item.selected = checked);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final CheckBox box;

        Holder(CheckBox box) {
            super(box);
            this.box = box;
        }
    }
}
