/*
 * Shows a list of icon names as tappable cells, each drawn with iconics in the adapter's current
 * colour. A tap records the cell's name in selectedIcon and puts a larger copy of its drawable
 * into the shared preview view. When selectable is on, every cell is then rebound, so only the
 * cell whose name equals selectedIcon is marked activated.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.tordador.cuadernoprofesor.R;

import java.util.List;

/**
 * Grid of the icons of one font, all drawn in one colour; tapping an icon shows it in the preview.
 */
public class IconGridAdapter extends RecyclerView.Adapter<IconGridAdapter.IconViewHolder> {

    /**
     * Not static, so its click handler can read and write the adapter's selectedIcon, preview and
     * selectable.
     */
    public class IconViewHolder extends RecyclerView.ViewHolder {
        public IconicsImageView icon;
        /**
         * Filled in onBindViewHolder, so a recycled holder's click reports the icon it now shows.
         */
        public String           name;

        public IconViewHolder(View itemView) {
            super(itemView);
            icon = (IconicsImageView) itemView.findViewById(R.id.icon);
            // The item layout is shared with the favorites grid; there is nothing to delete here.
            itemView.findViewById(R.id.fav_delete).setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIcon = name;
                    // The drawable is cloned before resizing, so the cell keeps its own icon at
                    // its own size.
                    preview.setIcon(icon.getIcon().clone().sizeRes(R.dimen.atiecs_icon_preview_size));
                    if (selectable) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public Context              context;
    public boolean              selectable;
    /**
     * Kept by reference, not copied, so setIcons and clearIcons also change the list the caller
     * passed in.
     */
    public List                 icons;
    public int                  layoutRes;
    public IconicsImageView     preview;
    public int                  color = Color.BLACK;
    public String               selectedIcon = null;

    /**
     * icons is the adapter's own list; setIcons and clearIcons fill and empty it.
     */
    public IconGridAdapter(Context context, boolean selectable, List icons, int layoutRes, IconicsImageView preview) {
        this.context = context;
        this.selectable = selectable;
        this.icons = icons;
        this.layoutRes = layoutRes;
        this.preview = preview;
    }

    /**
     * Adds the named icons, drawn in color; with selectable the tapped icon stays marked. The
     * caller notifies the change.
     */
    public void setIcons(int color, boolean selectable, List icons) {
        // Appends to the current names; call clearIcons first to replace them.
        this.color = color;
        this.selectable = selectable;
        this.icons.addAll(icons);
    }

    public void clearIcons() {
        icons.clear();
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        String name = (String) icons.get(position);
        holder.name = name;
        holder.icon.setIcon(new IconicsDrawable(context).icon(name).color(color));
        // Only a selectable grid marks a cell. While selectedIcon is null no name equals it, so no
        // cell is marked.
        holder.itemView.setActivated(selectable && name.equals(selectedIcon));
    }
}
