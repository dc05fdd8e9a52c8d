/*
 * RecyclerView view holder that satisfies Selectable by forwarding its count getter and setter to
 * a SelectionState made for each holder.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract public class DelegatingViewHolder extends RecyclerView.ViewHolder implements Selectable {
    public final SelectionState selection;

    public DelegatingViewHolder(View view) {
        super(view);
        this.selection = new SelectionState();
    }

    @Override
    public int getCount() {
        return selection.getCount();
    }

    @Override
    public void setCount(int count) {
        selection.setCount(count);
    }
}
