/*
 * Shows the saved favourite icons in a grid beside a shared preview, with OK, cancel and
 * clear-preview controls. Once the view exists, it seeds the preview from the ICON and COLOR
 * arguments and wires the buttons. It then loads every FAV_ICONS row into its favourites list and
 * attaches a new FavoritesAdapter over that list. OK hands the previewed icon's name and colour to
 * the hosting activity, which must implement IconPickerFragment.OnIconSelectedListener.
 */
package com.tordador.tablefixheaders.gallery;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.IconBuilder;
import unnamed.StringUtils2;

public class FavoritesFragment extends Fragment {

    /**
     * Holds FavoritesAdapter.FavoriteItem objects; the adapter holds this same instance, so
     * deletions made in a cell show up here too.
     */
    public ArrayList                favorites = new ArrayList();
    public RecyclerView             recyclerView = null;
    public FavoritesAdapter         adapter = null;

    public FavoritesFragment() { }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.atiecs_icons_fav_recycler, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.favs_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        IconicsImageView preview = (IconicsImageView) view.findViewById(R.id.icon_selected);

        Bundle args = getArguments();
        if (args != null){
            // The colour defaults to black when absent, and the preview is filled only when ICON
            // is a non-empty string.
            int     color = args.getInt("COLOR", Color.BLACK);
            String  icon = args.getString("ICON", null);
            if (StringUtils2.isEmpty(icon) == false){
                preview.setImageDrawable(
                    new IconBuilder(getActivity()).icon(icon).color(color)
                );
            }
        }

        Button b;

        b = (Button)view.findViewById(R.id.atiecs_btn_ok);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no icon in the preview, the activity receives a null name and colour 0.
                String  name = null;
                int     color = 0;
                if (preview.getIcon() != null){
                    if (preview.getIcon().getIcon() != null){
                        name = preview.getIcon().getIcon().getName();
                        color = preview.getIcon().getColor();
                    }
                }
                ((IconPickerFragment.OnIconSelectedListener)getActivity()).onIconSelected(name, color);
            }
        });

        b = (Button)view.findViewById(R.id.atiecs_btn_cancel);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        IconicsImageView delete;

        // This clears only the preview and leaves the favourite rows in the database as they are;
        // the toast appears when there is no icon to clear.
        delete = (IconicsImageView) view.findViewById(R.id.fav_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (preview != null && preview.getIcon() != null){
                        preview.getIcon().icon("");
                        preview.setImageDrawable(null);
                    }else{
                        AppUtils.showToastResId(getActivity(), R.string.atiecs_msg_favorite_not_removed);
                    }
                } catch (Exception ex) {
                    AppUtils.logError(6, "FragmentGalleryFavs icon_selected", ex);
                }
            }
        });


        loadFavorites(recyclerView, view);
    }


    /**
     * Rebuilds the list from the database on each call and installs a fresh adapter; it does
     * nothing when there is no recycler view.
     */
    public final void loadFavorites(RecyclerView view, View parentView){
        String      sql = "SELECT ID, COLOR, ICON FROM FAV_ICONS";
        Cursor      cur = null;

        if (view == null){
            return;
        }

        if (favorites != null) {
            // The list is cleared first, so calling this again does not duplicate entries.
            favorites.clear();
        }

        cur = DatabaseHelper.getInstance(getActivity()).query(sql);

        // moveToFirst is false for an empty table, which leaves an empty list; the adapter is
        // still attached and the grid simply shows no cells.
        if (cur.moveToFirst()) {
            do{
                favorites.add(
                        new FavoritesAdapter.FavoriteItem(
                                cur.getInt(cur.getColumnIndex("ID")),
                                cur.getInt(cur.getColumnIndex("COLOR")),
                                cur.getString(cur.getColumnIndex("ICON"))
                        ));
            } while (cur.moveToNext());
        }
        // The cursor can be closed here because every value has already been copied into
        // FavoriteItem objects.
        cur.close();

        // The preview is looked up from the parent view passed in, so the adapter's cells write
        // into this fragment's preview.
        IconicsImageView preview = (IconicsImageView)parentView.findViewById(R.id.icon_selected);
        adapter = new FavoritesAdapter(getActivity(), favorites, R.layout.atiecs_icon_list_item, preview);
        view.setAdapter(adapter);
    }
}
