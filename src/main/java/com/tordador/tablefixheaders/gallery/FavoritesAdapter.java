/*
 * Binds favourite icons, each a stored id, colour and icon name, into grid cells and lets the user
 * preview or delete them. The adapter keeps the list it was given and passes that same list to
 * every holder. A holder's delete button removes the matching FAV_ICONS row, then the list entry,
 * and then redraws the grid. Touching a cell shows an enlarged copy in a popup, puts the icon in
 * the shared preview view and copies its formatted name to the clipboard; the popup closes when
 * the touch ends or is cancelled.
 */
package com.tordador.tablefixheaders.gallery;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.List;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import com.mikepenz.iconics.utils.Utils;
import unnamed.IconBuilder;

/**
 * Adapter to populate the RecyclerView (Grid)
 */
public class FavoritesAdapter extends RecyclerView.Adapter {

    /**
     * One FAV_ICONS row as loaded by the favourites screen: color is a packed ARGB int and
     * iconName is the name handed to IconBuilder.
     */
    static public class FavoriteItem {
        public int      id;
        public int      color;
        public String   iconName;

        public FavoriteItem(int id, int color, String iconName){
            this.color = color;
            this.id = id;
            this.iconName = iconName;
        }
    }

    /**
     * The holder is non-static so it can call notifyDataSetChanged on its own adapter, and each
     * holder keeps at most one popup of its own.
     */
    public class IconViewHolder extends RecyclerView.ViewHolder {
        public IconicsImageView icon;
        public ImageView        deleteButton;
        public PopupWindow      popup;

        /**
         * favoritesList is the adapter's own list, so removals here change what getItemCount
         * reports; position serves only as a fallback index when the holder has no adapter
         * position.
         */
        public IconViewHolder(Context context, List favoritesList, int position, View itemView, IconicsImageView preview) {
            super(itemView);
            icon = (IconicsImageView) itemView.findViewById(R.id.icon);
            deleteButton = (ImageView) itemView.findViewById(R.id.fav_delete);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Name and colour are read back from the drawable currently bound to the cell,
                    // so the row deleted is whichever one matches what the cell shows.
                    String      name    = icon.getIcon().getIcon().getName();
                    int         color   = icon.getIcon().getColor();
                    String      sql     = "DELETE FROM FAV_ICONS WHERE COLOR=" + color + " AND ICON='" + name + "'";

                    try {
                        DatabaseHelper.getInstance(context).executeWriteSql(sql);
                        // The index is only read after the SQL call returns, so if executeWriteSql
                        // throws, the list is left as it was.
                        int index = getAdapterPosition();
                        // getAdapterPosition returns NO_POSITION while the holder is not tied to
                        // current data, and the constructor's position is used then.
                        favoritesList.remove(index != RecyclerView.NO_POSITION ? index : position);
                        // A full refresh is used, so every cell rebinds against the shortened
                        // list.
                        FavoritesAdapter.this.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent evt) {

                    int action  = evt.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {

                        // A popup left over from an earlier press is closed before a new one is
                        // built, so this holder never shows two at once.
                        if (popup != null) {
                            if (popup.isShowing()) {
                                try {
                                    popup.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        ImageView popupImage = new ImageView(view.getContext());

                        // Cloning keeps the enlarged styling off the icon drawn in the cell
                        // itself.
                        Drawable drawable = icon.getIcon().clone()
                                .sizeRes(R.dimen.atiecs_icon_xlarge_size)
                                .paddingDp(8)
                                .backgroundColor(Color.parseColor("#EEFFFFFF"))
                                .roundedCornersDp(12);

                        popupImage.setImageDrawable(drawable);

                        // Popup size taken from the icon dimension resource.
                        int size = Utils.convertDpToPx(view.getContext(),
                                AppUtils.pixelsToDp(view.getContext(), R.dimen.atiecs_icon_xlarge_size));

                        // Width and height are the same size value, so the popup is square and
                        // anchored just below the touched cell.
                        popup = new PopupWindow(popupImage, size, size);
                        popup.showAsDropDown(itemView);
                        preview.setImageDrawable(icon.getIcon().clone()
                                .sizeRes(R.dimen.atiecs_icon_preview_size));
                        // Copy icon info to the clipboard
                        ClipboardManager clipboard = (ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is fixed; the copied text is the icon's formatted name.
                        ClipData clip = ClipData.newPlainText("Android-Iconics icon", icon.getIcon().getIcon().getFormattedName());
                        clipboard.setPrimaryClip(clip);

                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {

                        if (popup != null) {
                            if (popup.isShowing()) {
                                try {
                                    popup.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // Returning false leaves the event to the view's own touch handling, so this
                    // listener only observes the gesture.
                    return false;
                }
            });
        }
    }

    /**
     * items may be null, in which case getItemCount reports zero.
     */
    public List                     items;
    public int                      layoutRes;
    public IconicsImageView         preview;
    public Context                  context;

    public FavoritesAdapter(Context context, List items, int layoutRes, IconicsImageView preview) {
        this.items = items;
        this.layoutRes = layoutRes;
        this.preview = preview;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((IconViewHolder) holder, position);
    }

    /**
     * Null holders are ignored; every element of items is cast to FavoriteItem, so the list must
     * hold only that type.
     */
    public void bindItem(IconViewHolder holder, int position) {
        if(holder == null)
            return;

        String iconName = ((FavoritesAdapter.FavoriteItem) items.get(position)).iconName;

        holder.icon.setIcon(new IconBuilder(context).icon(iconName).color(((FavoritesAdapter.FavoriteItem)items.get(position)).color));
    }

    @Override
    public FavoritesAdapter.IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // Every holder receives the adapter's context, list and preview view, so deletes and
        // previews all act on that shared state.
        return new FavoritesAdapter.IconViewHolder(context, items, viewType, view, preview);
    }
}
