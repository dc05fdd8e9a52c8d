/*
 * Shows one student's attendance in a group as per-term summaries, where each term expands to its
 * months and each month expands to its dated entries. bindStudent stores the student and group IDs
 * and sets the photo and title. loadData then queries the database to fill the term list, the
 * overall totals at the top, and a map from term name to month items. TermAdapter draws each term
 * as a summary row whose single child is a nested ExpandableListView backed by a MonthAdapter,
 * which runs one query per month to get the entries. onCreateView must run before bindStudent,
 * because bindStudent writes into the views that onCreateView finds.
 */
package com.tordador.cuadernoprofesor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.DateUtils;
import unnamed.FontScaleParser;
import unnamed.IconBuilder;
import unnamed.ImageLoader;
import unnamed.SchoolSpinnerHelper;
import unnamed.StringUtils2;

public class ListaAsistenciaDetalleFragment extends Fragment{
    /**
     * One month of one term, shown as a group in the nested list. name is the display label (month
     * name plus year) and also the key under which MonthAdapter stores that month's entries, while
     * month and termId filter the entry query.
     */
    public class MonthItem {
        public String name;
        public int month;
        public int termId;

        public MonthItem(String mes, int num, int periodo) {
            this.name=mes;
            this.month=num;
            this.termId=periodo;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * One attendance record as shown in a month's child row: a formatted date and time, the icon
     * for its type, and an optional comment.
     */
    public class AttendanceItem {
        public String fecha;
        public IconBuilder icon;
        public String comentario = "";

        /**
         * The raw date is parsed with the internal format and rebuilt as long date plus time. A
         * null comment leaves comentario as the empty string, so the row view never receives null.
         */
        public AttendanceItem(String fecha, IconBuilder tipo, String coment) {
            DateUtils dtu = new DateUtils();
            Date date = dtu.parseDateInternal(fecha, true);
            this.fecha = dtu.formatLongDate(date) + " " + dtu.formatTime(date);
            this.icon=tipo;
            if (coment!=null) {
                this.comentario = coment;
            }
        }
    }

    /**
     * One term with its per-type attendance counts. loadData fills the counts and
     * TermAdapter.getGroupView turns them into counts with percentages. The counts stay 0 for a
     * term with no records for this student.
     */
    public class TermItem {
        public String name;
        public int id;
        public int presentes = 0;
        public int ausentes = 0;
        public int tardes = 0;
        public int injustificadas = 0;
        public int enfermo = 0;
        public int viaje = 0;

        public TermItem(String nombre, int id) {
            this.name=nombre;
            this.id=id;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Caches the group row's text view in the view's tag so that recycled rows skip findViewById.
     */
    public static class GroupHolder {
        public TextView txtNombre;
    }

    /**
     * Adapter for the nested list of one term: groups are MonthItem entries and children are
     * AttendanceItem entries, loaded from the database when the adapter is built.
     */
    public class MonthAdapter extends BaseExpandableListAdapter {
        public Context context;
        /**
         * MonthItem list for one term, in the order loadData read them, which is by date.
         */
        public ArrayList months;
        /**
         * Maps a month's display name to its list of AttendanceItem, kept in insertion order.
         */
        public Map items;

        public MonthAdapter(Context context, ArrayList meses) {
            this.context=context;
            this.months=meses;
            loadItems();
        }

        // Loads the attendance entries of every month of the list
        public final void loadItems() {
            // The map is reused on reload and cleared first, so entries from a previous load do
            // not remain.
            if (this.items != null) {
                this.items.clear();
            } else {
                this.items = new LinkedHashMap();
            }
            Iterator it = this.months.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return;
                }
                MonthItem monthItem = (MonthItem) it.next();
                String nombre = monthItem.name;
                int periodoid=monthItem.termId;

                // The list goes into the map before it is filled, so a month with no matching rows
                // still has an empty list and getChildrenCount returns 0 for it.
                ArrayList children = new ArrayList();
                this.items.put(nombre, children);
                // Entries are filtered by the fragment's group and student, by this item's term,
                // and by the month number taken from the date with strftime. Only the month number
                // is compared, not the year.
                String qy = "SELECT AL.TYPE, DATE AS FECHA, COMENTARIO  " +
                        " FROM ATTENDANCE_LIST AL " +
                        " WHERE AL.GROUPID=" + getGroupId4(ListaAsistenciaDetalleFragment.this) +
                        " AND AL.STUDENTID=" + getStudentId(ListaAsistenciaDetalleFragment.this)+
                        " AND AL.TERMID=" + periodoid +
                        " AND CAST(strftime('%m',AL.DATE) AS INTEGER)=" + monthItem.month +
                        "  ORDER BY date(AL.DATE) ";
                // One query runs per month, so building this adapter costs as many queries as the
                // term has months.
                Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(qy);
                if (cursor.moveToFirst()) {
                    do {
                        // TYPE is used directly as an index into the fragment's icon array, so it
                        // must fall within that array's bounds.
                        children.add(new AttendanceItem(cursor.getString(cursor.getColumnIndex("FECHA")), getIcons(ListaAsistenciaDetalleFragment.this)[cursor.getInt(cursor.getColumnIndex("TYPE"))].icon, cursor.getString(cursor.getColumnIndex("COMENTARIO"))));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        public Object getChild(int i, int childPosition) {
            // Finds the month's list by its name, so two months with the same name would share one
            // list.
            return ((ArrayList) this.items.get(((MonthItem) this.months.get(i)).name)).get(childPosition);
        }

        public long getChildId(int i, int childPosition) {
            // Combines group and child positions: group 2, child 5 gives 2005. The ids stay
            // distinct while a month has fewer than 1000 entries.
            return ((long) (i * 1000)) + ((long) childPosition);
        }

        /**
         * Reuses convertView and its cached ChildHolder when one is given. Otherwise it inflates
         * the child layout and caches the three views in the new view's tag.
         */
        public View getChildView(int i, int childPosition, boolean isLast, View view, ViewGroup viewGroup) {
            String txt = "" + ((AttendanceItem) getChild(i, childPosition)).fecha;
            View view2;
            ChildHolder holder;
            if (view == null) {
                view2 = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lstitem_detalle_child, null);
                holder = new ChildHolder();
                holder.txtFecha = (TextView) view2.findViewById(R.id.txt_fecha);
                holder.imgIcon = (ImageView) view2.findViewById(R.id.img_icon);
                holder.txtComentario = (TextView) view2.findViewById(R.id.txt_subject);
                view2.setTag(holder);
            } else {
                view2 = view;
                holder = (ChildHolder) view2.getTag();
            }
            holder.txtFecha.setText(txt);
            holder.txtComentario.setText(((AttendanceItem) getChild(i, childPosition)).comentario);
            holder.imgIcon.setImageDrawable(((AttendanceItem) getChild(i, childPosition)).icon);
            return view2;
        }

        public int getChildrenCount(int i) {
            // A month whose name is missing from the map reports no children instead of failing on
            // a null list.
            if (this.items.get(((MonthItem) this.months.get(i)).name) == null) {
                return 0;
            }
            return ((ArrayList) this.items.get(((MonthItem) this.months.get(i)).name)).size();
        }

        public Object getGroup(int i) {
            return this.months.get(i);
        }

        public int getGroupCount() {
            return this.months.size();
        }

        public long getGroupId(int i) {
            return (long) i;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            GroupHolder holder;
            if (convertView == null) {
                view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lstite_detalle_group, null);
                holder = new GroupHolder();
                holder.txtNombre = (TextView) view.findViewById(R.id.txt_nombre);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GroupHolder) convertView.getTag();
            }
            // The group label comes from MonthItem.toString, which returns its name.
            String nombre = getGroup(groupPosition).toString();
            holder.txtNombre.setTypeface(null, Typeface.BOLD);
            holder.txtNombre.setText(nombre);
            return view;
        }

        /**
         * Ids are derived from positions (see getChildId and getGroupId), which stay fixed as long
         * as the data is not reloaded.
         */
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int i, int i2) {
            return true;
        }
    }

    /**
     * Caches the child row's date, icon and comment views in the view's tag.
     */
    public static class ChildHolder {
        public TextView txtFecha;
        public ImageView imgIcon;
        public TextView txtComentario;
    }

    /**
     * Adapter for the outer list: each group is a TermItem shown as a summary row. Each term that
     * has months gets exactly one child, a nested list of those months.
     */
    public class TermAdapter extends BaseExpandableListAdapter {
        public Context context;
        public ArrayList terms;
        /**
         * Term name to its MonthItem list; this is the same map object as the fragment's
         * _monthsByTerm.
         */
        public Map months;

        public TermAdapter(Context context, ArrayList asistencia, Map meses) {
            this.context=context;
            this.terms = asistencia;
            this.months = meses;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is not used because a term has at most one child. The result is the
            // term's whole month list, looked up by term name.
            return this.months.get(((TermItem) this.terms.get(groupPosition)).name);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Same scheme as MonthAdapter's ids, with factor 100: group 3, child 0 gives 300.
            return ((long) (groupPosition * 100)) + ((long) childPosition);
        }

        /**
         * Builds a new nested ExpandableListView on every call and ignores convertView. Each bind
         * therefore inflates the layout again and builds a new MonthAdapter, which queries the
         * database once per month.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ArrayList children = (ArrayList) getChild(groupPosition, childPosition);
            ExpandableListView
                explist = (ExpandableListView) getActivity().getLayoutInflater().inflate(R.layout.id_detalle_list, null).findViewById(android.R.id.list);
            explist.setAdapter(new MonthAdapter(this.context, children));
            // Width and height of -1 (match parent) are only a starting size; updateListHeight
            // then sets the height to fit the content.
            explist.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            // The nested list sits inside another scrolling list, so it is given the total height
            // of its rows instead of scrolling on its own.
            ListaAsistenciaDetalleFragment.updateListHeight(ListaAsistenciaDetalleFragment.this, explist);

            // Expanding or collapsing a month changes how many rows are visible, so the height is
            // recomputed after each change.
            explist.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    ListaAsistenciaDetalleFragment.updateListHeight(ListaAsistenciaDetalleFragment.this, explist);
                }
            });
            explist.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                public void onGroupCollapse(int groupPosition) {
                    ListaAsistenciaDetalleFragment.updateListHeight(ListaAsistenciaDetalleFragment.this, explist);
                }
            });
            explist.setScrollContainer(true);
            explist.setFastScrollEnabled(true);
            explist.setVerticalScrollBarEnabled(true);
            return explist;
        }

        public int getChildrenCount(int groupPosition) {
            if (this.months.get(((TermItem) this.terms.get(groupPosition)).name) == null) {
                return 0;
            }
            // A term with at least one month gets a single child row that holds the nested list; a
            // term with no months gets none. Example: 4 months give a count of 1.
            return ((ArrayList) this.months.get(((TermItem) this.terms.get(groupPosition)).name)).size()>0 ? 1 : 0;
        }

        public Object getGroup(int groupPosition) {
            return this.terms.get(groupPosition);
        }

        public int getGroupCount() {
            return this.terms.size();
        }

        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        /**
         * Reuses convertView and its TermHolder when one is given. Otherwise it inflates the
         * summary layout and caches its seven text views and six image views.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            TermHolder holder;
            if (convertView == null) {
                view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lstitem_asistencia_resumen, null);
                holder = new TermHolder();
                holder.txtNombre = (TextView) view.findViewById(R.id.txt_nombre);
                holder.txtPresentes = (TextView) view.findViewById(R.id.txt_presentes);
                holder.txtTardes = (TextView) view.findViewById(R.id.txt_tarde);
                holder.txtAusentes = (TextView) view.findViewById(R.id.txt_ausentes);
                holder.txtLInjusti = (TextView) view.findViewById(R.id.txt_linjusti);
                holder.txtEnfermo = (TextView) view.findViewById(R.id.txt_enfermo);
                holder.txtViaje = (TextView) view.findViewById(R.id.txt_viaje);
                holder.imgPresentes = (ImageView) view.findViewById(R.id.img_presentes);
                holder.imgTarde = (ImageView) view.findViewById(R.id.img_tarde);
                holder.imgAusentes = (ImageView) view.findViewById(R.id.img_ausentes);
                holder.imgLInjusti = (ImageView) view.findViewById(R.id.img_linjusti);
                holder.imgViaje = (ImageView) view.findViewById(R.id.img_viaje);
                holder.imgEnfermo = (ImageView) view.findViewById(R.id.img_enfermo);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TermHolder) convertView.getTag();
            }
            String nombre = getGroup(groupPosition).toString();
            holder.txtNombre.setTypeface(null, Typeface.BOLD);
            holder.txtNombre.setText(nombre);
            int pres = ((TermItem) getGroup(groupPosition)).presentes;
            int tard = ((TermItem) getGroup(groupPosition)).tardes;
            int aus = ((TermItem) getGroup(groupPosition)).ausentes;
            int inj = ((TermItem) getGroup(groupPosition)).injustificadas;
            int viaj = ((TermItem) getGroup(groupPosition)).viaje;
            int enf = ((TermItem) getGroup(groupPosition)).enfermo;
            // The base for this term's percentages is the sum of its six counts. Unlike the totals
            // at the top, group hours are not used here.
            int cheltot = ((((pres + tard) + aus) + inj) + viaj) + enf;
            // Example: 9 present and 1 late give a total of 10, so present reads "9 (90.00%)" and
            // late reads "1 (10.00%)". String.format uses the default locale, so the decimal
            // separator can be a comma.
            if (cheltot > 0) {
                holder.txtPresentes.setText(pres + " (" + String.format("%.2f", new Object[]{Float.valueOf((pres * 100) / (float) cheltot)}) + "%)");
                holder.txtTardes.setText(tard + " (" + String.format("%.2f", new Object[]{Float.valueOf((tard * 100) / (float) cheltot)}) + "%)");
                holder.txtAusentes.setText(aus + " (" + String.format("%.2f", new Object[]{Float.valueOf((aus * 100) / (float) cheltot)}) + "%)");
                holder.txtLInjusti.setText(inj + " (" + String.format("%.2f", new Object[]{Float.valueOf((inj * 100) / (float) cheltot)}) + "%)");
                holder.txtEnfermo.setText(viaj + " (" + String.format("%.2f", new Object[]{Float.valueOf((viaj * 100) / (float) cheltot)}) + "%)");
                holder.txtViaje.setText(enf + " (" + String.format("%.2f", new Object[]{Float.valueOf((enf * 100) / (float) cheltot)}) + "%)");
            } else {
                // With no records the counts are shown without percentages, which also avoids
                // dividing by zero.
                holder.txtPresentes.setText(pres + "");
                holder.txtTardes.setText(tard + "");
                holder.txtAusentes.setText(aus + "");
                holder.txtLInjusti.setText(inj + "");
                holder.txtEnfermo.setText(viaj + "");
                holder.txtViaje.setText(enf + "");
            }

            // Each image gets the icon at a fixed index of the fragment's icon array. These are
            // the same indexes onCreateView uses for the header icons.
            holder.imgViaje.setImageDrawable(getIcons(ListaAsistenciaDetalleFragment.this)[0].icon);
            holder.imgPresentes.setImageDrawable(getIcons(ListaAsistenciaDetalleFragment.this)[1].icon);
            holder.imgAusentes.setImageDrawable(getIcons(ListaAsistenciaDetalleFragment.this)[3].icon);
            holder.imgTarde.setImageDrawable(getIcons(ListaAsistenciaDetalleFragment.this)[2].icon);
            holder.imgLInjusti.setImageDrawable(getIcons(ListaAsistenciaDetalleFragment.this)[4].icon);
            holder.imgEnfermo.setImageDrawable(getIcons(ListaAsistenciaDetalleFragment.this)[5].icon);
            return view;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Caches the term summary row's views in its tag.
     */
    public static class TermHolder {
        public TextView txtNombre;
        public TextView txtPresentes;
        public TextView txtTardes;
        public TextView txtAusentes;
        public TextView txtLInjusti;
        public TextView txtEnfermo;
        public TextView txtViaje;
        public ImageView imgPresentes;
        public ImageView imgTarde;
        public ImageView imgAusentes;
        public ImageView imgLInjusti;
        public ImageView imgViaje;
        public ImageView imgEnfermo;
    }



    /**
     * Outer list of terms, found in onCreateView.
     */
    public ExpandableListView _listview;
    /**
     * Terms in the order of the terms query, with counts filled by loadData. TermAdapter holds
     * this same list.
     */
    public ArrayList<TermItem> _terms;
    /**
     * Term name to MonthItem list, built by loadData from the distinct term, month and year query.
     */
    public Map _monthsByTerm;
    /**
     * Set by bindStudent and read by every query in loadData and MonthAdapter, so it must be set
     * before loadData runs.
     */
    public long _groupId;
    public long _studentId;
    public TextView _txtPresentes;
    public TextView _txtTardes;
    public TextView _txtAusentes;
    public TextView _txtLInjusti;
    public TextView _title;
    public TextView _txtEnfermo;
    public TextView _txtViaje;
    public IconicsImageView _studentPhoto;
    public TermAdapter mAdapter = null;
    /**
     * Starts as six empty slots and is replaced in onCreateView with the loaded icons. The
     * adapters index it by attendance type.
     */
    public AppUtils.AttendanceIcon[] _icons = new AppUtils.AttendanceIcon[6];

    /**
     * These static accessors let the inner adapter classes read the fragment's IDs and icons
     * through the instance passed in.
     */
    public static long getGroupId4(ListaAsistenciaDetalleFragment cid) {
        return cid._groupId;
    }

    public static long getStudentId(ListaAsistenciaDetalleFragment cid) {
        return cid._studentId;
    }

    public static AppUtils.AttendanceIcon[] getIcons(ListaAsistenciaDetalleFragment cid) {
        return cid._icons;
    }

    /**
     * Static forwarder through which TermAdapter and the nested list's listeners resize a list.
     */
    public static void updateListHeight(ListaAsistenciaDetalleFragment fragment, ExpandableListView listView) {
        fragment.updateListViewHeight(listView);
    }

    // Sizes the list to the full height of its rows, so it can be nested in another list
    public final void updateListViewHeight(ExpandableListView listView) {
        int totalHeight = 0;
        // ExpandableListView.getAdapter returns the flat adapter of the rows now visible (groups
        // plus the children of expanded groups), so its count changes as groups expand and
        // collapse.
        Adapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // Get the current layout parameters of the list
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Adds one divider between each pair of rows. Example: 3 rows of 50 px with a 2 px divider
        // give 150 + 2 × 2 = 154.
        layoutParams.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1)); // Set the height of the list
        listView.setLayoutParams(layoutParams);
        // Request a re-layout of the list
        listView.requestLayout();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates the layout and keeps references to the title, the photo and the six total fields,
     * which loadData and bindStudent fill later. The six header images get attendance icons by
     * type index 0 to 5.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.lista_detalle, container, false);
        this._listview = (ExpandableListView) mainView.findViewById(android.R.id.list);
        // FOCUS_AFTER_DESCENDANTS lets focusable views inside rows, such as the nested lists, take
        // focus before the list itself does.
        this._listview.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        this._title = (TextView) mainView.findViewById(R.id.txt_title);
        this._studentPhoto = (IconicsImageView) mainView.findViewById(R.id.photo_view);
        this._txtPresentes = (TextView) mainView.findViewById(R.id.txt_presentes);
        this._txtTardes = (TextView) mainView.findViewById(R.id.txt_tarde);
        this._txtAusentes = (TextView) mainView.findViewById(R.id.txt_ausentes);
        this._txtLInjusti = (TextView) mainView.findViewById(R.id.txt_linjusti);
        this._txtEnfermo = (TextView) mainView.findViewById(R.id.txt_enfermo);
        this._txtViaje = (TextView) mainView.findViewById(R.id.txt_viaje);
        ((ImageView) mainView.findViewById(R.id.img_viaje)).setImageDrawable(AppUtils.getAttendanceIcon(getActivity(), 0));
        ((ImageView) mainView.findViewById(R.id.img_presentes)).setImageDrawable(AppUtils.getAttendanceIcon(getActivity(), 1));
        ((ImageView) mainView.findViewById(R.id.img_ausentes)).setImageDrawable(AppUtils.getAttendanceIcon(getActivity(), 3));
        ((ImageView) mainView.findViewById(R.id.img_tarde)).setImageDrawable(AppUtils.getAttendanceIcon(getActivity(), 2));
        ((ImageView) mainView.findViewById(R.id.img_linjusti)).setImageDrawable(AppUtils.getAttendanceIcon(getActivity(), 4));
        ((ImageView) mainView.findViewById(R.id.img_enfermo)).setImageDrawable(AppUtils.getAttendanceIcon(getActivity(), 5));

