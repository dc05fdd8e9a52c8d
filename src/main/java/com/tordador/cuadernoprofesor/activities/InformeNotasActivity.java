/*
 * Shows the students of the group stored in preferences and, when one is picked, that student's
 * grades for the chosen group and tab, grouped by term in an expandable list. Two spinners change
 * the shared groupId and tabId fields; each change hides the grade panel and reloads the student
 * list, and the grades are reloaded only when a student is shown again. loadGrades refills the
 * shared groupList and gradeMap in place, and a new GradeExpandableAdapter is then built over
 * those same objects. The imageLoader must exist before the student adapter draws rows, so
 * setupStudentList creates it first and runs last in onCreate, once every view has been looked up.
 */
package com.tordador.cuadernoprofesor.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.ChoiceDialog;
import unnamed.CommentDialog;
import unnamed.ContextWrapperFactory;
import unnamed.DatabaseHelper;
import unnamed.IconBuilder;
import unnamed.ImageLoader;
import unnamed.PreferencesStore;
import unnamed.SchoolSpinnerHelper;
import unnamed.StringUtils2;

/**
 * This class shows the students and the grades of each one of them.
 */
public class InformeNotasActivity extends AppCompatActivity implements CommentDialog.OnCommentSavedListener {
    /**
     * Gets a new GradeExpandableAdapter each time a student is shown. The spinner listeners never
     * detach that adapter; they only hide the surrounding grade_root panel.
     */
    public ExpandableListView gradeList;
    /**
     * Holds one TermGroup per run of equal TID values in the grade query, in query order. The same
     * list object is cleared and reused on each load and is handed by reference to the adapter.
     */
    public ArrayList groupList = null;
    /**
     * Maps a term name (TNAME) to that term's GradeEntry list, and LinkedHashMap keeps insertion
     * order. If two terms share a name, the later put replaces the earlier list, and both
     * TermGroup rows then look up the later list.
     */
    public Map gradeMap = null;
    public PreferencesStore prefs;
    /**
     * Read from preferences under "GROUPID" with default 1 and changed by the group spinner. Both
     * SQL queries filter on it.
     */
    public long groupId = 0l;
    /**
     * Read under "TABID" with default 1 and changed by either spinner. Only the grade query
     * filters on it; the student query ignores it.
     */
    public long tabId = 0l;

    /**
     * Created lazily in setupStudentList and used by showStudent and StudentAdapter.getView.
     * onDestroy flushes its cache and drops the reference.
     */
    public ImageLoader imageLoader;
    
    public StudentAdapter studentAdapter;
    
    /**
     * Index into studentAdapter of the student last shown, saved under "POSITION". -1 means no
     * student is selected.
     */
    public int selectedPosition = 0;
    

