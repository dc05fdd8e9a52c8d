/*
 * Shows every icon of one registered Iconics font in a grid, together with a colour swatch, a
 * preview and OK/cancel buttons. The font comes from the FONT_NAME argument stored by newInstance,
 * and onViewCreated copies that font's icon names into icons and hands them to an IconGridAdapter.
 * filterIcons narrows the grid by substring, and applyColor, run after the ColorPicker dialog
 * reports a change, recolours the swatch, the preview and the grid. OK saves the previewed icon
 * and colour to FAV_ICONS unless that pair is already there, then reports them to the hosting
 * activity.
 */
package com.tordador.tablefixheaders.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.ColorPicker;
import unnamed.DatabaseHelper;
import com.mikepenz.iconics.typeface.ITypeface;
import com.mikepenz.iconics.Iconics;
import unnamed.IconGridAdapter;

public class IconPickerFragment extends Fragment implements ColorPicker.CellEditListener{




    /**
     * The hosting activity must implement this, because both this fragment and the favourites tab
     * cast getActivity() to it when OK is pressed.
     */
    public interface OnIconSelectedListener {
        void onIconSelected(String name, int color);
    }


    /**
     * Packed ARGB colour applied to the grid, the preview and any favourite saved; it starts as
     * black.
     */
    public int                      iconColor = Color.BLACK;
    /**
     * The full, unfiltered list of this font's icon names; filterIcons always starts from it.
     */
    public ArrayList				icons = new ArrayList();
    public boolean                  selectable = false;
    /**
     * Static, so one value is shared by every instance; it is passed to the colour picker.
     */
    public static int               columnCount = 10;
    public IconGridAdapter    		adapter;
    /**
     * The last query, applied again after the view is rebuilt or the colour changes; null means no
     * filter.
     */
    public String                   filterText = null;

    public ImageView                colorPreview = null;

    /**
     * The font name is kept in the arguments so onViewCreated can read it back, including after
     * the fragment is recreated.
     */
    public static IconPickerFragment newInstance(String font) {
        final Bundle args = new Bundle();
        final IconPickerFragment fragment = new IconPickerFragment();
        args.putString("FONT_NAME", font);
        fragment.setArguments(args);
        return fragment;
    }



    public IconPickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.atiecs_icons_recycler, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        colorPreview = (ImageView) view.findViewById(R.id.atiecs_color_preview);
        colorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current colour and the column count, and reports back
                // through onColorChanged on this fragment.
                ColorPicker.create(IconPickerFragment.this, getIconColor(IconPickerFragment.this), getColumnCount()).show(getActivity());
            }
        });


        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        IconicsImageView preview = (IconicsImageView) view.findViewById(R.id.icon_selected);

        Button b = (Button)view.findViewById(R.id.atiecs_btn_cancel);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        b = (Button)view.findViewById(R.id.atiecs_btn_ok);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // name stays null when nothing is previewed; then no row is written and the
                // activity receives null with the current colour.
                String name = null;
                String sql = "";
                if (preview != null){
                    if (preview.getIcon() != null){
                        if (preview.getIcon().getIcon() != null){

                            name = preview.getIcon().getIcon().getName();
                            sql = "SELECT ID FROM FAV_ICONS WHERE COLOR=" + getIconColor(IconPickerFragment.this) + " AND ICON='" + name + "' ";
                            Cursor cur = DatabaseHelper.getInstance(getActivity()).query(sql);
                            // A row is inserted only when none has the same colour and icon name,
                            // so choosing the same pair again adds no duplicate.
                            if (cur.moveToFirst() == false){
                                ContentValues cv = new ContentValues();
                                cv.put("COLOR", getIconColor(IconPickerFragment.this));
                                cv.put("ICON", name);
                                DatabaseHelper.getInstance(getActivity()).insertRow("FAV_ICONS",cv);
                            }
                            cur.close();
                        }
                    }
                }
                ((OnIconSelectedListener)getActivity()).onIconSelected(name, getIconColor(IconPickerFragment.this));
            }
        });

        // The adapter starts empty; it is filled below once the font is found, and stays empty
        // when no font matches.
        adapter = new IconGridAdapter(getActivity(), selectable, new ArrayList(), R.layout.atiecs_icon_list_item, preview);
        recyclerView.setAdapter(adapter);

        if(getArguments() != null){

            String fontName = getArguments().getString("FONT_NAME");

            Collection fonts = Iconics.getRegisteredFonts(getActivity());

            for(Iterator iterator = fonts.iterator(); iterator.hasNext();)
            {
                ITypeface font = (ITypeface)iterator.next();
                // Font names are matched ignoring case; only the first match with icons is loaded,
                // and it replaces the icons kept from an earlier view of this fragment.
                if(font.getFontName().equalsIgnoreCase(fontName)){
                    if (font.getIcons() != null){
                        icons.clear();
                        for (String icon : (Collection<String>)font.getIcons()){
                            icons.add(icon);
                        }
                        adapter.setIcons(iconColor, selectable, icons);
                        break;
                    }
                }
            }
        }
        // Applies any saved filter to the freshly loaded icons.
        filterIcons(filterText);
    }


    /**
     * Rebuilds the adapter's contents from icons on every call, comparing in lower case: the query
     * "Arrow" keeps "gmd_arrow_back". A null or empty query restores the full list.
     */
    public void filterIcons(String query)
    {
        filterText = query;
        if (adapter != null) {
            if (TextUtils.isEmpty(query)) {
                adapter.clearIcons();
                adapter.setIcons(iconColor, selectable, icons);
                adapter.notifyDataSetChanged();
            } else {
                List filtered = new ArrayList<>();
                for (String icon : (ArrayList<String>)icons) {
                    if (icon.toLowerCase().contains(query.toLowerCase())) {
                        filtered.add(icon);
                    }
                }
                adapter.clearIcons();
                adapter.setIcons(iconColor, selectable, filtered);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static accessor that returns the given fragment's current colour.
     */
    public static int getIconColor(IconPickerFragment fragment){
        return fragment.iconColor;
    }

    public static int getColumnCount() {
        return columnCount;
    }


    @Override
    public void onColorChanged(ColorPicker dialog) {
        iconColor = dialog.getColor();
        applyColor(iconColor);
    }

    /**
     * Call only after onViewCreated, because colorPreview is assigned there.
     */
    public final void applyColor(int color){
        iconColor = color;
        colorPreview.setBackgroundColor(iconColor);
        // The image is cleared so the swatch shows only its background colour.
        colorPreview.setImageDrawable(null);

        if (getView() != null) {
            IconicsImageView icon = (IconicsImageView) getView().findViewById(R.id.icon_selected);
            if (icon.getIcon() != null) {
                // Recolours the previewed drawable in place, so a later OK reports and saves the
                // new colour.
                icon.getIcon().color(iconColor);
            }
        }
        // Rebinding through filterIcons redraws the grid in the new colour and keeps the current
        // filter.
        filterIcons(filterText);
    }
}