        // Loaded here so that the adapters, which bindStudent creates later, find the icons ready.
        this._icons = AppUtils.loadAttendanceIcons(getActivity());
        return mainView;
    }

    /**
     * Fills _terms, the header totals and _monthsByTerm from queries run in that order. It reads
     * _groupId and _studentId, which bindStudent sets first.
     */
    public final void loadData() {
        // Existing collections are cleared instead of replaced, so any adapter that already holds
        // them sees the new contents.
        if (this._terms != null) {
            this._terms.clear();
        }
        if (this._monthsByTerm != null) {
            this._monthsByTerm.clear();
        }
        if (this._terms == null) {
            this._terms = new ArrayList();
        }
        if (this._monthsByTerm == null) {
            this._monthsByTerm = new LinkedHashMap();
        }
        SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
        // All terms come from the helper's query, so terms without records for this student stay
        // in the list with zero counts.
        String qy = schoolSpinnerHelper.getTermsQuery();
        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(qy);
        if (cursor.moveToFirst()) {
            do {
                String nombre = cursor.getString(cursor.getColumnIndex("NAME"));
                int tid=cursor.getInt(cursor.getColumnIndex("ID"));

                this._terms.add(new TermItem(nombre, tid));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Counts records per term and type for this student and group, limited to rows whose
        // joined CURSO has ACTIVO=1.
        String fqy = "SELECT T.ID, T.NAME, AL.TYPE, COUNT(*) AS NUM "+
                " FROM TERM T, ATTENDANCE_LIST AL, CURSO CU" +
                " WHERE CU.ID=T.CURSOID AND ACTIVO=1 AND AL.TERMID=T.ID AND AL.GROUPID=" + this._groupId +
                " AND AL.STUDENTID=" + this._studentId +
                " GROUP BY T.ID, T.NAME, AL.TYPE " +
                " ORDER BY T.NAME COLLATE NOCASE";
        Cursor cursor2 = DatabaseHelper.getInstance(getActivity()).query(fqy);
        if (cursor2.moveToFirst()) {
            int pres = 0;
            int tard = 0;
            int aus = 0;
            int fal = 0;
            int third = 0;
            int sixt = 0;
            // The counters restart whenever the term ID differs from the previous row's, so each
            // term's totals are built only from its consecutive rows.
            int idTermOld=cursor2.getInt(cursor2.getColumnIndex("ID"));
            int idTerm;
            do {
                idTerm=cursor2.getInt(cursor2.getColumnIndex("ID"));
                if (idTermOld!=idTerm){
                    idTermOld=idTerm;
                    pres = 0;
                    tard = 0;
                    aus = 0;
                    fal = 0;
                    third = 0;
                    sixt = 0;
                }

                // Each row has one TYPE, so only one of these branches adds its NUM. Types outside
                // 0 to 5 are not counted.
                if (cursor2.getInt(cursor2.getColumnIndex("TYPE")) == 1) {
                    pres += cursor2.getInt(cursor2.getColumnIndex("NUM"));
                }
                if (cursor2.getInt(cursor2.getColumnIndex("TYPE")) == 2) {
                    tard += cursor2.getInt(cursor2.getColumnIndex("NUM"));
                }
                if (cursor2.getInt(cursor2.getColumnIndex("TYPE")) == 3) {
                    aus += cursor2.getInt(cursor2.getColumnIndex("NUM"));
                }
                if (cursor2.getInt(cursor2.getColumnIndex("TYPE")) == 4) {
                    fal += cursor2.getInt(cursor2.getColumnIndex("NUM"));
                }
                if (cursor2.getInt(cursor2.getColumnIndex("TYPE")) == 5) {
                    third += cursor2.getInt(cursor2.getColumnIndex("NUM"));
                }
                if (cursor2.getInt(cursor2.getColumnIndex("TYPE")) == 0) {
                    sixt += cursor2.getInt(cursor2.getColumnIndex("NUM"));
                }
                // After every row the running totals are written to the matching TermItem, so a
                // term's last row leaves its full counts. Example: rows (term 7, type 1, 10) then
                // (term 7, type 2, 3) leave presentes 10 and tardes 3.
                Iterator it = this._terms.iterator();
                while (it.hasNext()) {
                    TermItem tit = (TermItem) it.next();
                    if (tit.id!=idTerm)
                        continue;

                    tit.presentes = pres;
                    tit.ausentes = aus;
                    tit.tardes = tard;
                    tit.injustificadas = fal;
                    tit.enfermo = third;
                    tit.viaje = sixt;
                    break;
                }
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        int tots0=0;
        int tots1=0;
        int tots2=0;
        int tots3=0;
        int tots4=0;
        int tots5=0;
        // Sums the per-term counts for the header; terms that matched no row add their zero
        // counts.
        for (TermItem ft:this._terms) {
            tots0+=ft.presentes;
            tots2+=ft.ausentes;
            tots1+=ft.tardes;
            tots3+=ft.injustificadas;
            tots5+=ft.enfermo;
            tots4+=ft.viaje;

        }
        int cheltot=tots0+tots1+tots2+tots3+tots4+tots5;
        // When the group has hours set, they are the base of the percentages
        int hour=queryGroupHours();
        // Example: 18 present out of 20 records shows 90.00%, but with 40 group hours it shows
        // 45.00%.
        if (hour>0)
            cheltot=hour;
        // With no records and no hours, the counts appear without percentages, which avoids
        // dividing by zero.
        if (cheltot>0){
            this._txtPresentes.setText(tots0 + " (" + String.format("%.2f", ((float) (tots0 * 100) / cheltot ))+ "%)");
            this._txtTardes.setText(tots1 + " (" + String.format("%.2f", ((float) (tots1 * 100) / cheltot ) )+ "%)");
            this._txtAusentes.setText(tots2 + " (" + String.format("%.2f", ((float) (tots2 * 100) / cheltot ) )+ "%)");
            this._txtLInjusti.setText(tots3 + " (" + String.format("%.2f", ((float) (tots3 * 100) / cheltot ) )+ "%)");
            this._txtEnfermo.setText(tots4 + " (" + String.format("%.2f", ((float) (tots4 * 100) / cheltot ) )+ "%)");
            this._txtViaje.setText(tots5 + " (" + String.format("%.2f", ((float) (tots5 * 100) / cheltot ) )+ "%)");
        }else {
            this._txtPresentes.setText(tots0 + "");
            this._txtTardes.setText(tots1 + "");
            this._txtAusentes.setText(tots2 + "");
            this._txtLInjusti.setText(tots3 + "");
            this._txtEnfermo.setText(tots4 + "");
            this._txtViaje.setText(tots5 + "");
        }
        // Returns one row per distinct term, month and year that has records, ordered by term ID
        // and then by date. Each term's months therefore come together and in date order.
        String qy1 = "SELECT DISTINCT T.ID, T.NAME, strftime('%m',AL.DATE) AS MES, strftime('%Y',AL.DATE) AS ANO"+
                " FROM TERM T, ATTENDANCE_LIST AL" +
                " WHERE AL.TERMID=T.ID AND AL.GROUPID=" + this._groupId +
                " AND AL.STUDENTID=" + this._studentId +
                "  ORDER BY T.ID, T.NAME COLLATE NOCASE, date(AL.DATE) ";
        Cursor cursor3 = DatabaseHelper.getInstance(getActivity()).query(qy1);
        if (cursor3.moveToFirst()) {
            ArrayList mes = new ArrayList();
            int idcomparar=-1;
            do {
                int periodoid=cursor3.getInt(cursor3.getColumnIndex("ID"));
                // A new month list starts each time the term ID changes and is stored under the
                // term name. If two IDs shared a name, the later list would replace the earlier
                // one in the map.
                if (idcomparar!=periodoid){
                    String periodo = cursor3.getString(cursor3.getColumnIndex("NAME"));
                    mes = new ArrayList();
                    this._monthsByTerm.put(periodo, mes);
                    idcomparar=periodoid;
                }


                // The month value is parsed and used as a 1-based index into the month names
                // array, then joined with the year. Example: 3 picks the third name.
                String[] mesName = getResources().getStringArray(R.array.mes_array);
                FontScaleParser ft = new FontScaleParser();
                int fl = ft.parseInt(cursor3.getString(cursor3.getColumnIndex("MES")));

                // Values that are not above zero are skipped, so such rows add no month.
                if (fl > 0) {
                    String nombreMes = mesName[fl - 1] + " " +
                            cursor3.getString(cursor3.getColumnIndex("ANO"));
                    mes.add(new MonthItem(nombreMes, fl, cursor3.getInt(cursor3.getColumnIndex("ID"))));
                }
            } while (cursor3.moveToNext());
        }
        cursor3.close();
    }

    /**
     * Returns the group's HORAS, or 0 when no group row is found.
     */
    public final int queryGroupHours(){
        String sh="SELECT HORAS FROM GROUPS WHERE ID="+this._groupId;
        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(sh);
        int hour=0;
        if (cursor.moveToFirst())
            hour=cursor.getInt(cursor.getColumnIndex("HORAS"));
        cursor.close();
        return hour;
    }

    /**
     * Order matters here. The IDs are stored first because loadData's queries read them, and only
     * then is the adapter built over the newly loaded lists. The views from onCreateView must
     * already exist.
     */
    public void bindStudent(ImageLoader imageLoader, String studentName, long studentId, String imgURL, long groupId) {
        this._studentId = studentId;
        this._groupId = groupId;
        try {
            // The photo is loaded only when there is both a URL and a loader; otherwise a default
            // icon is set on the photo view.
            if (!StringUtils2.isEmpty(imgURL) && imageLoader!=null) {
                imageLoader.loadImage(imgURL, this._studentPhoto);
            } else {
                AppUtils.setIconForView(getActivity(), this._studentPhoto);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            AppUtils.showOutOfMemoryError(getActivity(), e);
        }
        this._title.setText(studentName);
        loadData();
        // A new adapter replaces any previous one on every bind.
        this.mAdapter = new TermAdapter(getActivity(), this._terms, this._monthsByTerm);
        this._listview.setAdapter(this.mAdapter);
        mAdapter.notifyDataSetChanged();
        // The root view is made visible only after the data is bound.
        getView().setVisibility(View.VISIBLE);
    }
}
