/*
 * Shows BackupItem rows in a RecyclerView and passes a tapped row's fields to an
 * ItemClickListener. The row list is a static field that each new adapter replaces, and both
 * binding and the click handlers read it at the moment they run. Every holder therefore works on
 * the list of the most recently built adapter. onCreateViewHolder inflates backup_item and wires
 * the click listener once per holder; bindItem then only sets the three texts for the position.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;

import java.util.List;

public class BackupAdapter extends RecyclerView.Adapter {
    public final ItemClickListener listener;
    /**
     * Shared by all instances and by the static ViewHolder, which has no reference to its adapter.
     */
    public static List items;

    public static List getItems() { return items; }

    public BackupAdapter(List<BackupItem> items, ItemClickListener listener) {
        BackupAdapter.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bindItem((BackupAdapter.ViewHolder) holder, position); }

    public void bindItem(BackupAdapter.ViewHolder holder, int position) {
        holder.getTitleView().setText(((BackupItem) items.get(position)).title);
        holder.getSubtitleView().setText(((BackupItem) items.get(position)).subtitle);
        holder.getDetailView().setText(((BackupItem) items.get(position)).detail);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.backup_item, parent, false);
        return new ViewHolder(view, listener);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView detailView;
        public final TextView subtitleView;

        public ViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not bind time, so a recycled holder
                    // reports the row it currently shows.
                    Logger.log("Element " + getAdapterPosition() + " clicked.");
                    String data = ((BackupItem) items.get(getAdapterPosition())).data;
                    String subtitle = ((BackupItem) items.get(getAdapterPosition())).subtitle;
                    String info = ((BackupItem) items.get(getAdapterPosition())).info;
                    String detail = ((BackupItem) items.get(getAdapterPosition())).detail;

                    // Order of the hand-over: name, path, cloud id (null for rows built without
                    // one), type.
                    listener.onItemClick(detail, info, data, subtitle);
                }
            });
            titleView = itemView.findViewById(R.id.item);
            subtitleView = itemView.findViewById(R.id.subtitle);
            detailView = itemView.findViewById(R.id.mark);
        }

        public TextView getTitleView() { return titleView; }

        public TextView getDetailView() { return detailView; }

        public TextView getSubtitleView() { return subtitleView; }
    }
}
