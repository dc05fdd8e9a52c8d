package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Generic dialog to allow select some students.
 */
public class StudentSelectionDialog implements DialogInterface.OnClickListener {
    /** The context */
    public Context mContext;
    /** The view */
    public View mView;
    /** The course and group id */
    public long mGroupId;
    /** The term id */
    public long mTermId;
    /** Control element */
    public ListView mList;
    /** List adapter */
    public StudentAdapter mAdapter = null;
    /** Group spinner */
    public Spinner mCourseSpinner = null;
    /** Term spinner */
    public Spinner mTermSpinner = null;
    /** Current selected course */
    public int mCurrentCourse=0;
    /**
     * Receives the checked students when the positive button is pressed; it must not be null or
     * that click throws.
     */
    public SelectionListener mCallback;

    /**
     * Fixed at construction and never changed afterwards, unlike mGroupId, which tracks the
     * spinner.
     */
    public long mOtherGroupId;
    /**
     * Fixed at construction; together with mOtherGroupId it names the roster whose students are
     * left out of the list.
     */
    public long mOtherTermId;



    public static interface SelectionListener {
        public void onStudentsSelected(ArrayList<StudentItem> list, boolean reloadFromMainTable);
    }

    /**
     * Constructor
     * @param callback Called when finish selection
     * @param excludeGroupId The group id of students that do not appear in the list
     * @param excludeTermId The term id of students that do not appear in the list
     */
    public StudentSelectionDialog(SelectionListener callback,int excludeGroupId, int excludeTermId) {
        // mGroupId and mTermId start out equal to the excluded pair, so the spinners first
        // preselect that same group and term.
        mGroupId = (long)excludeGroupId;
        mTermId = (long)excludeTermId;
        mCallback = callback;
        mOtherGroupId = (long)excludeGroupId;
        mOtherTermId = (long)excludeTermId;
    }
    
    /**
     * Initialize the dialog. Calls the other init().
     * @param context The context; must be activity context and not application context
     */
    public void show(Context context) {
        // Always shows the filter spinners; call init(context, false) to hide them.
        init(context,true);
    }

