package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {
    public final OnItemClickListener listener;
    public static List items;

    public static List getItems() { return items; }

    public ItemAdapter(List<Item> items, OnItemClickListener listener) {
        ItemAdapter.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bindItem((ItemAdapter.ViewHolder) holder, position); }

    public void bindItem(ItemAdapter.ViewHolder holder, int position) {
        holder.getTitleView().setText(((Item) items.get(position)).title);
        holder.getSubtitleView().setText(((Item) items.get(position)).subtitle);
        holder.getDetailView().setText(((Item) items.get(position)).detail);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131558665, parent, false);
        return new ViewHolder(view, listener);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView detailView;
        public final TextView subtitleView;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("Element " + n() + " clicked.");
                    String data = ((Item) items.get(n())).data;
                    String subtitle = ((Item) items.get(n())).subtitle;
                    String info = ((Item) items.get(n())).info;
                    String detail = ((Item) items.get(n())).detail;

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