    @Override
    public void attachBaseContext(Context newBase) {
        // The locale helper may return null; in that case the unwrapped context is passed on, so
        // super never receives null.
        Context wrapped = AppUtils.applyStoredLocale(newBase, new ContextWrapperFactory());
        super.attachBaseContext(wrapped != null ? wrapped : newBase);
    }
    
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.informe_notas_layout);
        
        gradeList = (ExpandableListView) findViewById(R.id.informe_notas_list_notas);

        prefs = PreferencesStore.getInstance(getHostActivity());

        // Returning false leaves the child click unconsumed, so the list's default handling still
        // runs.
        gradeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long arg4) {
                // Acción que realizar cuando se hace click en un elemento hijo
                return false;
            }
        });


        // This local shadows the prefs field; both come from the same getInstance call with this
        // activity.
        PreferencesStore prefs = PreferencesStore.getInstance(getHostActivity());
        groupId = prefs.getInt("GROUPID", 1);
        tabId = prefs.getInt("TABID", 1);
        final SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
        // Configuramos el spinner de grupos
        Spinner spnGroups = (Spinner) findViewById(R.id.spnGroups);
        // Passes the stored groupId along with the white item layout. The final false argument is
        // forwarded unchanged.
        helper.fillGroupsSpinnerWithLayout(getHostActivity(), spnGroups, groupId, R.layout.spinner_white_item, false);

        Spinner spnTabs = (Spinner) findViewById(R.id.spnTabs);
        // The tab spinner is filled with the tabs of the stored group only, so its entries depend
        // on groupId being read first.
        helper.fillTabsSpinnerForGroup(getHostActivity(), spnTabs, tabId, R.layout.spinner_white_item_tab, groupId);
        spnTabs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                try {
                    long idTab = helper.getSelectedSpinnerItemId(parent, position);
                    // Si se ha cambiado la pestaña recargamos los datos
                    if (idTab != tabId) {
                        tabId = (int) idTab;
                        // Hides the grades of the previously shown student, since they belonged to
                        // the old tab. showStudent makes the panel visible again.
                        findViewById(R.id.grade_root).setVisibility(View.INVISIBLE);
                        studentAdapter.loadStudents();
                        studentAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });

        
        spnGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Changing the group refills the tab spinner with the new group's tabs and
                // reloads the student list.
                long newGroupId = helper.getSelectedSpinnerItemId(parent, position);
                // Si se ha cambiado el grupo
                if (newGroupId != groupId) {
                    groupId = (int) newGroupId;
                    // The old tabId is passed in, but it may not belong to the new group. The
                    // lines below therefore read back whichever tab the spinner now shows.
                    helper.fillTabsSpinnerForGroup(getHostActivity(), spnTabs, tabId, R.layout.spinner_white_item_tab, groupId);
                    int tabPosition = spnTabs.getSelectedItemPosition();
                    // getSelectedItemPosition returns -1 when the new group has no tabs, and in
                    // that case tabId keeps its old value. Otherwise tabId is synced here, so a
                    // later tab-spinner callback for that same tab finds equal ids and does not
                    // reload a second time.
                    if (tabPosition >= 0) {
                        tabId = (int) helper.getSelectedSpinnerItemId(spnTabs, tabPosition);
                    }
                    findViewById(R.id.grade_root).setVisibility(View.INVISIBLE);
                    studentAdapter.loadStudents();
                    studentAdapter.notifyDataSetChanged();
                }

            }


            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        setupStudentList(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // References are released after super.onDestroy. clear() empties the adapter's items
        // before the adapter itself is dropped.
        super.onDestroy();

        if (studentAdapter != null) {
            studentAdapter.clear();
            studentAdapter = null;
        }

        if(gradeList != null) {
            gradeList = null;
        }

        groupList = null;
        gradeMap = null;
        
        if (imageLoader != null) {
        	imageLoader.flushCache();
        	imageLoader = null;
        }
    }


    /**
     * @see androidx.fragment.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Saves the selection so setupStudentList can reopen the same student after the activity
    	// is recreated.
    	outState.putInt("POSITION", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Resolves the student at position, fills the header with the name and photo, loads the grades
     * and reveals the panel. getItem throws for a position outside the list, which is why the
     * restore path wraps this call in try.
     */
    public final void showStudent(int position) {
    	if (studentAdapter == null) return;
        String name = studentAdapter.getItem(position).name;
        TextView txtStudentName = (TextView) findViewById(R.id.txtStudentName);
        IconicsImageView imageView = (IconicsImageView) findViewById(R.id.imgStudent);
        // The default contact icon is set first, so a photo from a previously shown student is not
        // left behind when this student has no photo or while the image is loading.
        imageView.setIcon(new IconBuilder(getHostActivity()).icon(AppUtils.getContactIcon()));
        if (!StringUtils2.isEmpty(studentAdapter.getItem(position).photoUrl) && studentAdapter.getItem(position) != null) {
        	imageLoader.loadImage(studentAdapter.getItem(position).photoUrl, imageView); 
        }
        txtStudentName.setText(name);
        // Runs a database query and rebuilds the grade adapter every time a student is shown.
        showGradesForStudent(studentAdapter.getItem(position));
        findViewById(R.id.grade_root).setVisibility(View.VISIBLE);
    }
    
    
    public final void setupStudentList(Bundle savedInstanceState) {
    	// Created before the adapter below, because getView uses imageLoader as soon as rows are
    	// drawn.
    	if (imageLoader == null) imageLoader = ImageLoader.create(getHostActivity(), getSupportFragmentManager());        
        // The constructor runs loadStudents synchronously, so getCount is already valid on the
        // next lines.
        studentAdapter = new StudentAdapter();  
        // Starts as -1 on a fresh launch; only a saved bundle can restore a real position.
        selectedPosition = -1;
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("POSITION", -1);
        }
        try {
            // Si hay alguno seleccionado lo cargamos por defecto
            if (studentAdapter.getCount() > 0 && savedInstanceState != null) {
                if (selectedPosition >= 0) showStudent(selectedPosition);
            }
        } catch (Exception e) {

        }           
        ListView studentList = (ListView) findViewById(android.R.id.list);
        studentList.setAdapter(studentAdapter);
        // The empty view is shown when loadStudents finds no students in the group.
        studentList.setEmptyView(findViewById(android.R.id.empty));

        
        studentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is recorded after showStudent, so onSaveInstanceState stores the
                // student actually on screen.
                showStudent(position);
                selectedPosition = position;
            }
        });
    }

    /**
     * Rebuilds groupList and gradeMap from a single query for this student, group and tab, limited
     * to active courses (CU.ACTIVO=1). Rows are ordered by term id and then activity position, so
     * each term's rows come together and a change of TID starts a new term. For example, rows with
     * TID 5, 5, 7 yield two TermGroups, with lists of 2 and 1 entries.
     */
    public final void loadGrades(long studentId) {
        if (groupList != null)
            groupList.clear();
        if (gradeMap != null)
            gradeMap.clear();
        if (groupList == null)
            groupList = new ArrayList();

        if (gradeMap == null)
            gradeMap = new LinkedHashMap();

        DatabaseHelper db = DatabaseHelper.getInstance(getHostActivity());

        // Preparamos la consulta con el join
        PreferencesStore prefs = PreferencesStore.getInstance(getHostActivity());
        // groupId, tabId and studentId are numeric and concatenated straight into the SQL. The
        // text appended after buildStudentOrderBy starts with a comma, so the helper has to return
        // an ORDER BY clause that can be extended.
        String sqlQuery = "SELECT S.ID AS SID, S.NAME AS NAME, S.SURNAME AS SURNAME, "
                + "  A.TITLE, A.SUBTITLE, A.WIDTH, A.COLOR AS ACOLOR, A.ID AS AID, A.GRADETYPEID, A.SYMBOLGRADEID, A.COLORGRADEID, "
                + " C.GRADE, C.NOTES, C.ID AS CID, C.GRADETEXT, "
                + " C.ICON_COLOR, SG.ID AS STUDENT_GROUPID, "
                + "  A.NOTES AS ANOTES, SG.NOTES AS SNOTES, C.NOTES AS CNOTES, GT.TYPE AS TYPE, GT.MAX, A.DECIMALS, A.ROUND_TYPE, "
                + "  T.NAME AS TNAME, T.ID AS TID, "
                + " CG.TIPO_VALOR FROM (CELL C, ACTIVITY A, STUDENT_GROUP SG, STUDENT S, "
                + " GROUPS G, GRADE_TYPE GT, TERM T, CURSO CU) LEFT JOIN COLOR_GRADE CG ON CG.ID=A.COLORGRADEID WHERE C.STUDENTID=S.ID AND C.ACTIVITYID=A.ID"
                + " AND SG.GROUPID=A.GROUPID AND SG.STUDENTID=S.ID AND G.ID=SG.GROUPID AND GT.ID=A.GRADETYPEID AND SG.TERMID=A.TERMID AND A.TERMID=T.ID AND CU.ID=T.CURSOID AND CU.ACTIVO=1 "
                + "  AND A.GROUPID=" + groupId + " AND A.TABID=" + tabId + " AND S.ID="+ studentId +

                AppUtils.buildStudentOrderBy(prefs, groupId) + ", T.ID,  A.POSITION;";
        Cursor c = db.query(sqlQuery);

        // -1 as the starting id makes the first row open a new term, provided no term id is -1.
        int id = -1;
        if (c.moveToFirst()) {
            // Starts as null and is assigned on the first row, because that row always differs
            // from the -1 sentinel.
            ArrayList subList = null;
            do {

                if (id != c.getInt(c.getColumnIndex("TID"))) {
                    id = c.getInt(c.getColumnIndex("TID"));
                    subList = new ArrayList();
                    String eval = c.getString(c.getColumnIndex("TNAME"));
                    // STUDENT_GROUPID is taken from the first row of each term and later lets the
                    // comment dialog address this student's membership in that term.
                    groupList.add(new TermGroup(eval, c.getLong(c.getColumnIndex("STUDENT_GROUPID")), groupId, id));
                    gradeMap.put(eval, subList);
                }
                GradeEntry grade = new GradeEntry();
                grade.title = c.getString(c.getColumnIndex("TITLE"));
                grade.subtitle = c.getString(c.getColumnIndex("SUBTITLE"));
                grade.grade = c.getString(c.getColumnIndex("GRADE"));
                grade.gradeText = c.getString(c.getColumnIndex("GRADETEXT"));
                grade.type = c.getInt(c.getColumnIndex("TYPE"));
                // Color is derived from the grade text, the activity's color scale id, its
                // TIPO_VALOR (from the LEFT JOIN, so it can be NULL) and the grade type's MAX.
                grade.color = AppUtils.getColorForGrade(getHostActivity(), grade.grade, c.getLong(c.getColumnIndex("COLORGRADEID")), c.getInt(c.getColumnIndex("TIPO_VALOR")), c.getDouble(c.getColumnIndex("MAX")));
                // The unaliased NOTES column is the cell's notes; the activity and student-group
                // notes are aliased ANOTES and SNOTES.
                grade.notes = c.getString(c.getColumnIndex("NOTES"));
                grade.cellId = c.getLong(c.getColumnIndex("CID"));
                grade.roundType = c.getInt(c.getColumnIndex("ROUND_TYPE"));
                grade.decimals = c.getInt(c.getColumnIndex("DECIMALS"));
                grade.iconColor = c.getInt(c.getColumnIndex("ICON_COLOR"));
                grade.activityId = c.getLong(c.getColumnIndex("AID"));
                grade.studentId = c.getLong(c.getColumnIndex("SID"));

                subList.add(grade);

            } while (c.moveToNext());

        }
        // Closed on both paths, including when the query returns no rows.
        c.close();
    }

    public final AppCompatActivity getHostActivity() {
        // Returns the outer activity, which lets inner classes and listeners reach it without
        // using this, since there this would mean the inner object.
        return InformeNotasActivity.this;
    }

    public void showGradesForStudent(StudentItem item) {
        loadGrades(item.studentId);
        // The adapter receives the same groupList and gradeMap objects that loadGrades just
        // refilled.
        GradeExpandableAdapter listAdapter = new GradeExpandableAdapter(getHostActivity(), groupList, gradeMap);
        gradeList.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }
    

    /**
     * Group rows are terms. Child rows are that term's GradeEntry objects, found by looking up the
     * term's name in the map.
     */
    public class GradeExpandableAdapter extends BaseExpandableListAdapter {

        public ArrayList terms;
        public Context context;
        public Map gradesByTerm;


        public GradeExpandableAdapter(Context context, ArrayList termList, Map gradesByTerm) {

            this.context = context;
            this.terms = termList;
            this.gradesByTerm = gradesByTerm;

        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        public TermGroup getGroup(int groupPosition) {
            return (TermGroup) terms.get(groupPosition);
        }


        public Object getChild(int groupPosition, int childPosition) {
            ArrayList subGradeList = (ArrayList) gradesByTerm.get(getGroup(groupPosition).name);
            return subGradeList.get(childPosition);
        }


        /**
         * Ids are plain positions, which matches hasStableIds returning false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }


        /**
         * Reads the entry's fields, reuses or inflates the row, and then resets every view whose
         * state depends on the entry. Rows are recycled, so a row that last showed an icon or a
         * color must be set back explicitly.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final String title = ((GradeEntry) getChild(groupPosition, childPosition)).title;
            final String subtitle = ((GradeEntry) getChild(groupPosition, childPosition)).subtitle;
            final String grade = ((GradeEntry) getChild(groupPosition, childPosition)).grade;
            final int type = ((GradeEntry) getChild(groupPosition, childPosition)).type;
            final int color = ((GradeEntry) getChild(groupPosition, childPosition)).color;
            final String notes = ((GradeEntry) getChild(groupPosition, childPosition)).notes;
            int decimals = ((GradeEntry) getChild(groupPosition, childPosition)).decimals;
            int roundType = ((GradeEntry) getChild(groupPosition, childPosition)).roundType;
            final String gradeText = ((GradeEntry) getChild(groupPosition, childPosition)).gradeText;
            int iconColor = ((GradeEntry) getChild(groupPosition, childPosition)).iconColor;
            final long activityId = ((GradeEntry) getChild(groupPosition, childPosition)).activityId;
            final long studentId = ((GradeEntry) getChild(groupPosition, childPosition)).studentId;
            GradeViewHolder viewHolder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.grade_item, null);
                viewHolder = new GradeViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtGradeTitle);
                viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.txtGradeSubtitle);
                viewHolder.gradeView = (TextView) convertView.findViewById(R.id.txtGradeValue);
                viewHolder.notesView = (TextView) convertView.findViewById(R.id.txtNotes);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GradeViewHolder) convertView.getTag();
            }

            // For example, title "Exam" with subtitle "Unit 2" becomes "Exam\n (Unit 2)".
            String myTitle = title;
            if (!StringUtils2.isEmpty(subtitle)) {

                myTitle = title + "\n (" + subtitle + ")";

            }
            viewHolder.titleView.setText(myTitle);

            // Revisamos el tipo para mostrar su texto
            String[] types = getHostActivity().getResources().getStringArray(R.array.type_array);
            // type is used as an index into type_array, so it must lie within the bounds of that
            // array.
            viewHolder.subtitleView.setText(types[type]);
            // Defaults for a recycled row: text shown and icon hidden. The type 4 branch below may
            // reverse this.
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.gradeView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageDrawable(null);

            viewHolder.gradeView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Si se pulsa sobre la nota permitimos cambiarla directamente
                    try {
                        // For type 7, a choice dialog opens for this student and activity; every
                        // other type just shows the grade text in a Snackbar.
                        if (type == 7) {

                            ChoiceDialog choiceDialog = new ChoiceDialog(InformeNotasActivity.this, studentId, activityId);
                            choiceDialog.show();
                        } else {
                            Snackbar.make(v, grade, Snackbar.LENGTH_LONG).setBackgroundTint(AppUtils.getAccentColor(InformeNotasActivity.this))
                                    .setTextColor(Color.WHITE).show();
                        }

                    } catch (Exception e) {
                        // If the dialog or the Snackbar fails, the grade is shown in a toast
                        // instead.
                        e.printStackTrace();
                        // Siempre podemos mostrar una notificación a lo bruto
                        AppUtils.showToastShort(InformeNotasActivity.this, grade);
                    }

                }
            });

            

            // Types other than 3, 4 and 6 are rounded using the activity's decimals and round
            // type. An empty grade shows "-" for every type.
            if (type != 4 && type != 3 && type != 6) {

                viewHolder.gradeView.setText(!StringUtils2.isEmpty(grade) ? AppUtils.roundNumber(grade, decimals, roundType) : "-");
            } else {
                // En este caso pondremos cualquiera de los textos
                viewHolder.gradeView.setText(!StringUtils2.isEmpty(grade) ? grade : "-");
                // Si es un icono ponemos el icono en lugar del texto
                if (type == 4 && !StringUtils2.isEmpty(grade)) {

                    // Type 4 with a grade swaps the text for an icon named by gradeText and tinted
                    // with iconColor.
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                    viewHolder.gradeView.setVisibility(View.GONE);

                    viewHolder.iconView.setImageDrawable(new IconBuilder(InformeNotasActivity.this).iconName(gradeText).color(iconColor).size(AppUtils.pixelsToDp(InformeNotasActivity.this, R.dimen.size_outrecyclerview_square)));

                    viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                        // Show message for icon nota
                        public void onClick(View v) {

                            try {
                                Snackbar.make(v, grade, Snackbar.LENGTH_LONG).setBackgroundTint(AppUtils.getAccentColor(InformeNotasActivity.this)).setTextColor(Color.WHITE).show();

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Siempre podemos mostrar una notificación a lo bruto
                                AppUtils.showToastShort(InformeNotasActivity.this, grade);
                            }

                        }
                    });
                }
                // Si es nrsv ponemos el texto del combo box
                if (type == 3 && !StringUtils2.isEmpty(grade)) {
                    // Type 3 with a grade shows gradeText instead of the raw grade written just
                    // above.
                    viewHolder.gradeView.setText(gradeText);
                }

            }
            // The text color is reset to black when the grade is empty, because a recycled row may
            // still carry the previous entry's color.
            if (!StringUtils2.isEmpty(grade)) {
                viewHolder.gradeView.setTextColor(color);
            } else {
                viewHolder.gradeView.setTextColor(Color.BLACK);
            }

            if (!StringUtils2.isEmpty(notes)) {
                // INVISIBLE rather than GONE keeps the notes area's space, so the row height does
                // not depend on whether notes exist.
                viewHolder.notesView.setVisibility(View.VISIBLE);
                viewHolder.notesView.setText(notes);
            } else {
                viewHolder.notesView.setVisibility(View.INVISIBLE);
            }

            // Si se ha activado la opcion de alternar colores
            if (prefs.getDefaultBoolean(getHostActivity(), 3)) {
                if (childPosition % 2 != 0) {
                    convertView.setBackgroundResource(R.color.zebra_color);

                } else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }

            }

            return convertView;

        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        public int getChildrenCount(int groupPosition) {
            ArrayList subGradeList = (ArrayList) gradesByTerm.get(getGroup(groupPosition).name);
            // Uses the same name lookup as getChild, so the count matches the list that getChild
            // indexes into.
            return subGradeList.size();
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        public int getGroupCount() {
            return terms.size();
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }


        /**
         * Draws a term header in bold and attaches a comments button bound to that term's
         * TermGroup. No view holder is used, so the views are looked up on each call.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            final TermGroup item = getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.evaluation_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.txtEvaluationName);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setText(item.name);
            ImageView commentsButton = (ImageView) convertView.findViewById(R.id.btnTermComments);

            commentsButton.setOnClickListener(new View.OnClickListener() {

                
                public void onClick(View v) {

                    // Passes the activity as the save listener and the term's studentGroupId as
                    // the record to comment on; onResult then receives the dialog's result.
                    CommentDialog dialog = new CommentDialog(getHostActivity(), InformeNotasActivity.this, item.studentGroupId);
                    dialog.show();

                }
            });

            return convertView;
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        public boolean hasStableIds() {
            return false;
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
    }

    /**
     * This is temporary class to fill the expandable list view.
     * 
     */
    public class TermGroup {


        public String name;
        /**
         * Holds STUDENT_GROUPID from the first grade row of the term; the comment dialog uses it.
         */
        public long studentGroupId;
        public long groupId;
        public long termId;

        /**
         * Create new group.
         * 
         * @param name The name of the term.
         * @param studentGroupId The id of the student in the group.
         * @param groupId The id of the group.
         * @param termId The id of the term.
         */
        public TermGroup(String name, long studentGroupId, long groupId, long termId) {
            this.name = name;
            this.groupId = groupId;
            this.termId = termId;
            this.studentGroupId = studentGroupId;
        }


    }

    /**
     * This is temporary class to fill the expandable list view.
     * 
     */
    public class GradeEntry {
        public String title;
        public String subtitle;
        public String grade;
        public String gradeText;
        /**
         * Stays 0 until loadGrades assigns the computed color. getChildView applies it only when
         * the grade is not empty.
         */
        public int color = 0;
        public long cellId;
        public String notes;
        public long activityId;
        public long studentId;
        /**
         * GRADE_TYPE.TYPE selects the label in type_array and the display branch in getChildView:
         * 3, 4, 6 and 7 each get special handling.
         */
        public int type;
        public int decimals;
        public int roundType;
        public int iconColor;

    }
    
    
    public class StudentItem {
    	/**
    	 * The SID used by loadGrades to filter the grade query.
    	 */
    	public long studentId;
        public String name;
        public String photoUrl;
    }
    
    
    
    
    /**
     * Kept in each grade row's tag, so a recycled row skips the findViewById calls.
     */
    public static class GradeViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public TextView gradeView;
        public TextView notesView;
        public ImageView iconView;

    }
    
    /**
     * Kept in each student row's tag for the same reason.
     */
    public static class StudentViewHolder {
    	public TextView numberView;
        public TextView nameView;
        public IconicsImageView photoView; 

    }
    
    
    public class StudentAdapter extends ArrayAdapter<StudentItem> {
        public StudentAdapter() {
            // Loads the students immediately, using the groupId the activity holds at construction
            // time.
            super(getHostActivity(), R.layout.student_item);
            loadStudents();
        }

        /**
         * Replaces the adapter contents with the students of the current group, in the order
         * buildStudentOrderBy gives. DISTINCT is needed because STUDENT_GROUP has a row per term,
         * so a student in several terms would otherwise appear several times.
         */
        public final void loadStudents() {
            DatabaseHelper db = DatabaseHelper.getInstance(getHostActivity());

            // Preparamos la consulta con el join
            PreferencesStore prefs = PreferencesStore.getInstance(getHostActivity());
            String sqlQuery = "SELECT DISTINCT S.ID AS SID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO "
                    + "  FROM  STUDENT_GROUP SG, STUDENT S"
                    + " WHERE SG.GROUPID=" + groupId
                    + " AND SG.STUDENTID=S.ID  "
                    + AppUtils.buildStudentOrderBy(prefs, groupId);
            Cursor c = db.query(sqlQuery);

            // Cleared before the cursor is read, so a group with no students leaves an empty list
            // and the empty view appears.
            this.clear();

            if (c.moveToFirst()) {

                // Title and visualization
                boolean viewAttendance = AppUtils.isAttendanceView(prefs);
                do {
                    StudentItem item = new StudentItem();

                    item.studentId = c.getLong(c.getColumnIndex("SID"));
                    item.name = AppUtils.formatNameWithVisualization(prefs, c.getString(c.getColumnIndex("NAME")), c.getString(c.getColumnIndex("SURNAME")), viewAttendance);

                    item.photoUrl = c.getString(c.getColumnIndex("PHOTO"));
                    add(item);


                } while (c.moveToNext());
            }
            c.close();
            // Tells the list the contents changed. This also covers the reload calls made from the
            // spinner listeners.
            notifyDataSetChanged();
        }

        /**
         * Fills a student row with its 1-based number, name and photo, reusing the holder kept in
         * the row tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            StudentViewHolder holder = null;
            
            if (row == null) {
                // If it´s necessary, create the view
                LayoutInflater inflater = getHostActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.student_item, null);

                holder = new StudentViewHolder();

                holder.numberView = (TextView) row.findViewById(R.id.txtStudentNumber);
                holder.nameView = (TextView) row.findViewById(R.id.txtStudentItemName);
                holder.photoView = (IconicsImageView) row.findViewById(R.id.student_photo);

                row.setTag(holder);


            } else {
                // If there is one, use the viewHolder pattern to get the views
                holder = (StudentViewHolder) row.getTag();

            }

            // Introducimos los datos
            holder.numberView.setText(position + 1 + "");
            // position + 1 is evaluated before the string concatenation, so position 0 shows "1".
            holder.nameView.setText(getItem(position).name);
            
            // Si lleva foto la ponemos si no el icono
            try {
	            // Loads the photo when a path is stored and otherwise sets the default icon. An
	            // OutOfMemoryError raised during this step is reported instead of crashing the
	            // list.
	            if (!StringUtils2.isEmpty(getItem(position).photoUrl)) {
	            	
	            	imageLoader.loadImage(getItem(position).photoUrl, holder.photoView);

	            } else {
	            	AppUtils.setIconForView(getHostActivity(), holder.photoView);
	            	
	            }
        } catch (OutOfMemoryError e) {
            AppUtils.showOutOfMemoryError(getHostActivity(), e);
        }

            return row;
        }
    }


    

    /**
     * Callback from the comment dialog.
     */
    @Override
    public void onResult(boolean result) {

    }
}