    /**
     * Create view
     */
    public final void createView(boolean fillSpinners) {
        // Requires mContext, so init() must set it before this method runs.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Create main view getting more controls
        mView = inflater.inflate(R.layout.dialog_select_multiple_students, null);
        mList = (ListView)mView.findViewById(android.R.id.list);
        Button buttonAll = (Button)mView.findViewById(R.id.dialog_select_multiple_students_select_all);
        buttonAll.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View view )
            {
                checkAll ();
            }
        } );

        Button buttonNone = (Button)mView.findViewById(R.id.dialog_select_multiple_students_select_none);
        buttonNone.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View view )
            {
                uncheckAll ();
            }
        } );
        Spinner courseSchoolSpinner = (Spinner) mView
                .findViewById(R.id.fragment_attendance_filter_school);
        mCourseSpinner = (Spinner) mView
                .findViewById(R.id.fragment_attendance_filter_course);
        mTermSpinner = (Spinner) mView
                .findViewById(R.id.fragment_attendance_filter_term);
        // The spinners are only hidden here. Their listeners are still attached and their initial
        // selection can still reload the list.
        if (!fillSpinners) {
            mCourseSpinner.setVisibility(View.GONE);
            mTermSpinner.setVisibility(View.GONE);
        }
        final SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
        // This becomes the course whose groups and terms fill the other two spinners.
        mCurrentCourse = helper.getCurrentCourseId(mContext);
        // Fill course school spinner
        helper.fillCoursesSpinner(mContext, courseSchoolSpinner, mCurrentCourse);
        courseSchoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long courseId = helper.getSelectedSpinnerItemId(parent, position);
                // Reacts only to a real change of course, so the selection the spinner reports
                // after it is first filled does not reload anything.
                if(courseId != mCurrentCourse) {
                    // The id is narrowed to int, so it only matches the course ids the helper
                    // returns while they fit in an int.
                    mCurrentCourse = (int)courseId;
                    // Fill term spinner
                    helper.fillTermsSpinnerByCourse(mContext,mTermSpinner,0,mCurrentCourse);
                    // Regenerate classroom spinners in filter
                    Cursor ggcursor = DatabaseHelper.getInstance(mContext).query(helper.buildGroupsQueryForCourse(mCurrentCourse,true));
                    helper.fillSpinnerWithTitle(mContext, mCourseSpinner, ggcursor, mContext.getResources().getString(R.string.label_default_classrrom),0,"AULA");
                    // Refresh students                

                    mTermId=helper.getSelectedId(mTermSpinner);
                    mGroupId=helper.getSelectedId(mCourseSpinner);
                    Bundle args = new Bundle();
                    // Group id 0 is the default classroom entry placed by fillSpinnerWithLabel,
                    // and it switches the query to students that belong to no group.
                    if (mGroupId == 0) {
                        args.putBoolean("NO_GROUP",true);
                    } else {
                        args.putBoolean("NO_GROUP",false);
                    }
                    loadStudents(args);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fill classroom spinner related to school
        Cursor cursor = DatabaseHelper.getInstance(mContext).query(helper.buildGroupsQueryForCourse(mCurrentCourse,true));
        // Preselects mGroupId, which at this point is still the excluded group from the
        // constructor.
        helper.fillSpinnerWithTitle(mContext,mCourseSpinner,cursor,mContext.getResources().getString(R.string.label_default_classrrom),mGroupId,"AULA");
        mCourseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long groupId = helper.getSelectedSpinnerItemId(parent, position);
                // Skips the spinner's initial callback when it reports the group already held, and
                // so avoids a second reload.
                if(groupId != mGroupId) {
                    mGroupId = (int)groupId;
                    Bundle args = new Bundle();
                    if (mGroupId == 0) {
                        args.putBoolean("NO_GROUP",true);
                    } else {
                        args.putBoolean("NO_GROUP",false);
                    }
                    loadStudents(args);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fill terms spinner
        helper.fillTermsSpinnerByCourse(mContext,mTermSpinner,mTermId,mCurrentCourse);
        mTermSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long termId = helper.getSelectedSpinnerItemId(parent, position);
                // The NO_GROUP flag below depends on the current group, not on the term.
                if(termId != mTermId) {
                    mTermId = (int)termId;
                    Bundle args = new Bundle();
                    if (mGroupId == 0) {
                        args.putBoolean("NO_GROUP",true);
                    } else {
                        args.putBoolean("NO_GROUP",false);
                    }
                    loadStudents(args);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With null args the query always takes the group branch, even when mGroupId is 0.
        loadStudents(null);
        // Assign the empty view
        mList.setEmptyView(mView.findViewById(android.R.id.empty));
        // Assign list adapter
        mList.setAdapter(mAdapter);
    }
    
    /**
     * Builds the dialog
     */
    public final void applyStyle() {
        // Builds the dialog
        AppUtils.buildDialogWithListener(mContext,mView,this,R.string.label_dialog_title_select_multiple_students);
    }
    
    /**
     * Initialize the dialog
     * @param context The context; must be activity context and not application context
     * @param fillSpinners True means show the group and term filter spinners
     */
    public void init(Context context, boolean fillSpinners) {
        mContext = context;
        // Create view
        createView(fillSpinners);
        // Build the dialog
        applyStyle();
    }

    /**
     * Load data in the ListView
     * @param args Bundle passed if exists. Can be null
     */
    public final void loadStudents(Bundle args) {
        // Global preferences
        PreferencesStore preferences = PreferencesStore.getInstance(mContext);
        // Only get columns that we need
        final Cursor cursor = buildQuery(args,preferences);
        // Builds the adapter
        if(mAdapter == null) {
            // After the first load the same adapter is cleared and refilled, so the ListView keeps
            // a single adapter.
            mAdapter = new StudentAdapter(mContext,android.R.layout.select_dialog_multichoice);
        } else {
            mAdapter.clear();
            mList.clearChoices();
        }
        StudentItem item;
        // If number of records is grater than 0, sets values
        if(cursor.moveToFirst()) {
            do {
                // New item
                item = new StudentItem();
                // Sets the field values reading from the cursor
                item.id = cursor.getInt(cursor.getColumnIndex("ID"));
                // List of custom icons
                item.icon1 = cursor.getString(cursor.getColumnIndex("ICON1"));
                item.icon2 = cursor.getString(cursor.getColumnIndex("ICON2"));
                item.icon1Color = cursor.getInt(cursor.getColumnIndex("ICON1_COLOR"));
                item.icon2Color = cursor.getInt(cursor.getColumnIndex("ICON2_COLOR"));
                // Notes
                item.notes = cursor.getString(cursor.getColumnIndex("NOTES"));
                item.height = cursor.getInt( cursor.getColumnIndex ( "HEIGHT" ) );
                // In the no-group query SGID and ITACA_GRUPOID are the constant 0.
                item.groupRecordId = cursor.getLong(cursor.getColumnIndex("SGID"));
                item.itacaGroupId = cursor.getLong(cursor.getColumnIndex("ITACA_GRUPOID"));
                // Build full name
                item.displayName = 
                    AppUtils.formatFullName(preferences, 
                            cursor.getString(cursor.getColumnIndex("NAME")), 
                            cursor.getString(cursor.getColumnIndex("SURNAME")));
                // Add to the adapter
                mAdapter.add(item);
                // Next iteration
            } while(cursor.moveToNext());
        }
        // Close the cursor
        cursor.close();
    }
    
    /**
     * Query database
     * @param args Bundle passed into loadStudents()
     * @param preferences Global preferences
     * @return Cursor referencing to the result set
     */
    public final Cursor buildQuery(Bundle args,PreferencesStore preferences) {
        // Without args, or without the key, the method takes the group branch.
        boolean noGroup = false;
        if(args != null) {
            noGroup = args.getBoolean("NO_GROUP",false);
        }
        String query;
        // Build order by
        String orderBy = AppUtils.buildNameOrderClause(preferences, "NAME", 
                "SURNAME", mGroupId);
        if (noGroup) {
            // Students that belong to no group
            query = "SELECT S.NAME, S.SURNAME, S.ID, '' AS ICON1, '' AS ICON2"
                        +", '' AS NOTES, 0 AS ICON1_COLOR, 0 AS ICON2_COLOR"
                        +",  "+AppUtils.getDefaultStudentHeight(mContext)+" AS HEIGHT, 0 AS SGID, 0 AS ITACA_GRUPOID"
                        +" "
                        + " FROM STUDENT S "
                        + " WHERE S.ID NOT IN (SELECT STUDENTID FROM STUDENT_GROUP";
        } else {
            query = "SELECT S.NAME, S.SURNAME, S.ID, SG.ICON1, SG.ICON2"+
                    ", SG.NOTES, SG.HEIGHT, SG.ID AS SGID"
                            +", SG.ICON1_COLOR, SG.ICON2_COLOR"
                            +", SG.ITACA_GRUPOID"
                        +" "
                        + " FROM STUDENT S, STUDENT_GROUP SG "
                        + " WHERE SG.STUDENTID=S.ID AND SG.TERMID="+mTermId
                        + " AND SG.GROUPID="+mGroupId
                        + " AND S.ID NOT IN (SELECT SG2.STUDENTID FROM STUDENT_GROUP SG2 WHERE SG2.TERMID="+mOtherTermId
                        + " AND SG2.GROUPID="+mOtherGroupId;
        }
        // Closes the NOT IN subquery of either branch before ORDER BY.
        query += ") ORDER BY "+orderBy;
        Cursor cursor = DatabaseHelper.getInstance(mContext).query(query);

        return cursor;
    }

    /**
     * Handler for clicks on the dialog buttons
     * @param dialog The dialog interface
     * @param which The button clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_POSITIVE:
        {
            // New list for the checked students
            ArrayList<StudentItem> selectedStudents = new ArrayList<StudentItem>();
            // Gets the list of selected items
            SparseBooleanArray selected = mList.getCheckedItemPositions();
            // Checked positions are matched against the adapter's current order, so they must
            // refer to the list as it is now loaded.
            for(int i=0;i<mAdapter.getCount();i++) {
                if(selected.get(i)) {
                    // Only positions that are present and true in the SparseBooleanArray are kept;
                    // missing ones read as false.
                    selectedStudents.add((StudentItem)mAdapter.getItem(i));
                }
            }
            // Callback for add
            CheckBox checkBox = (CheckBox)mView.findViewById(R.id.dialog_add_students_reload_list_from_bd);
            // The checkbox state tells the listener whether to reload from the main table.
            mCallback.onStudentsSelected(selectedStudents, checkBox.isChecked());
            break;
            }
        // Negative and any other button close without calling the listener.
        case DialogInterface.BUTTON_NEGATIVE:
        default:
            break;
        } 
    }
    
    /**
     * Adapter class. It will use the layout we need
     */
    public class StudentAdapter extends ArrayAdapter<StudentItem> {
        public StudentAdapter(Context context,int layout) {
            super(context,layout);
        }
        /**
         * Returns a view with all items in the list
         * @param position The position of the item into list
         * @param convertView The view
         * @param parent The parent
         * @return View 
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View v = convertView;
            // Inflate only when the adapter have to create the row's view for the first time
            if(convertView == null) {
                viewHolder = new ViewHolder();
                // Create view
                // Inflate item layout
                v = View.inflate(mContext, android.R.layout.select_dialog_multichoice, null);
                // Gets references to the controls in the view
                viewHolder.nameView = ((TextView)v.findViewById(android.R.id.text1));
                // Store in the tag object
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
                v = convertView;
            }
            // Sets values for each control
            StudentItem item = getItem(position);
            viewHolder.nameView.setText(item.displayName);
            return v;
        }
        @Override
        public boolean hasStableIds() {
          // Declares stable ids, although item ids come from the default position-based getItemId.
          return true;
        }
    }
    
    /**
     * Holder for the visible controls in the view
     */
    public static class ViewHolder {
        public TextView nameView;        // Student name
    }
    
    /**
     * Checks all
     */
    public final void checkAll() {
        // Checks every row the ListView counts, which can include header and footer rows.
        for(int i=0;i<mList.getCount();i++) {
            mList.setItemChecked(i, true);
        }
    }
    
    /**
     * Unchecks all
     */
    public final void uncheckAll() {
        for(int i=0;i<mList.getCount();i++) {
            mList.setItemChecked(i, false);
        }
    }

    /**
     * Student item from database
     * 
     */
    public class StudentItem {
        /** Record Id */
        public int id;
        /** Display name */
        public String displayName;
        /** List of icons */
        public String icon1;
        public String icon2;
        public int icon1Color;
        public int icon2Color;
        /** Notes */
        public String notes;
        /** Height */
        public int height;
        /**
         * Holds SG.ID, or 0 for students outside any group.
         */
        public long groupRecordId;
        public long itacaGroupId;
    }
}
