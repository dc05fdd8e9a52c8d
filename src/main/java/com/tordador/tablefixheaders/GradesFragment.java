/*
 * Runs a grade sheet screen: a fixed-header table (TableFixHeaders) shows students as rows and
 * activities as columns for the group, term and tab picked in three spinners, and each change made
 * here is written to SQLite tables (STUDENT, STUDENT_GROUP, ACTIVITY, CELL, GROUP_TERM,
 * COMENTARIOS_ALUMNOS) before the grid is told about it. The current group, term and tab IDs live
 * inside the grid; this fragment reads and writes them through getGroupId5, getTermId2, getTabId
 * and the matching setters, restores them in onCreateView, persists them in onPause and
 * onSaveInstanceState, and reloads everything through refreshGrid. Dialogs report back through
 * listener callbacks and through onActivityResult request codes, while AsyncTasks copy imported
 * activities and students into the sheet on screen. The grid must be found in onCreateView before
 * restoreState runs, because each ID setter does nothing while the grid is null.
 */
package com.tordador.tablefixheaders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordador.cuadernoprofesor.MainActivity;
import com.tordador.tablefixheaders.adapters.ActivityDataObject;
import com.tordador.utilidades.views.CircleImageView;
import com.chinalwb.are.AREditText;
import com.chinalwb.are.R;
import com.chinalwb.are.styles.toolbar.ARE_ToolbarDefault;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import unnamed.AddColumnDialog;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BitmapLoader;
import unnamed.BodyCellView;
import unnamed.CellContextMenuInfo;
import unnamed.CellWrapper;
import unnamed.ColumnInfo;
import unnamed.ColumnPickerDialog;
import unnamed.DatabaseHelper;
import unnamed.DateUtils;
import androidx.documentfile.provider.DocumentFile;
import unnamed.ExportDialogFragment;
import unnamed.FileStorageHelper;
import unnamed.FontScaleParser;
import unnamed.GroupCellView;
import unnamed.HeaderColumnCellView;
import unnamed.IconBuilder;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.PremiumInterface;
import unnamed.RadialMenu;
import unnamed.RichEditorHelper;
import unnamed.SchoolSpinnerHelper;
import unnamed.ShowcaseHelper;
import unnamed.SpinnerItem;
import unnamed.StringUtils2;
import unnamed.StudentSelectionDialog;
import unnamed.SubtitleHost;

/**
 * Serves as the listener for the add-column, student-selection, column-picker and date-picker
 * dialogs, so their results arrive in the overridden callbacks below rather than in separate
 * listener classes.
 */
public class GradesFragment extends Fragment implements AddColumnDialog.ColumnListener,
        StudentSelectionDialog.SelectionListener, ColumnPickerDialog.ColumnPickerListener,
        DatePickerDialog.OnDateSetListener 
{
    /**
     * Host activity cast in onAttach; handed to the paywall dialogs whenever a free limit or a
     * premium-only action is hit.
     */
    public PremiumInterface premiumListener;
    /**
     * The grid; null until onCreateView finds it in the layout, and every ID getter and setter
     * below checks for that before touching it.
     */
    public TableFixHeaders tableFixHeaders = null;
    public final int initialMode = 6;

    /**
     * Set by takePhoto, pickPhotoFromGallery or pickImageFromDocuments and called back from
     * onActivityResult with the resulting path; cleared in onDestroy.
     */
    public PicCallback mPictureCaller = null;

    /**
     * Receives a picture location once onActivityResult has resolved a camera, gallery or document
     * result; the string may be a file path or a URI string.
     */
    public interface PicCallback{
        public void setPic(String url);
    }

    /**
     * Receives the output URI of a crop result, which onActivityResult handles under request code
     * 69.
     */
    public interface CropCallback{
        public void onCropped(Uri uri);
    }
    /**
     * File path returned when the camera is launched; read back in onActivityResult under request
     * code 2 and used as the fallback when copying to the photo folder fails.
     */
    public String photoPath = null;
    public boolean premium = false;
    /**
     * Once true, checkBirthdays returns early; saved under DESCARTARCUMPLE so it survives
     * recreation of the fragment.
     */
    public boolean discardBirthday = false;
    /**
     * Date label of the add-student dialog; onDateSet writes the formatted picked date here, so it
     * points at the label of the dialog opened last.
     */
    public TextView textFechaNacimiento = null;
    /**
     * Birth date chosen for a new student; reset to null each time the add-student dialog opens,
     * and while null no DOB column is written and the picker opens on today.
     */
    public Calendar cumple = null;
    /**
     * Photo view of the add-student dialog; onActivityResult under code 100 puts the scaled bitmap
     * in it and stores the path in its tag, which saveNewStudent reads as the photo.
     */
    public IconicsImageView photoView = null;
    /**
     * Text filter passed to the grid when columns are added and data is reloaded; cleared when the
     * group changes and kept across recreation under FILTER.
     */
    public String filter = null;
    /**
     * Radial menu built in setupSpeedDial; each of its items closes it before acting.
     */
    public RadialMenu speedDial = null;
    /**
     * Read in onCreateView from default boolean preference 11 and exposed through isCanSync.
     */
    public boolean canSync = true;
    /**
     * Callback for crop results; when it is null as a crop result arrives, the result is only
     * logged.
     */
    public CropCallback mImageCropCaller = null;

    public GradesFragment() {
    }
    
    /**
     * Dialog callback with the IDs of activities to import; the copying runs in AddActivitiesTask
     * so a progress dialog stays up while rows are inserted.
     */
    @Override
    public void onImportActivities(ArrayList items, boolean _copyGrades) {
        // let's start the async task
        new AddActivitiesTask(items,_copyGrades).execute();

    }

    /**
     * Copies existing activities (columns) into the current group, term and tab. For each source
     * ID it inserts a new ACTIVITY row with the source's settings, records the old-to-new ID pair
     * in idMap, and then fills the new column's cells, either directly on the worker thread when
     * the source belongs to the same group, or by adding the column to the grid on the UI thread
     * first when it comes from another group.
     */
    public class AddActivitiesTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog = null;
        /**
         * Whether grades, icons and colours of the source cells are carried into the copies, or
         * only empty cells are created.
         */
        public boolean copyGrades = false;
        /**
         * Set when cells were written so onPostExecute reloads the grid; also set from the
         * runnable posted to the UI thread.
         */
        public boolean needsRefresh = false;
        /**
         * Maps each source activity ID to the row ID of its copy.
         */
        public HashMap idMap = new HashMap<Long, Long>();
        public ArrayList items;
        /**
         * Activity captured at construction, so the worker loop can reach the database without
         * calling getActivity off the UI thread.
         */
        private final FragmentActivity hostActivity;

        /**
         * Must be constructed while the fragment is attached, since getActivity is captured here
         * once and used by every later step.
         */
        public AddActivitiesTask(ArrayList _items, boolean _copyGrades) {
            super();
            this.items = _items;
            this.copyGrades = _copyGrades;
            this.hostActivity = getActivity();

        }
        
        /**
         * Returns the GROUPID of one ACTIVITY row, or 0 when no row has that ID; the ID is
         * concatenated into the SQL as a number.
         */
        public final long getActivityGroupId(long id){
            Cursor c = DatabaseHelper.getInstance(hostActivity).query("SELECT GROUPID FROM ACTIVITY WHERE ID=" + id);
            long groupId = 0;
            if (c.moveToFirst()){
                groupId = c.getLong(c.getColumnIndex("GROUPID"));
            }
            c.close();

            return groupId;
        }
        /**
         * Fills a newly inserted activity with cells in two passes. First it inserts one cell per
         * cell of the source activity, with the same student and, when copyValues is true, the
         * same grade, grade text, icons and colours. Then it inserts empty cells for students
         * enrolled in groupId and termId that had no cell in the source. Example: a source with
         * cells for students 1 and 2, in a group holding students 1, 2 and 3, yields three cells
         * for the new activity, the third one empty.
         */
        public final void copyCellsForActivity(long sourceId, final long newId, boolean copyValues, long groupId, long termId){

            // insertamos los estudiantes del grupo
            Cursor cursorCell = DatabaseHelper.getInstance(hostActivity)
                    .query("SELECT * FROM CELL WHERE ACTIVITYID=" + sourceId);
            // An empty source activity skips the first pass; the second pass then creates a cell
            // for every enrolled student.
            if (cursorCell.moveToFirst()) {
                // One ContentValues object is reused across rows and cleared each pass so keys of
                // the previous cell never carry over into the next insert.
                ContentValues values2 = new ContentValues();
                do {
                    values2.clear();

                    values2.put("STUDENTID", cursorCell.getLong(cursorCell.getColumnIndex("STUDENTID")));
                    values2.put("ACTIVITYID", newId);

                    // Without copyValues the copy keeps only its student and activity keys, so the
                    // insert leaves grades, icons and colours unset.
                    if (copyValues) {
                        values2.put("GRADE", cursorCell.getString(cursorCell.getColumnIndex("GRADE")));
                        values2.put("GRADETEXT", cursorCell.getString(cursorCell.getColumnIndex("GRADETEXT")));
                        values2.put("ICON1", cursorCell.getString(cursorCell.getColumnIndex("ICON1")));
                        values2.put("ICON2", cursorCell.getString(cursorCell.getColumnIndex("ICON2")));
                        values2.put("ICON1_COLOR", cursorCell.getInt(cursorCell.getColumnIndex("ICON1_COLOR")));
                        values2.put("ICON2_COLOR", cursorCell.getInt(cursorCell.getColumnIndex("ICON2_COLOR")));

                        values2.put("COLOR", cursorCell.getInt(cursorCell.getColumnIndex("COLOR")));
                        values2.put("ICON_COLOR", cursorCell.getInt(cursorCell.getColumnIndex("ICON_COLOR")));
                    }

                    
                    DatabaseHelper.getInstance(hostActivity).insertRow("CELL", values2);

                }while (cursorCell.moveToNext());
            }
            cursorCell.close();

            /* ahora comprobamos si falta algun alumno */
            Cursor cursorAlumnos = DatabaseHelper.getInstance(hostActivity).query("SELECT STUDENTID" +
                            " FROM STUDENT_GROUP WHERE GROUPID=" + groupId + " AND TERMID="+ termId +
                            " AND STUDENTID NOT IN (SELECT STUDENTID FROM CELL WHERE ACTIVITYID="+ sourceId +")");
            
            // The subquery picks students of this group and term that the source activity has no
            // cell for; each one gets a bare cell for the new activity.
            if (cursorAlumnos.moveToFirst()) {
                ContentValues values2 = new ContentValues();
                do {
                    values2.clear();

                    values2.put("STUDENTID", cursorAlumnos.getLong(cursorAlumnos.getColumnIndex("STUDENTID")));
                    values2.put("ACTIVITYID", newId);

                    
                    DatabaseHelper.getInstance(hostActivity).insertRow("CELL", values2);

                }while (cursorAlumnos.moveToNext());
            }
            cursorAlumnos.close();

        }
        
        /**
         * For each source ID it loads the source activity, builds an ACTIVITY row in the current
         * group, term and tab from its fields and inserts it. The copy's group is always the
         * current one, so comparing the two GROUPIDs tells whether the source came from this
         * group: if so the cells are copied here on the worker thread; otherwise the column is
         * added to the grid on the UI thread and, when grades are copied, destination cells
         * matching each source cell's student are updated from the source.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            long groupId;
            long termId;

            ContentValues values = new ContentValues();

            
                // Items are processed in list order, one insert per source activity.
                for (int x = 0; x< items.size(); x++) {
                    values.clear();

                    // Items hold boxed Long IDs; any other element type fails this cast and ends
                    // the loop with an exception.
                    final long activityId = (Long) items.get(x);
                    final ActivityDataObject activity = ActivityDataObject.load(hostActivity, activityId);

                    // Group, term and tab are read from the grid on each iteration, so every copy
                    // lands in the sheet currently on screen.
                    groupId = getGroupId5();
                    termId = getTermId2();
                    
                    values.put("GROUPID", groupId);
                    values.put("TERMID", termId);
                    values.put("TABID", getTabId());

                    
                    values.put("TITLE", activity.title);
                    values.put("SUBTITLE", activity.subtitle);

                    // Symbol and colour grade IDs of 0 are left out of the insert, so the new row
                    // gets no 0 reference in those columns.
                    if (activity.symbolGradeId != 0){
                        values.put("SYMBOLGRADEID", activity.symbolGradeId);
                    }
                    if (activity.colorGradeId != 0){
                        values.put("COLORGRADEID", activity.colorGradeId);
                    }

                    values.put("GRADETYPEID", activity.gradeTypeId);
                    values.put("WIDTH", activity.width);
                    values.put("HIDDEN", activity.hidden);
                    values.put("COLOR", activity.color);
                    values.put("ICON1", activity.icon1);
                    values.put("ICON2", activity.icon2);
                    values.put("NOTES", activity.notes);

                    values.put("ICON1_COLOR", activity.icon1Color);
                    values.put("ICON2_COLOR", activity.icon2Color);
                    values.put("SHOW_PERCENTAGE", activity.showPercentage);

                    values.put("LOCKED", activity.locked);
                    values.put("DECIMALS", activity.decimals);
                    values.put("ROUND_TYPE", activity.roundType);
                    values.put("POSITION", activity.position);

                    // insertRow returns the new row ID, which becomes the column's ID on the
                    // loaded object and the target of the cell copy.
                    final long newId = DatabaseHelper.getInstance(hostActivity).insertRow("ACTIVITY", values);
                    activity.activityId = newId;

                    // guardamos en un hashmapo los ids de originales/copiados para poder acceder
                    // a ellos si despues estamos copiando los valores de las notas
                    idMap.put(activityId, newId);

                    // si la actividad origen es del mismo grupo, copiamos las celdas directamente;
                    // en otro caso se añade la columna desde el hilo de la interfaz
                    if (getActivityGroupId(activityId) == getActivityGroupId(newId)){
                        // Same group: the enrolled students already match, so cells are copied
                        // with optional grades and any missing students are filled in.
                        copyCellsForActivity(activityId, newId, copyGrades, groupId, termId);
                        needsRefresh = true;
                    }else{

                        // Skips the UI work once the fragment is detached; the ACTIVITY row
                        // inserted above stays in the database.
                        if (getActivity() == null) continue;
                        // The grid's views can only be changed on the UI thread, so adding the
                        // column and copying grades run in this posted runnable.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Adds the column for the copy; the activity object already
                                // carries the new ID set above.
                                addActivityToGrid(activity);                           


                                if (copyGrades) {
                                    // Only updates existing rows: a destination cell receives a
                                    // source cell's values when both belong to the same student.
                                    copyCellsToActivity(activityId, newId);                                    
                                    needsRefresh = true;
                                }
                            }
                        });

                    }

                }

            return null;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the loop starts.
            Logger.info("AddImportColumnsTask onPreExecute()");
            // Shows an indeterminate, non-cancellable spinner; a failure while building it is
            // printed and the copy still runs.
            try {
                // prepare the progress dialog
                progressDialog = new ProgressDialog(getActivity());

                // warn the user as it could take some time

                progressDialog.setMessage(getActivity().getResources().
                        getString(R.string.copying_students));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Dismisses the progress dialog, then, only while the host activity is alive, reports how
         * many items were processed and reloads the grid when any cells were written.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                // dimiss the dialog progress
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                // Nulled in finally so the reference is released even when dismiss throws.
                progressDialog = null;
            }

            try {

                if (getActivity() == null || getActivity().isFinishing()) {
                    //  when the activity is destroyed when the screen rotates (at least) between doInBackground and onPostExecute
                    return;
                }else{
                    // Display the alert dialog 
                    AppUtils.showAlert(getActivity(), String.format(getActivity().getResources().
                            getString(R.string.students_added_format), "" + items.size()));

                    // needsRefresh stays false when every copy went through the UI path without
                    // grade copying, where addActivityToGrid already placed each column.
                    if (needsRefresh) {
                        refreshData();
                    }
                }
            }catch(Exception e){
                
            }
        }
    }


    /**
     * Dialog callback with the chosen students; they are enrolled through AddStudentsTask.
     */
    @Override
    public void onStudentsSelected(ArrayList items, boolean _copyGrades) {
        // let's start the async task
        new AddStudentsTask(items,_copyGrades).execute();


    }


    /**
     * Enrols students picked in the selection dialog into the current group and term. Although it
     * is an AsyncTask, doInBackground only posts one runnable to the UI thread, and that runnable
     * does every insert and grid update.
     */
    public class AddStudentsTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog = null;
        public ArrayList items;
        public boolean copyGrades;

        public AddStudentsTask(ArrayList _items, boolean _copyGrades) {
            super();
            this.items = _items;
            this.copyGrades = _copyGrades;
        }
        
        @Override
        protected Void doInBackground(final Void... params) {

            // Returns without posting when detached; onPostExecute then finds no activity and
            // shows nothing.
            if (getActivity() == null) return null;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    ContentValues values = new ContentValues();

                    for (Object item: items) {
                        
                        // Items must be StudentSelectionDialog.StudentItem; another type throws
                        // ClassCastException inside the runnable.
                        StudentSelectionDialog.StudentItem si = (StudentSelectionDialog.StudentItem) item;
                        values.clear();

                        long studentId = si.id;

                        // Loaded before the insert so the grid row can be built from the stored
                        // student data plus the enrolment values set below.
                        ColumnInfo student = ColumnInfo.load(getActivity(), studentId);
                        values.put("STUDENTID", studentId);
                        values.put("GROUPID", getGroupId5());
                        values.put("TERMID", getTermId2());
                        values.put("HEIGHT", si.height);
                        values.put("ITACA_GRUPOID", si.itacaGroupId);

                        if (copyGrades){
                            
                            values.put("ICON1", si.icon1);
                            values.put("ICON2", si.icon2);

                            values.put("ICON1_COLOR", si.icon1Color);
                            values.put("ICON2_COLOR", si.icon2Color);
                            values.put("NOTES", si.notes);

                            student.icon1 = si.icon1;
                            student.icon2 = si.icon2;
                            student.notes = si.notes;
                            student.icon1Color = si.icon1Color;
                            student.icon2Color = si.icon2Color;

                        }
                        // The returned ID is the new enrolment, used both for copying comments and
                        // as the student's studentGroupId in the grid.
                        long studentGroupId = DatabaseHelper.getInstance(getActivity()).insertRow("STUDENT_GROUP", values);
                        
                        // copiamos los comentarios del alumno
                        if (copyGrades && (si.groupRecordId > 0)){
                            
                            // The cleared values keep STUDENT_GROUP_ID for every comment insert;
                            // each row only overwrites COMENTARIO and FECHA, so all copied
                            // comments point at the new enrolment. A groupRecordId of 0 or less
                            // means no earlier record and nothing is copied.
                            values.clear();
                            values.put("STUDENT_GROUP_ID", studentGroupId);

                            // comentarios
                            String select4 = "SELECT COMENTARIO, FECHA FROM  COMENTARIOS_ALUMNOS WHERE STUDENT_GROUP_ID=" + si.groupRecordId;
                            // Comments are read from the earlier record identified by
                            // groupRecordId and written in the order the query returns them.
                            final Cursor c = DatabaseHelper.getInstance(getActivity()).query(select4);


                            if (c.moveToFirst()) {
                                do {
                                    values.put("COMENTARIO", c.getString(c.getColumnIndex("COMENTARIO")));
                                    values.put("FECHA", c.getString(c.getColumnIndex("FECHA")));
                                    DatabaseHelper.getInstance(getActivity()).insertRow("COMENTARIOS_ALUMNOS", values);
                                    
                                } while (c.moveToNext());
                            }
                            c.close();
                        }
                        
                        
                        // The grid needs the new enrolment ID on the student object before the row
                        // is added.
                        student.studentGroupId = studentGroupId;
                        // Adds one grid row per enrolled student, inside the same runnable.
                        saveStudent(student);
                    }
                    
                }
            });
            
            return null;
        }


        @Override
        protected void onPreExecute() {
            // Same spinner dialog as the activity task; failures while building it are printed and
            // do not stop the task.
            try {
                // prepare the progress dialog
                progressDialog = new ProgressDialog(getActivity());

                // warn the user as it could take some time

                progressDialog.setMessage(getActivity().getResources().
                        getString(R.string.copying_students));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }catch (Resources.NotFoundException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // dimiss the dialog progress
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                progressDialog = null;
            }

            try {
                if (getActivity() == null || getActivity().isFinishing()) {
                    //  when the activity is destroyed when the screen rotates (at least) between doInBackground and onPostExecute
                    return;
                }else{
                    // Display the alert dialog 

                    AppUtils.showAlert(getActivity(), String.format(getActivity().getResources().
                            getString(R.string.columns_added_format), items.size()));

                    refreshData();
                }
            }catch(Exception e){

            }
        }
    }
    
    /**
     * Only stores the filter; it takes effect on the next reload or column insert.
     */
    public void setFilter(String filter){
        this.filter = filter;
    }

    /**
     * Builds the star button's radial menu: five buttons inflated from one layout, spread on an
     * arc around the star, each closing the menu before acting. The star's own icon size is the
     * pixel dimension divided by the screen density, for example 48 px on a density-3 screen gives
     * 16; when the dimension is missing the size stays 16.
     */
    public final void setupSpeedDial(View rootView){

        // anchor speeddial to star icon
        final FloatingActionButton starButton = (FloatingActionButton) rootView.findViewById(R.id.star_button);
        int size = 16;
        try {
            size = (int) (getResources().getDimension(R.dimen.speed_dial_icon_size) / getResources().getDisplayMetrics().density);
        }catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
        starButton.setImageDrawable(new IconBuilder(getActivity())
                .icon(GoogleMaterial.Icon.gmd_star)
                .color(Color.WHITE)
                .size(size));

        // The showcase helper wraps the star button and is used as the menu's anchor.
        ShowcaseHelper showcaseView = new ShowcaseHelper.Builder(getActivity())
                .setTarget(starButton)
                .setPosition(2)
                .build();

        // Create the radial menu items
        FloatingActionButton item1 = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.radial_menu_item, null);
        // Each item is inflated with a null parent; its size is given to the menu builder through
        // addItem.
        FloatingActionButton item2 = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.radial_menu_item, null);
        FloatingActionButton item3 = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.radial_menu_item, null);
        FloatingActionButton item4 = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.radial_menu_item, null);
        FloatingActionButton item5 = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.radial_menu_item, null);
        

        // Pixel size for every item. The arc runs from -180 to -270 degrees, a quarter turn, so
        // the five items sit on a 90-degree arc at a radius taken from another dimension; the
        // order of addItem calls sets their order along it.
        int dimen = getResources().getDimensionPixelSize(R.dimen.radial_menu_item_size);
        // Create the menu with the items & a custom start position
        speedDial = new RadialMenu.Builder(getActivity(), rootView)
                .addItem(item1, dimen, dimen) // mode screen autorotate
                .addItem(item2, dimen, dimen) // export pdf
                .addItem(item3, dimen, dimen) // random chooser
                .addItem(item4, dimen, dimen) // sort alphabetically
                .addItem(item5, dimen, dimen) // Hidden columns
                .setAnchor(showcaseView)
                .setStartAngle(-180)
                .setEndAngle(-270)
                .setRadius(getResources().getDimensionPixelSize(R.dimen.radial_menu_radius))
                .build();

        item1.setImageDrawable(new IconBuilder(getActivity())
                .icon(GoogleMaterial.Icon.gmd_screen_lock_rotation)
                .color(Color.WHITE)
                .size(24));
        // Toggles screen rotation: when default boolean preference 14 is true the screen is locked
        // to portrait, otherwise it follows the sensor; then the opposite of the value read is
        // stored under key_rotation_sensor. Failures are logged and not shown.
        item1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                speedDial.close(true);

                try {
                    boolean sensorEnabled = PreferencesStore.getInstance(getActivity()).getDefaultBoolean(getActivity(), 14);
                    if (sensorEnabled) {

                        AppUtils.lockPortraitOrientation(getActivity());
                        AppUtils.showToastShort(getActivity(), getString(R.string.rotation_locked));
                    } else {

                        AppUtils.setSensorOrientation(getActivity());
                        AppUtils.showToastShort(getActivity(), getString(R.string.rotation_unlocked));
                    }

                    // invertimos el actual
                    boolean statePref = !sensorEnabled;
                    PreferencesStore.getInstance(getActivity()).edit().
                            putBoolean(getString(R.string.key_rotation_sensor), statePref).apply();
                }
                catch (Exception e){
                    AppUtils.logError(Log.ERROR, "Error NotasFragment boton1.setOnClickListener", e);
                }
            }
        });

        item2.setImageDrawable(new IconBuilder(getActivity())
                .icon(FontAwesome.Icon.faw_file_pdf_o)
                .color(Color.WHITE)
                .size(24));
        // Opens the export dialog for the group, term and tab currently on screen.
        item2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                speedDial.close(true);

                ExportDialogFragment.newInstance(getString(R.string.export_grades), getGroupId5(), getTermId2(), getTabId())
                        .showIn((AppCompatActivity) getActivity());


            }
        });

        item3.setImageDrawable(new IconBuilder(getActivity())
                .icon(CommunityMaterial.Icon.cmd_dice_5)
                .color(Color.WHITE)
                .size(24));
        // Shows the random student dialog.
        item3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                speedDial.close(true);

                showRandomStudent();
            }
        });

        item4.setImageDrawable(new IconBuilder(getActivity())
                .icon(FontAwesome.Icon.faw_sort_alpha_asc)
                .color(Color.WHITE)
                .size(24));
        // Sort and view-type dialogs belong to the grid's main cell, so both items do nothing
        // until the grid and that cell exist.
        item4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                speedDial.close(true);

                if (tableFixHeaders != null){
                    if (tableFixHeaders.getMainCellView() != null) {

                        tableFixHeaders.getMainCellView().showSortDialog();
                    }
                }
            }
        });

        item5.setImageDrawable(new IconBuilder(getActivity())
                .icon(FontAwesome.Icon.faw_eye)
                .color(Color.WHITE)
                .size(24));
        item5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                speedDial.close(true);

                if (tableFixHeaders != null){
                    if (tableFixHeaders.getMainCellView() != null) {

                        tableFixHeaders.getMainCellView().showViewTypeDialog();
                    }
                }
            }
        });

        // rotate the anchor when opening/closing the menu
        speedDial.setStateListener(new RadialMenu.StateListener() {
            @Override
            public void onMenuOpened(RadialMenu radialMenu) {
                // When the menu opens the star jumps to 45 degrees and animates back to 0; on
                // close it jumps to 0 and animates to 45, so each state change shows a quarter of
                // a turn.
                starButton.setRotation(45);
                PropertyValuesHolder pvhRnB = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator.ofPropertyValuesHolder(starButton, pvhRnB).start();


            }

            @Override
            public void onMenuClosed(RadialMenu radialMenu) {
                starButton.setRotation(0);
                PropertyValuesHolder pvhRnB = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator.ofPropertyValuesHolder(starButton, pvhRnB).start();

            }
        });
    }
    /**
     * Adds one column for an activity to the grid with the current filter and collapses it when
     * the activity is hidden. When the preference to insert columns at the beginning is on, the
     * whole grid is then reloaded from the database instead of keeping only the appended column.
     */
    public void addActivityToGrid(final ActivityDataObject ado) {
        tableFixHeaders.addActivityColumn(ado, filter);

        if (ado.hidden){
            // Collapses by the activity's defaultIndex, so that index must already point at the
            // column just added.
            tableFixHeaders.setColumnCollapsed(ado.defaultIndex, true);
        }

        boolean preferencesInsertColumnBeginning = PreferencesStore.getInstance(getContext())
                .getBoolean("key_preference_insert_column_beginning", false);
        if (preferencesInsertColumnBeginning){
            refreshData();
        }

    }


    /**
     * Date picker callback. The month is in Calendar numbering, since the picker is opened with
     * Calendar.MONTH values, and the same three parts both format the label and build cumple, so
     * the label and the stored DOB agree.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {


        DateUtils mDateUtils = new DateUtils();

        textFechaNacimiento.setText(mDateUtils.formatDateFromParts(year, monthOfYear, dayOfMonth));

        cumple = new GregorianCalendar(year, monthOfYear, dayOfMonth);
    }

    /**
     * Muestra el diálogo para añadir un nuevo alumno al grupo.
     */
    public final void showAddStudentDialog() {

        // Fields are local and final so the add button's lambda can pass them to saveNewStudent;
        // only photoView, textFechaNacimiento and cumple are fragment fields, because
        // onActivityResult and onDateSet reach them from outside this method.
        final TextView textNombre, textApellidos;
        final TextView textCode, textEmail, textTel; 
        final TextView textContact1;
        final TextView textContacto1Email, textContacto1Tel1, textContacto1Tel2;
        final TextView textContact2;
        final TextView textContacto2Email, textContacto2Tel1, textContacto2Tel2;
        final AREditText editorNotes;
        final Spinner spinnerRelation1, spinnerRelation2;

        final View view = View.inflate(getActivity(), R.layout.dialog_add_student, null);


        // Full-screen translucent dialog without a title bar; the layout supplies its own title
        // and buttons.
        Dialog addStudentDialog = new Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar);
        addStudentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addStudentDialog.setContentView(view);



        textNombre = (TextView) view.findViewById(R.id.text_nombre);
        textApellidos = (TextView) view.findViewById(R.id.text_apellidos);
        photoView = (IconicsImageView) view.findViewById(R.id.photo_view);
        AppUtils.setIconForView(getActivity(),photoView);

        // Opens the file picker with this fragment as the result target; the chosen image returns
        // through onActivityResult.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                fileStorageHelper.startFilePickerFragment(getActivity(), GradesFragment.this);
            }
        });

        final TextView btnAdd = (TextView) view.findViewById(R.id.btn_add);
        final TextView btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        final TextView title = (TextView) view.findViewById(R.id.title);

        textCode = (TextView) view.findViewById(R.id.text_code);

        textEmail = (TextView) view.findViewById(R.id.text_email);
        textTel = (TextView) view.findViewById(R.id.text_tel);

        textFechaNacimiento = (TextView) view.findViewById(R.id.text_fecha_nacimiento);
        
        final ARE_ToolbarDefault toolbar = (ARE_ToolbarDefault) view.findViewById(R.id.toolbar);
        editorNotes = (AREditText) view.findViewById(R.id.editor_notes);
        // Connects the rich text toolbar to the notes editor, whose HTML is saved as the student's
        // notes.
        RichEditorHelper.setupToolbar(toolbar,editorNotes,requireContext());

        
        textContact1 = (TextView) view.findViewById(R.id.text_contact1);
        

        textContacto1Email = (TextView) view.findViewById(R.id.text_contacto1_email);
        textContacto1Tel1 = (TextView) view.findViewById(R.id.text_contacto1_tel1);
        textContacto1Tel2 = (TextView) view.findViewById(R.id.text_contacto1_tel2);

        spinnerRelation1 = (Spinner) view.findViewById(R.id.spinner_relation1);
        // One adapter from the relationships array feeds both contact spinners, so both always
        // offer the same choices.
        ArrayAdapter<CharSequence> adapterRelation = ArrayAdapter.createFromResource(
                getActivity(), R.array.student_relationships, android.R.layout.simple_spinner_item);
        adapterRelation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRelation1.setAdapter(adapterRelation);

        textContact2 = (TextView) view.findViewById(R.id.text_contact2);
       
        textContacto2Email = (TextView) view.findViewById(R.id.text_contacto2_email);
        textContacto2Tel1 = (TextView) view.findViewById(R.id.text_contacto2_tel1);
        textContacto2Tel2 = (TextView) view.findViewById(R.id.text_contacto2_tel2);

        spinnerRelation2 = (Spinner) view.findViewById(R.id.spinner_relation2);
        spinnerRelation2.setAdapter(adapterRelation);

        // Cleared before the date icon can be tapped, so a new student starts without a birth
        // date.
        cumple = null;
        ImageView imageFechaCumple = (ImageView) view.findViewById(R.id.image_fecha_cumple);
        imageFechaCumple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year;
                int month;
                int day;

                // cargamos el calendario con la fecha establecida, o con la fecha actual
                // si se trata de un alumno nuevo
                if (cumple == null){
                    Calendar calendar = Calendar.getInstance();
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }else{
                    year = cumple.get(Calendar.YEAR);
                    month = cumple.get(Calendar.MONTH);
                    day = cumple.get(Calendar.DAY_OF_MONTH);
                }
                
                // This fragment is the date listener, so the pick lands in onDateSet, which
                // updates the label and cumple.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(GradesFragment.this, year, month, day);

                // Skipped when detached, because the picker needs the activity's fragment manager.
                if (getActivity() != null) {
                    datePickerDialog.show(
                            getActivity().getSupportFragmentManager(), "datePicker");
                }
            }
        });



        // Cancel closes the dialog without writing anything.
        btnCancel.setOnClickListener(v -> dismissDialog(addStudentDialog, v));

        // Effectively-final copy of the dialog for the add button's lambda, which dismisses it
        // only after a successful save.
        final Dialog finalAddStudentDialog = addStudentDialog;
        // A failure while wiring or showing the dialog shows a short message and is logged instead
        // of crashing the screen.
        try {
            btnAdd.setOnClickListener(v -> saveNewStudent(textNombre, textApellidos, textEmail, 
                    textCode, textTel, editorNotes, textContact1, textContacto1Tel1,
                    textContacto1Tel2, textContacto1Email, spinnerRelation1, textContact2,
                    textContacto2Tel1, textContacto2Tel2, textContacto2Email, spinnerRelation2,
                    finalAddStudentDialog, v));
            title.setText(getString(R.string.new_student));
            addStudentDialog.show();
        } catch (Exception ex1) {
            AppUtils.showToastResId(getActivity(),R.string.cannot_open_dialog);
            AppUtils.logError(Log.ERROR, "NotasFragment.addStudent() abriendo dialogo", ex1);
        }
        
    }
    
    /**
     * Static so the cancel lambda can call it; the clicked view is not used.
     */
    public static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Saves a new student from the dialog fields, but only when name and surname are both
     * non-empty; otherwise it shows a toast and leaves the dialog open. It inserts a STUDENT row,
     * enrols it in the current group and term through insertStudentGroup, adds the row to the grid
     * and closes the dialog, in that order, because the grid row needs both the student ID and the
     * enrolment ID.
     */
    private void saveNewStudent(TextView textNombre, TextView textApellidos, TextView textEmail,
                                TextView textCode, TextView textTel, AREditText editorNotes,
                                TextView textContact1, TextView textContacto1Tel1, TextView textContacto1Tel2,
                                TextView textContacto1Email, Spinner spinnerRelation1,
                                TextView textContact2, TextView textContacto2Tel1, TextView textContacto2Tel2,
                                TextView textContacto2Email, Spinner spinnerRelation2, Dialog finalAddStudentDialog,
                                View v) {
        ContentValues values;

        if (!textNombre.getText().toString().isEmpty() &&
                !textApellidos.getText().toString().isEmpty()) {

            ColumnInfo student;
            student = new ColumnInfo();

            values = new ContentValues();
            // Names are trimmed before they are stored and before their accent-free copies are
            // built.
            student.name = textNombre.getText().toString().trim();
            student.surname = textApellidos.getText().toString().trim();
            // The photo is whatever onActivityResult stored in the view's tag; null when no photo
            // was chosen, and PHOTO is then written as null.
            student.photo = (String) photoView.getTag();

            // with the same order as they appear in the new student dialog layout
            values.put("NAME", student.name);
            values.put("SURNAME", student.surname);

            // Accent-free copies produced by AppUtils.removeAccents are stored next to the names.
            values.put("NAME_ASCII", AppUtils.removeAccents(student.name)); 
            values.put("SURNAME_ASCII", AppUtils.removeAccents(student.surname));

            values.put("EMAIL", textEmail.getText().toString());

            values.put("CODE", textCode.getText().toString());

            // DOB is written only when a date was picked; otherwise the column is left out of the
            // insert.
            if (cumple != null) {
                DateUtils mDateUtils = new DateUtils();
                values.put("DOB", mDateUtils.formatDate(cumple.getTime()));
            }
            
            values.put("TEL", textTel.getText().toString());

            // Notes are stored as the HTML produced by the rich editor.
            values.put("NOTES", editorNotes.getHtml());
            values.put("CONTACT1_NAME", textContact1.getText().toString());
            values.put("CONTACT1_TEL1", textContacto1Tel1.getText().toString());
            values.put("CONTACT1_TEL2", textContacto1Tel2.getText().toString());
            values.put("CONTACT1_EMAIL", textContacto1Email.getText().toString());
            // getSelectedItem gives the visible relationship label, which is stored as text.
            values.put("CONTACT1_RELATIONSHIP", spinnerRelation1.getSelectedItem().toString());

            values.put("CONTACT2_NAME", textContact2.getText().toString());
            values.put("CONTACT2_TEL1", textContacto2Tel1.getText().toString());
            values.put("CONTACT2_TEL2", textContacto2Tel2.getText().toString());
            values.put("CONTACT2_EMAIL", textContacto2Email.getText().toString());
            values.put("CONTACT2_RELATIONSHIP", spinnerRelation2.getSelectedItem().toString());

            values.put("PHOTO", student.photo);

            // Row height comes from the app default, and insertStudentGroup copies it into the
            // enrolment row.
            student.height = AppUtils.getDefaultStudentHeight(getActivity());
            // insertRow returns the new STUDENT row ID, needed by insertStudentGroup.
            student.id = DatabaseHelper.getInstance(getActivity()).insertRow("STUDENT", values);

            // add the new student in student group
            student.studentGroupId = insertStudentGroup(student,getGroupId5(),getTermId2());
            
            saveStudent(student);
            finalAddStudentDialog.dismiss();

        } else {
            AppUtils.showToastResId(getActivity(),R.string.student_name_required);
        }
    }

    /**
     * Adds the student as a grid row; both callers here pass true as the second argument.
     */
    public void saveStudent(ColumnInfo student) {

        tableFixHeaders.addStudentRow(student, true);

    }

    /**
     * Picks a random student from the grid's list and shows the name in a dialog with a speak
     * icon. The same Random and list back the dialog's positive button through
     * ShuffleClickListener, so each tap picks again. The TextToSpeech engine created here is shut
     * down only by the negative button.
     */
    public final void showRandomStudent(){

        // Seeded with the clock; ShuffleClickListener reseeds before each further pick.
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // Stays empty when the grid is null, and then no dialog is built.
        String studentName = "";
        if (tableFixHeaders != null){

            // obtenemos una lista con los estudiantes ordenados
            final ArrayList<StudentEntry> items = tableFixHeaders.getAllStudents();

            // The grid's pickRandomStudent chooses from the list with this Random and returns the
            // name shown below.
            studentName = tableFixHeaders.pickRandomStudent(random, items);

            // create and start the TextToSpeech engine
            final TextToSpeech tts = new TextToSpeech(getActivity(), null);
            tts.setLanguage(Locale.getDefault());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_random_student, null);
            final TextView name = (TextView) view.findViewById(android.R.id.text1);
            name.setText(studentName);

            ImageView speak = (ImageView) view.findViewById(R.id.speak);
            speak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tts.speak(name.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                }
            });


            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    // Only the negative button releases the speech engine; other buttons leave it
                    // running.
                    if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                        tts.shutdown();
                    }
                }
            };

            // the positive button picks another student without closing the dialog
            ShuffleClickListener l = new ShuffleClickListener(random, name, items);
            AppUtils.buildAlertDialogWithTitle(getActivity(), view, buttonListener, R.string.random_student,
                    0, R.string.another_student).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(l);

        }


        
    }

    /**
     * Click handler for the button that picks another student: it reseeds from the clock, reloads
     * the student list from the grid when the stored one is null or empty, and writes the picked
     * name into the dialog's text view. The list is kept between taps, so picks draw from the same
     * list unless it was empty.
     */
    public class ShuffleClickListener implements View.OnClickListener {

        public final Random random;
        public final TextView tv;
        public ArrayList students;

        public ShuffleClickListener(Random random, TextView tv, ArrayList items) {
            this.random = random;
            this.tv = tv;
            this.students = items;
        }

        @Override
        public void onClick(View view) {
            random.setSeed(System.currentTimeMillis());

            if (students == null || students.size() == 0){
                students = tableFixHeaders.getAllStudents();
            }

            // Stays empty when the grid is null, which blanks the name shown.
            String studentName = "";
            if (tableFixHeaders != null){

                studentName = tableFixHeaders.pickRandomStudent(random, students);
            }

            tv.setText(studentName);
        }
    }

    /**
     * Shows the autosync icon in one of four states. Sync inactive (key_sync_active, default true)
     * hides it; otherwise enabled sync without network shows a grey warning icon, enabled sync
     * with network a green icon whose tap also opens the sync dialog, and disabled sync a red
     * icon. For example, active and enabled with no network gives the grey icon. Any failure is
     * printed and logged.
     */
    public void updateAutosyncIcon(){
        // no hay vista, ignoramos
        if (getView() == null) return;

        try {
            IconicsImageView autosync = (IconicsImageView) getView().findViewById(R.id.autosync);
            boolean autosyncActive = PreferencesStore.getInstance(getActivity()).getBoolean(
                    getString(R.string.key_sync_active), true);

            if(!autosyncActive){
                autosync.setVisibility(View.GONE);
            }
            else {

                // The network test comes first, so an enabled sync without network shows the
                // warning rather than the green icon.
                if (!AppUtils.isNetworkAvailable(getActivity()) && PreferencesStore.getInstance(getActivity()).getBoolean(
                        getString(R.string.key_sync_enabled), false)){
                    autosync.setIcon(new IconBuilder(getActivity(), GoogleMaterial.Icon.gmd_sync_problem).color(Color.GRAY));
                    autosync.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showSnackbar(getView(), R.string.sync_no_network);
                        }
                    });
                }else
                if (PreferencesStore.getInstance(getActivity()).
                        getBoolean(getString(R.string.key_sync_enabled), false)){
                    autosync.setIcon(new IconBuilder(getActivity(), GoogleMaterial.Icon.gmd_sync).color(Color.GREEN));
                    autosync.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showSnackbar(getView(), R.string.sync_enabled);
                            showSyncDialog();
                        }
                    });
                }else{
                    autosync.setIcon(new IconBuilder(getActivity(), GoogleMaterial.Icon.gmd_sync_disabled).color(Color.RED));
                    autosync.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showSnackbar(getView(), R.string.sync_disabled);
                        }
                    });
                }
                // Shown in all three icon states once sync is active.
                autosync.setVisibility(View.VISIBLE);
            }

        }catch(Exception e){
            e.printStackTrace();
            AppUtils.logError(Log.ERROR, "ERROR checkAutosyncIcon", e);
        }
    }

    /**
     * Repairs the cells of one group, term and tab in two stages and then recreates the activity
     * so the grid is rebuilt from the corrected table. First, each student and activity pair that
     * has more than one cell loses all but one cell. Then every student enrolled in the group and
     * term is paired with every activity of the tab, and a blank cell is inserted where none
     * exists. Errors are printed and stop the repair at that point.
     */
    public final void repairCells(long groupID, long termID, long tabID){

        try {

            AppUtils.showToastShort(getActivity(), getString(R.string.repairing_cells));

            // comprobamos si hay celdas duplicadas para el mismo alumno y columna

            String strSQLduplicates = "SELECT C.STUDENTID, C.ACTIVITYID FROM CELL C, ACTIVITY A" +
                    " WHERE C.ACTIVITYID=A.ID AND A.GROUPID=" + groupID + " AND A.TERMID=" + termID +
                    " AND A.TABID=" + tabID +
                    " GROUP BY C.STUDENTID, C.ACTIVITYID HAVING COUNT(*)>1";
            
            // Each row returned is one student and activity pair of this sheet that has two or
            // more cells.
            Cursor cursorDuplicados = DatabaseHelper.getInstance(getActivity()).query(strSQLduplicates);
            if (cursorDuplicados.moveToFirst()) {

                // The delete keeps the cell that sorts first by "grade missing", which is 0 for a
                // graded cell and 1 for a null or empty grade, then by ID. Cells 5 (no grade), 7
                // (grade "8") and 9 (grade "6") sort as 7, 9, 5, so cell 7 stays and cells 5 and 9
                // are deleted. The IDs go in as bound parameters.
                do {
                    // borramos las celdas duplicadas
                    long dupStudentId = cursorDuplicados.getLong(cursorDuplicados.getColumnIndex("STUDENTID"));
                    long dupActivityId = cursorDuplicados.getLong(cursorDuplicados.getColumnIndex("ACTIVITYID"));
                    // One copy stays, a graded one where there is one.
                    DatabaseHelper.getInstance(getActivity()).getDatabase().execSQL("DELETE FROM CELL" +
                            " WHERE STUDENTID=? AND ACTIVITYID=? AND ID<>(SELECT ID FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?" +
                            " ORDER BY (GRADE IS NULL OR GRADE=''), ID LIMIT 1)", new Object[]{dupStudentId, dupActivityId, dupStudentId, dupActivityId});
                    DatabaseHelper.getInstance(getActivity()).setChanged(true);
                }while (cursorDuplicados.moveToNext());

            }
            cursorDuplicados.close();

            // a partir de la lista de actividades y estudiantes creamos las celdas que falten
            final String strSQLAlumnos = "SELECT STUDENTID" +
                    " FROM STUDENT_GROUP WHERE GROUPID=" + groupID + " AND TERMID="+termID;

            // Enrolment is per group and term, but activities also belong to a tab, so only
            // columns of the repaired tab get missing cells.
            final String strSQLActividades = "SELECT ID FROM ACTIVITY WHERE TERMID=" + termID + " AND GROUPID=" +
                    groupID + "  AND TABID="+tabID;

            long studentId = 0;
            long activityId = 0;

            // Both cursors stay open for the whole nested loop, and the activity cursor is rewound
            // with moveToFirst for each student.
            Cursor cursorAlumnos = DatabaseHelper.getInstance(getActivity()).query(strSQLAlumnos);
            Cursor cursorActividades = DatabaseHelper.getInstance(getActivity()).query(strSQLActividades);

            if (cursorAlumnos.moveToFirst()) {
                ContentValues values = new ContentValues();
                do {
                    studentId = cursorAlumnos.getLong(cursorAlumnos.getColumnIndex("STUDENTID"));
  
                    // Example: 3 students and 4 activities give 12 existence checks, and only the
                    // missing pairs get an insert.
                    if (cursorActividades.moveToFirst()){

                        do {
                            activityId = cursorActividades.getLong(cursorActividades.getColumnIndex("ID"));

                            // comprobamos si la celda existe
                            String select2 = "SELECT ID FROM CELL WHERE STUDENTID=" + studentId +
                                    " AND ACTIVITYID=" + activityId;

                            final Cursor c = DatabaseHelper.getInstance(getActivity()).query(select2);


                            if (!c.moveToFirst()) {
                                // insertCell clears and reuses the same values object for each
                                // insert.
                                insertCell(values, activityId, studentId);

                            }
                            c.close();

                        }while (cursorActividades.moveToNext());
                    }
                }while (cursorAlumnos.moveToNext());
                
            }
            cursorAlumnos.close();
            cursorActividades.close();

            if (getActivity() != null) {
                // Recreating the activity rebuilds the screen, and with it the grid, from the
                // repaired data.
                getActivity().recreate();
            }
            
        }
        catch (Exception ex){
            ex.printStackTrace();

        }

    }
    
    /**
     * Loads the layout settings of a group and term (cell sizes, font sizes, photo size, hidden
     * numbers and photos, row height) into a Bundle under the keys passed to the grid's
     * refreshData and buildBodyTable. When no GROUP_TERM row exists it fills the bundle with app
     * defaults and inserts a row holding them, unless the group or term ID is 0, so an unset
     * selection never creates a row.
     */
    public final Bundle loadGroupTermBundle(int groupId, int termId) {

        Bundle bundle = new Bundle();

        String strSQL = "SELECT MAIN_CELL_WIDTH, MAIN_CELL_HEIGHT, HIDE_PHOTOS, HIDE_NUMBERS," +
                " PHOTO_WIDTH, PHOTO_HEIGHT," +
                "  STUDENT_FONT_SIZE, MAIN_TITLE_FONT_SIZE," +
                "TITLE_FONT_SIZE, SUBTITLE_FONT_SIZE, GRADE_FONT_SIZE, STUDENT_HEIGHT " +
                " FROM GROUP_TERM" +
                " WHERE GROUPID="+ groupId +
                " AND TERMID="+ termId;

        final Cursor c = DatabaseHelper.getInstance(getActivity()).query(strSQL);
        
        if (c.moveToFirst()) {

            bundle.putInt("MAIN_WIDTH", c.getInt(c.getColumnIndex("MAIN_CELL_WIDTH")));
            bundle.putInt("MAIN_HEIGHT", c.getInt(c.getColumnIndex("MAIN_CELL_HEIGHT")));
            bundle.putInt("FONT_SIZE", c.getInt(c.getColumnIndex("STUDENT_FONT_SIZE")));
            bundle.putInt("STUDENT_PHOTO_SIZE", c.getInt(c.getColumnIndex("PHOTO_WIDTH")));

            // Flags are stored as integers; any value above 0 counts as true.
            bundle.putBoolean("HIDE_NUMBERS", c.getInt(c.getColumnIndex("HIDE_NUMBERS")) > 0);
            bundle.putBoolean("HIDE_STUDENT_PHOTO", c.getInt(c.getColumnIndex("HIDE_PHOTOS")) > 0);

            bundle.putInt("MAIN_FONT_SIZE", c.getInt(c.getColumnIndex("MAIN_TITLE_FONT_SIZE")));
            bundle.putInt("TITLE_SIZE", c.getInt(c.getColumnIndex("TITLE_FONT_SIZE")));
            bundle.putInt("SUBTITLE_SIZE", c.getInt(c.getColumnIndex("SUBTITLE_FONT_SIZE")));
            bundle.putInt("GRADE_FONT_SIZE", c.getInt(c.getColumnIndex("GRADE_FONT_SIZE")));
            bundle.putInt("STUDENT_ROW_HEIGHT", c.getInt(c.getColumnIndex("STUDENT_HEIGHT")));

            
        }else{
            // Default row for this group and term, built from the same AppUtils defaults that feed
            // the bundle below, so a later load returns what this one showed.
            ContentValues values = new ContentValues();
            
            values.put("GROUPID", groupId);
            values.put("TERMID", termId);
            values.put("MAIN_CELL_WIDTH", AppUtils.getDefaultMainCellWidth(getActivity()));
            values.put("MAIN_CELL_HEIGHT", AppUtils.getDefaultMainCellHeight(getActivity()));
            
            values.put("STUDENT_FONT_SIZE", AppUtils.getDefaultStudentFontSize(getActivity()));
            values.put("PHOTO_WIDTH", AppUtils.getDefaultPhotoWidth(getActivity()));
            values.put("PHOTO_HEIGHT", AppUtils.getDefaultPhotoHeight(getActivity()));

            values.put("HIDE_NUMBERS", 0);
            values.put("HIDE_PHOTOS", 0);
            
            values.put("MAIN_TITLE_FONT_SIZE", AppUtils.getDefaultMainTitleFontSize(getActivity()));
            values.put( "TITLE_FONT_SIZE", AppUtils.getDefaultTitleFontSize(getActivity()));
            values.put( "SUBTITLE_FONT_SIZE", AppUtils.getDefaultSubtitleFontSize(getActivity()));
            values.put( "GRADE_FONT_SIZE", AppUtils.getDefaultGradeFontSize(getActivity()));
            values.put( "STUDENT_HEIGHT", AppUtils.getDefaultStudentHeight(getActivity()));

            // guardamos en la tabla group_term
            if (termId != 0 && groupId != 0) {
                // Inserted only for real IDs; with a 0 the defaults are used for this load and the
                // query finds no row again next time.
                DatabaseHelper.getInstance(getActivity()).insertRow("GROUP_TERM", values);
            }
            
            bundle.putInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(getActivity()));
            bundle.putInt("MAIN_HEIGHT", AppUtils.getDefaultMainCellHeight(getActivity()));
            bundle.putInt("FONT_SIZE", AppUtils.getDefaultStudentFontSize(getActivity()));
            bundle.putInt("STUDENT_PHOTO_SIZE", AppUtils.getDefaultPhotoWidth(getActivity()));

            bundle.putBoolean("HIDE_NUMBERS", false);
            bundle.putBoolean("HIDE_STUDENT_PHOTO", false);

            bundle.putInt("MAIN_FONT_SIZE", AppUtils.getDefaultMainTitleFontSize(getActivity()));
            bundle.putInt("TITLE_SIZE", AppUtils.getDefaultTitleFontSize(getActivity()));
            bundle.putInt("SUBTITLE_SIZE", AppUtils.getDefaultSubtitleFontSize(getActivity()));

            bundle.putInt("GRADE_FONT_SIZE", AppUtils.getDefaultGradeFontSize(getActivity()));
            bundle.putInt("STUDENT_ROW_HEIGHT", AppUtils.getDefaultStudentHeight(getActivity()));
            
        }
        c.close();

        return bundle;

    }
    
    /**
     * Returns the ID of the first row the helper's active-groups query yields, or 0 when there is
     * none.
     */
    public final int getFirstGroupId(){
        SchoolSpinnerHelper mSpinnerHelper = new SchoolSpinnerHelper();
        String select1 = mSpinnerHelper.buildGroupsQueryActive(true);

        Cursor c1 = DatabaseHelper.getInstance(getActivity()).query(select1);
        int groupId = 0;

        if (c1.moveToFirst()) {
            groupId = c1.getInt(c1.getColumnIndex("ID"));
        }
        c1.close();

        return groupId;
    }

    
    /**
     * Called with the ID of a newly created activity; loads it and adds its column without a full
     * reload.
     */
    @Override
    public void onActivityInserted(long id) {

        final ActivityDataObject ado = ActivityDataObject.load(getActivity(), id);
        addActivityToGrid(ado);

    }

    @Override
    public void onActivityCreated2(long id) {
        refreshData();
    }

    /**
     * Returns the first tab with DELETABLE=0 and TYPE=0, or 0 when none exists.
     */
    public final int getFirstTabId() {

        final String select1 = "SELECT ID FROM TABS WHERE DELETABLE=0 AND TYPE=0";
        final Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(select1);
        int tabId = 0;
        if (cursor.moveToFirst()) {
            tabId = cursor.getInt(cursor.getColumnIndex("ID"));
        }

        cursor.close();
        return tabId;
    }


    /**
     * Returns the ID of the first row of the helper's terms query, or 0 when there is none.
     */
    public final int getFirstTermId(){
        SchoolSpinnerHelper mSpinnerHelper = new SchoolSpinnerHelper();

        String select1 = mSpinnerHelper.buildTermsQuery(true);
        Cursor c1 = DatabaseHelper.getInstance(getActivity()).query(select1);

        int termId = 0;

        if (c1.moveToFirst()) {
            termId = c1.getInt(c1.getColumnIndex("ID"));
        }
        c1.close();

        return termId;
    }

    /**
     * Current group from the grid, or 0 before the grid exists; 0 is treated as unset by
     * refreshGrid, savePreferences and onSaveInstanceState.
     */
    public int getGroupId5(){
        if (tableFixHeaders != null) {
            return tableFixHeaders.getGroupID();
        }else return 0;
    }

    /**
     * Column limit for non-premium users, read from AppSettings under max_activities.
     */
    public final long getMaxActivities() {
        return AppSettings.getInstance().getLong("max_activities");
    }

    /**
     * Applies an edited activity to its column: reloads and redraws the header, then applies each
     * change whose flag is set, in this order: width, collapsing, attendance grades, symbol
     * grades, colour grades, grade text reset, grade range and recalculation of dependent columns.
     * It ends by refreshing the score label of every cell in the column. An exception is printed
     * and skips the remaining steps.
     */
    @Override
    public void onActivityUpdated(final ActivityDataObject ado,
                                  final boolean colorAplicado,
                                  final boolean anchoCambiado,
                                  final boolean hidden,
                                  final boolean asistencia,
                                  final boolean symbolGradeApplied,
                                  final boolean colorGradeApplied, 
                                  final boolean maxMinApplied,
                                  final boolean gradeReset,
                                  final int gradeTypeId,
                                  final boolean agrupacionChanged, 
                                  final boolean recalculateOtherColumns) {

        try {
            // The header cell is looked up by the activity's defaultIndex, which every later step
            // uses as the column index.
            CellWrapper convertView = tableFixHeaders.getHeaderCell(ado.defaultIndex);

            convertView.reloadData();
            convertView.updateContent(colorAplicado, true, true);

            if (anchoCambiado) {
                convertView.setWidthAndNotify(ado.width, true);
            }

            if (hidden) {
                tableFixHeaders.setColumnCollapsed(ado.defaultIndex, true);
            }

            if (asistencia) {
                // Starts the grid's grade task for this column with the activity's tipoAsistencia.
                tableFixHeaders.startSetGradeTask(ado.defaultIndex, ado.tipoAsistencia);
            }
            if (symbolGradeApplied) {
                tableFixHeaders.setSymbolGrade(ado.defaultIndex);
            }

            if (colorGradeApplied) {
                tableFixHeaders.setColorGrade(ado.defaultIndex);
            }

            if (gradeReset){
                // Passes null as the grade text for the whole column.
                tableFixHeaders.setGradeTextForColumn(ado.defaultIndex, null);
            }

            if (maxMinApplied){
                // Reloads the column's grade range for the given grade type, which defaults to -1
                // when the result carried none.
                tableFixHeaders.loadGradeRange(ado.defaultIndex, gradeTypeId);
            }
            
            // For each row with a cell in this column, recalculates what depends on this activity
            // for that row's student, each call starting with a new empty list; rows with no cell
            // are skipped. The header then refreshes its dependent columns.
            if (recalculateOtherColumns){
                for (int row = 0; row < tableFixHeaders.getNumRows(); row++) {
                    BodyCellView rowCell = tableFixHeaders.getCell(row, ado.defaultIndex);
                    if (rowCell == null) continue;
                    AppUtils.updateCalculationsRecursive(getContext(), tableFixHeaders.getAdapter(), row, ado.activityId,
                            rowCell.getData().studentId, new ArrayList());
                }
                convertView.refreshColumns();
            }

            // Runs last so the labels show the values left by every step above.
            notifyCellsChanged(ado.defaultIndex);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Student limit for non-premium users, read from AppSettings under max_students.
     */
    public final long getMaxStudents() {
        return AppSettings.getInstance().getLong("max_students");
    }

    /**
     * Current tab from the grid, or 0 before the grid exists.
     */
    public int getTabId() {
        if (tableFixHeaders != null) {
            return tableFixHeaders.getTabID();
        }else return 0;
    }

    public final TableFixHeaders getTableFixHeaders() {
        return tableFixHeaders;
    }

    /**
     * Current term from the grid, or 0 before the grid exists.
     */
    public int getTermId2() {
        if (tableFixHeaders != null) {
            return tableFixHeaders.getTermID();
        }else return 0;
    }


    /**
     * Inserts an empty cell for one student and activity and returns the new row ID. A passed
     * values object is reused and cleared first, so only STUDENTID and ACTIVITYID are written;
     * null gets a new object.
     */
    public final long insertCell(final ContentValues values2, final long activityId, long studentId) {
        ContentValues values2_temp = values2;
        if (values2_temp == null){
            values2_temp = new ContentValues();
        }

        values2_temp.clear();

        values2_temp.put("STUDENTID", studentId);
        values2_temp.put("ACTIVITYID", activityId);
        return DatabaseHelper.getInstance(getActivity()).insertRow("CELL", values2_temp);
    }

    /**
     * Enrols a student in a group and term as visible (HIDDEN 0) with the student's row height,
     * and returns the STUDENT_GROUP row ID.
     */
    public final long insertStudentGroup(ColumnInfo student, long groupId, long termId){
        ContentValues values = new ContentValues();

        values.put("STUDENTID", student.id);
        values.put("GROUPID", groupId);
        values.put("TERMID", termId);
        values.put("HEIGHT", student.height);
        values.put("HIDDEN", 0);

        return DatabaseHelper.getInstance(getActivity()).insertRow("STUDENT_GROUP", values);
    }
    
    /**
     * Premium users are never limited.
     */
    public final boolean isColumnLimitReached() {

        // if user is premium then don't apply limits
        if (AppUtils.isPremium(requireContext())) {
            return false;
        }

        // Example: with max_activities 10 and 10 columns this returns true, and the add-column
        // button opens the paywall instead of the dialog.
        return tableFixHeaders.getNumCols() >= getMaxActivities();
    }

    /**
     * Same rule as the column limit, applied to the grid's student count and max_students.
     */
    public final boolean isStudentLimitReached() {

        // if user is premium then don't apply limits
        if (AppUtils.isPremium(requireContext())) {
            return false;
        }

        return tableFixHeaders.getNumAlumnos() >= getMaxStudents();
    }
    
    /**
     * Wires the four floating buttons. Each action first closes the menu and refuses to run while
     * the term or group spinner is empty, showing an error. Adding one student, selecting several
     * and adding a column then check the free limits and show the paywall with the limit when
     * reached; the column visibility picker is for premium users only.
     */
    public final void setupFabActions(View rootView) {
        FloatingActionButton addStudent = (FloatingActionButton)rootView.findViewById(R.id.add_student);
        FloatingActionButton selectStudents = (FloatingActionButton)rootView.findViewById(R.id.select_students);
        FloatingActionButton addColumn = (FloatingActionButton)rootView.findViewById(R.id.add_column);
        FloatingActionButton columnVisibility = (FloatingActionButton)rootView.findViewById(R.id.column_visibility);
        final FloatingActionMenu fabMenu = (FloatingActionMenu)rootView.findViewById(R.id.fab_menu);

        addStudent.setImageDrawable(new IconBuilder(getActivity())
                .icon(CommunityMaterial.Icon.cmd_account_plus)
                .color(Color.WHITE)
                .size(24));
        addStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);

                if (hasEmptySpinners()){
                    AppUtils.showErrorAlert(getActivity());
                    return;
                }
                
                // student limit reached, show dialog
                if (isStudentLimitReached()) {
                    AppUtils.showPaywallWithDate(getActivity(), premiumListener, getMaxStudents());
                    return;
                }
                showAddStudentDialog();
            }
        });

        selectStudents.setImageDrawable(new IconBuilder(getActivity())
                .icon(CommunityMaterial.Icon.cmd_account_multiple)
                .color(Color.WHITE)
                .size(24));
        selectStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);

                if (hasEmptySpinners()){
                    AppUtils.showErrorAlert(getActivity());
                    return;
                }

                // student limit reached, show dialog
                if (isStudentLimitReached()) {
                    AppUtils.showPaywallWithDate(getActivity(), premiumListener, getMaxStudents());
                    return;
                }
                // show the student dialog selector
                StudentSelectionDialog mStudentDialog = new StudentSelectionDialog(GradesFragment.this, getGroupId5(), getTermId2()
                );

                // The selection dialog returns its choice through onStudentsSelected.
                mStudentDialog.show(getActivity());
            }
        });

        addColumn.setImageDrawable(new IconBuilder(getActivity())
                .icon(CommunityMaterial.Icon.cmd_table_column_plus_after)
                .color(Color.WHITE)
                .size(24));
        addColumn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);

                if (hasEmptySpinners()){
                    AppUtils.showErrorAlert(getActivity());
                    return;
                }
                
                if (isColumnLimitReached()){
                    AppUtils.showPaywallWithDate(getActivity(), premiumListener, getMaxActivities());
                    return;
                }

                showAddActivityDialog();
            }
        });

        columnVisibility.setImageDrawable(new IconBuilder(getActivity())
                .icon(CommunityMaterial.Icon.cmd_view_column)
                .color(Color.WHITE).size(24));
        columnVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);

                if (hasEmptySpinners()){
                    AppUtils.showErrorAlert(getActivity());
                    return;
                }
                
                if (!AppUtils.isPremium(requireContext())) {

                    AppUtils.showPaywall(getActivity(), premiumListener);
                    return;
                }
                
                // show the column picker dialog
                ColumnPickerDialog mColumnPickerDialog = new ColumnPickerDialog(GradesFragment.this,
                        getGroupId5(), getTermId2(), getTabId());

                // The picker reports back through this fragment as its ColumnPickerListener.
                mColumnPickerDialog.show(getActivity());
            }
        });

    }

    /**
     * Opens the add-column dialog for the current sheet with request code 4, the same code
     * onActivityResult handles by adding the new column.
     */
    public final void showAddActivityDialog(){
        
        AddColumnDialog mAddColumnDialog = AddColumnDialog.newInstance(
                this, getGroupId5(), getTermId2(), getTabId());
        mAddColumnDialog.setTargetFragment(this, 4);
        mAddColumnDialog.showDialog(getFragmentManager());
    }

    /**
     * Notify changes to every cell of the column
     */
    public void notifyCellsChanged(int pos){

        // Walks every row of the grid; null cells are skipped.
        for (int lastVisiblePosition = 0; lastVisiblePosition < getTableFixHeaders().getNumRows(); lastVisiblePosition++) {

            // get each cell in the column we want to update
            BodyCellView convertView = getTableFixHeaders().getCell(lastVisiblePosition,pos);

            if (convertView != null){
                convertView.refreshScoreLabel();
            }
        }
    }

    /**
     * Reloads the whole grid through refreshGrid.
     */
    public void refreshData() {
        refreshGrid();
    }

    /**
     * Same as refreshData: both run refreshGrid.
     */
    public void refreshAll(){
        refreshGrid();
    }


    /**
     * Reloads the whole sheet and returns at once while the grid is null. Zero IDs are first
     * replaced with the first available term, group and tab; then the loading view is shown, the
     * spinners refilled, the layout bundle loaded, the grid's data and body rebuilt and a total
     * row added, in that order. An IndexOutOfBoundsException is answered by offering the cell
     * repair, other exceptions are reported, and the finally block hides the loading view in every
     * outcome.
     */
    public void refreshGrid() {

        if (tableFixHeaders == null) {
            return;
        }
        try {
            // asegurarnos que mTableFixHeaders tiene los datos necesarios

            try {

                // to avoid failures when the term id or group id has values which are no longer valid
                if (getTermId2() == 0) {
                    tableFixHeaders.setTermID(getFirstTermId());
                }
                if (getGroupId5() == 0) {
                    tableFixHeaders.setGroupID(getFirstGroupId());
                }
                if (getTabId() == 0) {
                    tableFixHeaders.setTabID(getFirstTabId());
                }
            } catch (Exception ex) {
                AppUtils.reportError(getActivity(), "ERROR en NotasFragment.refreshData()" +
                        " getTermId() y getGroupId() mTableFixHeaders=" + tableFixHeaders, ex);
            }

            // Shown before the slow steps; hideLoading in finally undoes it.
            showLoading();
            
            // the spinner must be filled again
            setupSpinners(getView());
            
            // cargamos los valores asociados al grupo y termino actuales
            Bundle bundle = loadGroupTermBundle(getGroupId5(), getTermId2());
            
            // Data must be loaded before buildBodyTable uses the same bundle below.
            tableFixHeaders.refreshData(getGroupId5(), getTermId2(), getTabId(), filter, bundle);

            // The subtitle shows the number of students; the host must implement SubtitleHost or
            // this cast throws, and the general catch reports it.
            if (getActivity() != null) {
                ((SubtitleHost) getActivity()).setSubtitle("" + tableFixHeaders.getNumAlumnos());
            }

            // Birthdays are checked on every reload for the current group.
            checkBirthdays(getGroupId5());

            
            try {
                // Requests a collection between loading the data and building the body.
                System.gc();
            } catch (Exception x2) {
                x2.printStackTrace();
            }

            tableFixHeaders.buildBodyTable(bundle);
            
            // Added after the body, so the total row follows all student rows.
            tableFixHeaders.addTotalRow();
            
        } catch (IndexOutOfBoundsException eIndex) {
            AppUtils.logError(Log.ERROR, "NotasFragment.refreshDataFast() IndexOutOfBoundsException",
                    eIndex);
            // Offers the repair for the sheet that failed to load.
            confirmRepairCells(getGroupId5(),getTermId2(), getTabId());
            hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.reportError(getActivity(), "ERROR en NotasFragment.refreshDataFast()", e);
            hideLoading();
        } finally {

            hideLoading();
        }
    }

    /**
     * Asks the user, on the UI thread, whether to repair the cells of a group, term and tab; only
     * the positive button runs repairCells.
     */
    public void confirmRepairCells(final long groupID, final long termID, final long tabID){

        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    repairCells(groupID, termID, tabID);
                }
            }
        };
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showHelpDialog(getActivity(), dialogListener,
                        getString(R.string.birthdays_help));
            }
        });
        
    }

    /**
     * Funcion para comprobar si se celebra hoy el cumpleaños de algun alumno.
     */
        public final void checkBirthdays(int groupId) {

        // Skipped for no group, after the user asked not to be reminded, when detached, or when
        // default boolean preference 6 is off.
        if (groupId <= 0) return;
        
        try {
        
            // identificamos si tenemos que notificar un cumpleaño
            if (discardBirthday){
                return;
            }
            if (getActivity() == null) return;

            if (!PreferencesStore.getInstance(getActivity()).
                    getDefaultBoolean(getActivity(), 6)){
                return;
            }


            // Not filtered by term, so DISTINCT on name, surname and DOB makes a student enrolled
            // in several terms of the group appear once.
            String select1 = "SELECT DISTINCT NAME, SURNAME, DOB FROM STUDENT_GROUP SG, STUDENT S " +
                    "WHERE DOB IS NOT NULL AND S.ID=SG.STUDENTID AND SG.GROUPID=" + groupId;
            Cursor c = DatabaseHelper.getInstance(getActivity()).query(select1);
            String studentss = "";


            java.util.Date mCurrentDate = new java.util.Date();

            // Only day and month are compared, so the birth year does not matter.
            int day = Calendar.getInstance(java.util.Locale.getDefault()).get(Calendar.DAY_OF_MONTH);
            int month = Calendar.getInstance(java.util.Locale.getDefault()).get(Calendar.MONTH);
            boolean isBirthday = false;

            if (c.moveToFirst()) {
                DateUtils mDateUtils = new DateUtils();
                do {
                    // A DOB that DateUtils cannot parse comes back null and that student is
                    // skipped.
                    java.util.Date mDOBFech = mDateUtils.parseDate(c.getString(c.getColumnIndex("DOB")));
                    if (mDOBFech != null) {

                        Calendar cal = Calendar.getInstance(java.util.Locale.getDefault());

                        cal.setTime(mDOBFech);
                        int dobDay = cal.get(Calendar.DAY_OF_MONTH);
                        int dobMonth = cal.get(Calendar.MONTH);

                        if ((day == dobDay) && (month == dobMonth)) {
                            // tenemos cumpleaños
                            int ageInYears = mDateUtils.yearsBetween(mCurrentDate, mDOBFech);
                            // Each match adds a line with name, surname and the age from
                            // yearsBetween in parentheses; all lines go into one dialog.
                            studentss += c.getString(c.getColumnIndex("NAME")) + " " +
                                    c.getString(c.getColumnIndex("SURNAME")) + " (" +
                                    ageInYears + ")\n";
                            isBirthday = true;
                        }
                    } 
                } while (c.moveToNext());

                if (isBirthday) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button sets discardBirthday, which stops this check for
                            // the rest of the fragment's life and is kept in saved state.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // no more messages must be presented on this session
                                discardBirthday = true;
                            }
                        }
                    };

                    AppUtils.buildConfirmDialog(getActivity(), (String) null, dialogClickListener, studentss,
                            getString(R.string.dont_remind_again), android.R.drawable.ic_dialog_alert);
                }

            }
            c.close();
            
        }catch (Exception e){
            AppUtils.logError(Log.ERROR, "NotasFragment.notificacionCumple() ", e);
        }
    }

        /**
         * Returns the flag read in onCreateView.
         */
        public boolean isCanSync(){
        return canSync;
    }

    /**
     * Stores the current selection so later openings can restore it. The group goes under GROUPID,
     * the term under TERMID plus the group ID, and the tab under TABID plus group and term IDs,
     * built by string concatenation: group 12 with term 3 gives the keys TERMID12 and TABID123.
     * Nothing is saved while detached or while the group is 0.
     */
    public final void savePreferences() {
        if (getActivity() == null) return;
        if (getGroupId5() == 0) return;

        SharedPreferences.Editor editor = PreferencesStore.getInstance(getActivity()).edit();
        editor.putInt("GROUPID", getGroupId5());
        editor.putInt("TERMID"+getGroupId5(), getTermId2());
        editor.putInt("TABID"+getGroupId5()+getTermId2(), getTabId());
        editor.apply();
    }

    /**
     * Lanza la cámara para tomar la foto.
     */
    public void takePhoto(PicCallback picCallback) {
        // The callback is kept for onActivityResult, whose request code 2 branch reads photoPath.
        this.mPictureCaller = picCallback;
        photoPath = AppUtils.launchCameraFragment(this, 2);
    }


    /**
     * Establece la foto para la imagen
     */
    public void pickPhotoFromGallery(PicCallback mPicCallback) {

        // Request code 6 in onActivityResult passes the picked path to this callback.
        mPictureCaller = mPicCallback;

        FileStorageHelper fileStorageHelper = new FileStorageHelper();
        fileStorageHelper.startFilePickerFragmentForResult(getActivity(), this, 6);
    }


    /**
     * Asks for an image through the document picker, or through ACTION_GET_CONTENT in the other
     * branch, which starts only when some app can handle it; both use request code 3.
     */
    public void pickImageFromDocuments(PicCallback mPicCallback) {

        mPictureCaller = mPicCallback;

        if (AppUtils.isAlwaysTrue()) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.setType("image/*");

            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, 3);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, 3);
            }
        }
    }

    /**
     * Copies grade, grade text, icons and colours from every cell of the source activity onto the
     * destination activity's cell of the same student. It only updates rows, so a student with no
     * destination cell gets nothing, and destination cells of students absent from the source keep
     * their values. The variable named cellId holds the source cell's STUDENTID.
     */
    public final void copyCellsToActivity(long sourceId, long destinationId) {
        Cursor sourceCells = DatabaseHelper.getInstance(getActivity()).query("SELECT * FROM CELL WHERE ACTIVITYID=" + sourceId);
        if (sourceCells.moveToFirst()) {
            // actualizamos las celdas del destino
            ContentValues values = new ContentValues();
            do {
                values.clear();
                long cellId = sourceCells.getLong(sourceCells.getColumnIndex("STUDENTID"));
                values.put("GRADE", sourceCells.getString(sourceCells.getColumnIndex("GRADE")));
                values.put("GRADETEXT", sourceCells.getString(sourceCells.getColumnIndex("GRADETEXT")));
                values.put("ICON1", sourceCells.getString(sourceCells.getColumnIndex("ICON1")));
                values.put("ICON2", sourceCells.getString(sourceCells.getColumnIndex("ICON2")));
                
                values.put("ICON1_COLOR", sourceCells.getInt(sourceCells.getColumnIndex("ICON1_COLOR")));
                values.put("ICON2_COLOR", sourceCells.getInt(sourceCells.getColumnIndex("ICON2_COLOR")));

                values.put("COLOR", sourceCells.getInt(sourceCells.getColumnIndex("COLOR")));
                values.put("ICON_COLOR", sourceCells.getInt(sourceCells.getColumnIndex("ICON_COLOR")));
                
                DatabaseHelper.getInstance(getActivity()).updateRow("CELL", values, "ACTIVITYID=" + destinationId
                        + " AND STUDENTID=" + cellId);
            } while (sourceCells.moveToNext());
        }
        sourceCells.close();
    }

    /**
     * Inicializamos las preferencias.
     */
    public final void restoreState(Bundle savedInstanceState){

        // After recreation the saved state wins and its IDs are applied as stored;
        // onSaveInstanceState leaves out zero IDs, so a missing one is read as 0.
        if (savedInstanceState != null) {

            premium = savedInstanceState.getBoolean("PREMIUM",false);
            discardBirthday = savedInstanceState.getBoolean("DESCARTARCUMPLE", false);
            filter = savedInstanceState.getString("FILTER", null);

            setTermId(savedInstanceState.getInt("TERMID",0));
            setGroupId(savedInstanceState.getInt("GROUPID",0));
            setTabId(savedInstanceState.getInt("TABID",0));

        }else{
            // First creation: arguments first, then preferences under GROUPID, TERMID and TABID,
            // then the first term, group and tab from the database for anything still 0.
            // getArguments must not be null on this path.
            premium = getArguments().getBoolean("PREMIUM",false);
            int termId = getArguments().getInt("TERMID",0);
            int groupId = getArguments().getInt("GROUPID",0);
            int tabId = getArguments().getInt("TABID",0);
            filter = getArguments().getString("FILTER",null);

            SharedPreferences prefs = PreferencesStore.getInstance(getActivity());

            if (termId == 0){
                termId = prefs.getInt("TERMID", 0);
            }

            if (groupId == 0){
                groupId = prefs.getInt("GROUPID", 0);
            }
            if (tabId == 0){
                tabId = prefs.getInt("TABID", 0);
            }


            if (termId != 0) {
                setTermId(termId);
            }else{
                setTermId(getFirstTermId());
            }

            if (groupId != 0) {
                setGroupId(groupId);
            }else{
                setGroupId(getFirstGroupId());
            }
            
            if (tabId != 0) {
                setTabId(tabId);
            }else{
                setTabId(getFirstTabId());
            }
            
        }

    }

    /**
     * Forwards to the grid; does nothing while the grid is null.
     */
    public void setGroupId(int groupId) {
        if(tableFixHeaders != null){
            tableFixHeaders.setGroupID(groupId);
        }
    }

    /**
     * Stores the callback used for the crop result.
     */
    public void setCropCallback(CropCallback cropCallback){
        this.mImageCropCaller = cropCallback;
    }

    /**
     * Keeps the flag and forwards it to the grid when the grid exists.
     */
    public void setPremium(boolean _premium){
        this.premium = _premium;
        if (tableFixHeaders != null) {
            tableFixHeaders.setPremium(premium);
        }
    }

    /**
     * Forwards to the grid; does nothing while the grid is null.
     */
    public void setTabId(int tabId){
        if(tableFixHeaders != null){
            tableFixHeaders.setTabID(tabId);
        }
    }

    /**
     * Carga la vista obteniendo el tabid de las preferencias, dependiendo del termid actual.
     * @param termIdTemp
     */
    public final void setTabIdFromTermId(int groupId, int termIdTemp) {

        // The tab remembered in preferences for this group and term.
        int tabId = AppUtils.getTabIdPref(PreferencesStore.getInstance(getActivity()), groupId, termIdTemp);
        Logger.info("setTabIDFromTermID tabid=" + tabId);

        setTabId(tabId);
    }


    /**
     * Forwards to the grid; does nothing while the grid is null.
     */
    public void setTermId(int termId){
        if(tableFixHeaders != null){
            tableFixHeaders.setTermID(termId);
        }
    }

    /**
     * The first full load runs here, after onCreateView has created the view and restored the IDs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAll();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with code -1, Activity.RESULT_OK, are handled; others pass straight to
        // super. Request codes: 2 camera photo, 3 document image, 4 new column, 5 edited column, 6
        // gallery photo, 69 crop result, 100 photo for the add-student dialog, 200 handed to the
        // file storage helper.
        if (resultCode == -1) {
            FileStorageHelper fileStorageHelper = new FileStorageHelper();
            switch (requestCode) {
                case 2: {
                    // foto de la cámara: se copia a la carpeta configurada si es posible
                    String path = photoPath;
                    // When the photo is copied, the callback gets the new document's URI string
                    // instead of the camera file path. The finally block calls the callback in
                    // every outcome, with the original path when copying failed or no destination
                    // folder was set.
                    try {
                        if (path != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            String fileName = "photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                    .format(new Date()) + ".jpg";
                            String destUri = PreferencesStore.getInstance(getContext())
                                    .getString("PREFERENCES_PHOTOS_URI_DEST", null);
                            if (destUri != null) {
                                DocumentFile folder = DocumentFile.fromTreeUri(getContext(), Uri.parse(destUri));
                                if (folder != null && folder.exists() && folder.canWrite()) {
                                    DocumentFile photoFile = folder.createFile("image/jpeg", fileName);
                                    if (photoFile != null) {
                                        OutputStream stream = getContext().getContentResolver()
                                                .openOutputStream(photoFile.getUri());
                                        if (stream != null) {
                                            // Full-quality JPEG written through the content
                                            // resolver to the document created in the chosen
                                            // folder.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            stream.close();
                                            path = photoFile.getUri().toString();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (mPictureCaller != null) {
                            mPictureCaller.setPic(path);
                        }
                    }
                    break;
                }
                case 3:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            String path;
                            try {
                                // The real file path is tried first; if resolving it throws, the
                                // URI's own path part is used.
                                path = fileStorageHelper.getRealPathFromUri(getActivity(), uri);
                            } catch (Exception e) {
                                path = uri.getPath();
                            }
                            // When a copy is required, the URI's content is copied locally under
                            // the last path segment of the URI string and the copy's path goes to
                            // the callback; otherwise the resolved path goes, when there is one.
                            if (AppUtils.requiresFileCopy()) {
                                File file = new File(String.valueOf(Uri.parse(uri.toString())));
                                if (mPictureCaller != null) {
                                    mPictureCaller.setPic(fileStorageHelper.copyToLocalFile(getActivity(), uri, file.getName()));
                                }
                            } else if (path != null) {
                                if (mPictureCaller != null) {
                                    mPictureCaller.setPic(path);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    if (data != null) {
                        // The add-column dialog returns the new activity's ID under ACTIVITYID; 0
                        // is passed on when the extra is missing.
                        onActivityInserted(data.getLongExtra("ACTIVITYID", 0L));
                    }
                    break;
                case 5:
                    if (data != null) {
                        // The edit flags are passed to onActivityUpdated in its parameter order;
                        // missing flags default to false and the grade type to -1.
                        ActivityDataObject ado = (ActivityDataObject) data.getParcelableExtra("ADO");
                        boolean colorChanged = data.getBooleanExtra("cambiar_color", false);
                        boolean widthChanged = data.getBooleanExtra("cambia_ancho", false);
                        boolean hide = data.getBooleanExtra("ocultar", false);
                        boolean attendance = data.getBooleanExtra("update_asistencia", false);
                        boolean symbolGrade = data.getBooleanExtra("update_symbol_grade", false);
                        boolean grouping = data.getBooleanExtra("update_agrupacion", false);
                        boolean colorGrade = data.getBooleanExtra("update_color_grade", false);
                        boolean maxMin = data.getBooleanExtra("update_max_min", false);
                        boolean resetGrade = data.getBooleanExtra("reset_grade", false);
                        boolean recalculate = data.getBooleanExtra("recalculate_dependencies", false);
                        onActivityUpdated(ado, colorChanged, widthChanged, hide, attendance,
                                symbolGrade, colorGrade, maxMin, resetGrade,
                                data.getIntExtra("tipo_nota_id", -1), grouping, recalculate);
                    }
                    break;
                case 6: {
                    // The helper resolves the picked file's path; null means no callback.
                    String path = fileStorageHelper.getPathFromResult(getActivity(), data);
                    if (path != null) {
                        if (mPictureCaller != null) {
                            mPictureCaller.setPic(path);
                        }
                    }
                    break;
                }
                case 69:
                    if (data != null) {
                        // UCrop extracts the cropped image's URI from the result.
                        Uri output = UCrop.getOutput(data);
                        Logger.info("Result CROP URI=" + output);
                        if (mImageCropCaller != null) {
                            mImageCropCaller.onCropped(output);
                        } else {
                            Logger.error("ERROR mImageCropCaller=NULL en onActivityResult.REQUEST_CROP");
                        }
                    }
                    break;
                // Scales the picked image for the dialog's photo view and keeps the path in its
                // tag for saveNewStudent. The sizes are read in pixels and converted again as dp,
                // so a width of 80 px on a density-2 screen requests 160. Out-of-memory errors go
                // to the app's handler.
                case 100: {
                    String path = fileStorageHelper.getPathFromResult(getActivity(), data);
                    if (path != null) {
                        try {
                            int photoWidth = getResources().getDimensionPixelSize(R.dimen.student_photo_width);
                            int photoHeight = getResources().getDimensionPixelSize(R.dimen.student_photo_height);
                            Resources resources = getResources();
                            Bitmap bitmap = BitmapLoader.decodeScaledBitmap(path,
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, photoWidth,
                                            resources.getDisplayMetrics()),
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, photoHeight,
                                            resources.getDisplayMetrics()), null);
                            // Skipped when no add-student dialog has set photoView.
                            if (photoView != null) {
                                photoView.setImageBitmap(bitmap);
                                photoView.setTag(path);
                            }
                        } catch (OutOfMemoryError e) {
                            AppUtils.handleOutOfMemory(getActivity(), e);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 200:
                    // The file storage helper handles this result itself.
                    fileStorageHelper.handleResult(getActivity(), data);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host must implement PremiumInterface; otherwise attaching fails with a
     * ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        super.onAttach(context);
        try {
            premiumListener = (PremiumInterface) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement PremiumInterface");
        }

    }


    /**
     * Handles context menu picks only while this fragment is shown. The tag of the long-pressed
     * cell, parsed by FontScaleParser, picks the receiver: type 0 a CellWrapper, 1 a header column
     * cell, 3 a group cell. Other types, or an exception in the handler, return false so the event
     * can go on to other handlers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // avoid pressing the menu item when you are in other fragment which is no longer above
        // in the fragment stack
        if (!isHidden() && getUserVisibleHint())  {

            CellContextMenuInfo info2 = (CellContextMenuInfo) item.getMenuInfo();

            FontScaleParser mParser = new FontScaleParser();
            int cellType = mParser.parseType(info2.getTag());

            try {
                // dependiendo del tipo de celda lo enviamos al metodo correspondiente
                if (cellType == 0) {
                    
                    ((CellWrapper) info2.target).onMenuItemSelected(item);
                    return true;

                } else if (cellType == 1) {
                    ((HeaderColumnCellView) info2.target).onMenuItemSelected(item);
                    return true;

                } else if (cellType == 3){
                    ((GroupCellView) info2.target).onCellMenuItem(item);
                    return true;
                }
                
            } catch (Exception e) {
            }
        }

        
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

    }

    /**
     * Picks the menu by the view's tag type: 2 the column menu, 3 the group menu, 1 the student
     * menu; other types add no items here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        FontScaleParser mParser = new FontScaleParser();

        
        int type = mParser.parseType(""+v.getTag());

        if (type == 2) {
            inflater.inflate(R.menu.menu_grid_column, menu);
        }else
        if (type == 3){
            inflater.inflate(R.menu.menu_grid_group, menu);
        }else
        if (type == 1){
            inflater.inflate(R.menu.menu_grid_student, menu);
        }
    
    }

    /**
     * Inflates the sheet, wires the back arrow to section 6 of the host, attaches the grid to this
     * fragment, then restores IDs and premium state before building the buttons. Restoring has to
     * follow the grid lookup because the ID setters do nothing without it. Any failure is reported
     * and the method may return null or a partly wired view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView_temp = null;
        try {

            rootView_temp = inflater.inflate(R.layout.fragment_grades, container, false);
            ImageView back = (ImageView) rootView_temp.findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host must be MainActivity for the back arrow to work; another host makes
                    // this cast throw.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showSection(6);
                    }
                }
            });


            tableFixHeaders = (TableFixHeaders) rootView_temp.findViewById(R.id.table_fix_headers);
            // Gives the grid a reference back to this fragment.
            tableFixHeaders.setParentFragment(this);



            try {
                canSync = PreferencesStore.getInstance(getActivity()).getDefaultBoolean(getActivity(), 11);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // recogemos los datos de la persistencia
            restoreState(savedInstanceState);
            // Pushes the restored premium flag into the grid.
            setPremium(premium);

            setupFabActions(rootView_temp);
            setupSpeedDial(rootView_temp);

        } catch (Exception e1) {
            AppUtils.reportError(getActivity(), "Error fatal NotasFragment.onCreateView()", e1);


        }

        return rootView_temp;
    }


    @Override
    public void onDestroy() {

        try {

            // Drops the picture callback so no late result reaches a destroyed screen, then clears
            // the grid's views; super runs in finally even if this fails.
            mPictureCaller = null;
            if (tableFixHeaders != null) {
                tableFixHeaders.clearViews();
            }

        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "ERROR NotasFragment.onDestroy()", e);
        } finally {

            super.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {

        
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the current selection each time the screen leaves the foreground.
        savePreferences();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    /**
     * Only nonzero IDs are saved, so a missing key means unset and restoreState reads 0; premium,
     * discardBirthday and the filter are always saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if(getTermId2() != 0) {
            savedInstanceState.putInt("TERMID", getTermId2());
        }
        if(getGroupId5() != 0) {
            savedInstanceState.putInt("GROUPID", getGroupId5());
        }
        if (getTabId() != 0){
            savedInstanceState.putInt("TABID", getTabId());
        }
        savedInstanceState.putBoolean("PREMIUM", premium);

        savedInstanceState.putBoolean("DESCARTARCUMPLE", discardBirthday);

        savedInstanceState.putString("FILTER",filter);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Each start refreshes the sync icon and runs a pending grade recalculation.
        updateAutosyncIcon();

        Logger.info("runRecalculateGrades=" + PreferencesStore.getInstance(getActivity())
                .getBoolean("runRecalculateGrades", false));
        recalculateGradesIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        
    }


    
        
    /**
     * Also true when there is no view, which blocks every floating button action.
     */
    public boolean hasEmptySpinners(){
        // in this case is not important
        if (getView() == null) return true;
        Spinner _term = (Spinner) getView().findViewById(R.id.spinner_term_select);
        if (_term.getCount() == 0){
            return true;
        }

        Spinner _group = (Spinner) getView().findViewById(R.id.spinner_group_select);
        if (_group.getCount() == 0){
            return true;
        }

        return false;
    }

    /**
     * Attaches selection listeners to the group, term and tab spinners, then fills them with the
     * current selections. Each listener ignores a pick equal to the current ID; otherwise it
     * applies the new ID, saves the selection and reloads the whole grid. Since refreshGrid calls
     * this method again, new listeners, with their first-selection flags reset, are attached on
     * every reload.
     */
    public final void setupSpinners(View view) {

            if (view == null) return;
            // The variable named mSpinnerTermino holds the group spinner.
            Spinner mSpinnerTermino = (Spinner) view.findViewById(R.id.spinner_group_select);
            Spinner mSpinnerTerms = (Spinner) view.findViewById(R.id.spinner_term_select);
            Spinner mSpinnerTabs = (Spinner) view.findViewById(R.id.spinner_tabs_select);
        
            mSpinnerTabs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection is the spinner's own, made when it is filled, not a user's.
                private boolean filled;

                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {

                    final int itemIdSelected = ((SpinnerItem) parent.getAdapter().getItem(pos)).id;

                    // A selection equal to the current tab changes nothing, which also covers a
                    // fill that selects the tab already shown.
                    if (itemIdSelected != getTabId()){

                        // After the first callback, a change while block_change_group_term is set
                        // and the user is not premium shows the paywall and keeps the old tab.
                        if (filled && AppSettings.getInstance().getBoolean("block_change_group_term") && !AppUtils.isPremium(requireContext())){

                            AppUtils.showPaywall(getActivity(), premiumListener);
                            return;
                        }

                        setTabId(itemIdSelected);
                        // guardamos por si se activa la ayuda
                        savePreferences();

                        // The tab is saved before the reload so the preference matches what is
                        // shown.
                        refreshAll();
                    }
                    filled = true;

                }

                public void onNothingSelected(AdapterView parent) {
                }
            });
            
            mSpinnerTerms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection is the spinner's own, made when it is filled, not a user's.
                private boolean filled;

                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {

                    final int itemIdSelected = ((SpinnerItem) parent.getAdapter().getItem(pos)).id;

                    if (itemIdSelected != getTermId2()){

                        // Same paywall rule as for tabs.
                        if (filled && AppSettings.getInstance().getBoolean("block_change_group_term") && !AppUtils.isPremium(requireContext())){

                            AppUtils.showPaywall(getActivity(), premiumListener);
                            return;
                        }
                        
                        setTermId(itemIdSelected);

                        // A new term also loads the tab remembered for the current group and that
                        // term.
                        int groupId = tableFixHeaders != null? tableFixHeaders.getGroupID() : 0;
                        // cargamos el tabid de las preferencias
                        setTabIdFromTermId(groupId, itemIdSelected);

                        // guardamos por si se activa la ayuda
                        savePreferences();

                        refreshAll();
                    }

                    filled = true;
                }

                public void onNothingSelected(AdapterView parent) {
                }
            });

            mSpinnerTermino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection is the spinner's own, made when it is filled, not a user's.
                private boolean filled;

                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    final int newIdSelected = ((SpinnerItem) parent.getAdapter().getItem(pos)).id;

                    if (newIdSelected != getGroupId5()){

                        // Same paywall rule as for tabs and terms.
                        if (filled && AppSettings.getInstance().getBoolean("block_change_group_term") && !AppUtils.isPremium(requireContext())){

                            AppUtils.showPaywall(getActivity(), premiumListener);
                            return;
                        }
                        
                        // A new group loads its remembered term, then that term's tab, and drops
                        // the filter before reloading.
                        setGroupId(newIdSelected);

                        // cargamos el termid de las preferencias, segun el groupid actual
                        setTermIdTabId(newIdSelected);
                        // guardamos por si se activa la ayuda
                        savePreferences();

                        // clearing the filter
                        filter = null;                   

                        // reload the grid based on groupId stored
                        refreshAll();
                    }

                    filled = true;
                }

                public void onNothingSelected(AdapterView parent) {
                    // Do nothing.
                }
            });
            
            
            // Filling runs after the listeners are attached, so a selection fired by filling
            // reaches them while their flag is still false.
            SchoolSpinnerHelper mSpinnerHelper = new SchoolSpinnerHelper();
            mSpinnerHelper.fillGroupsSpinnerWithLayout(getActivity(), mSpinnerTermino, getGroupId5(), R.layout.spinner_group_item, false);
            mSpinnerHelper.fillTermsSpinnerWithLayout(getActivity(), mSpinnerTerms,
                    getTermId2(), R.layout.spinner_term_item);
            
            mSpinnerHelper.fillTabsSpinnerForGroup(getActivity(), mSpinnerTabs,
                    getTabId(), R.layout.spinner_tab_item, getGroupId5());
        
    }

    /**
     * Establece el termid y tabid cargando el tabid de las preferencias.
     */
    public void setTermIdTabId(int groupId) {

        // Term remembered in preferences for this group, then the tab remembered for that group
        // and term.
        int termIdTemp = AppUtils.getTermIdPref(PreferencesStore.getInstance(getActivity()), groupId);
        Logger.info("setTermIDTabID termid="+termIdTemp);
        setTermId(termIdTemp);
        // cargamos el tabid de las preferencias
        setTabIdFromTermId(groupId, termIdTemp);
    }


    /**
     * Only when the host is MainActivity; the dialog's listener starts a sync without checking
     * which button was pressed.
     */
    public final void showSyncDialog(){
        // open sync dialog
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).startSync(false,false);
                }
            };
            
            AppUtils.buildDialogWithIcon(getActivity(), dialogClickListener,getString(R.string.sync_question),
                    getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
        }
    }

    /**
     * Exceptions, including the one from a null view, are swallowed so this can be called in any
     * state.
     */
    public final void hideLoading(){
        // ocultamos la vista de loading
        try{

            getView().findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
        }catch (Exception ex3){

        }
    }

    /**
     * Exceptions, including the one from a null view, are swallowed.
     */
    public final void showLoading(){
        // mostramos la vista de loading
        try {
            getView().findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        }catch (Exception e){
        }
    }


    /**
     * One-shot: the flag is reset before the task starts, so each request runs the recalculation
     * once.
     */
    public final void recalculateGradesIfNeeded(){
        if (PreferencesStore.getInstance(getActivity()).getBoolean("runRecalculateGrades",false)){
            // we set the value back to false

            PreferencesStore.getInstance(getActivity()).edit().putBoolean("runRecalculateGrades",false).apply();

            Logger.info("ReCalculateAllTask mTableFixHeaders=" + tableFixHeaders);
            new ReloadCellsTask(getActivity(), tableFixHeaders).execute();
        }
    }

    /**
     * Instead of opening a new activity, let's use the same view
     * @param rootView
     */
    public void showStudentCard(View rootView, String url, String name) {
        // Delegates to the zoom animation with the touched view as the start position.
        animateImageView2(rootView, url, name);
    }

    /**
     * Zooms a student card from the touched view to the screen's content area. The card's photo
     * comes from the URL or, when the URL is empty, a contact icon, and its name is set. The start
     * rectangle is widened or heightened to the final aspect ratio so the card can scale
     * uniformly; tapping the card animates it back, then hides it and shows the touched view
     * again.
     */
    public final void animateImageView2(final View parentView, String url, String name){

        final ViewGroup viewGroup = (ViewGroup) getView().findViewById(R.id.view_group);

        ImageLoader imageLoader;
        if (!StringUtils2.isEmpty(url)) {
            final int photoSize = getActivity().getResources().getDimensionPixelSize(R.dimen.random_student_photo_size);
            imageLoader = new ImageLoader(getActivity(), photoSize, photoSize);
            final ImageView ivShow = (ImageView) viewGroup.findViewById(R.id.photo_view);

            // si el archivo no existe lo cargamos directamente
            if (!new File("" + url).exists()) {
                ivShow.setImageURI(Uri.parse(url));
            }else {
                imageLoader.loadImage(url, (ImageView) viewGroup.findViewById(R.id.photo_view));
            }
        } else {
            ((CircleImageView) viewGroup.findViewById(R.id.photo_view)).setImageDrawable(
                    AppUtils.buildIcon(getActivity(), AppUtils.getContactIcon(), Color.WHITE,
                            AppUtils.getDimensionPixelSize2(getActivity(), R.dimen.random_student_photo_size)));
            imageLoader = null;
        }

        // set title
        ((TextView) viewGroup.findViewById(R.id.student_card_name)).setText(name);

        // bounds of the touched view and of the content view
        final Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        parentView.getGlobalVisibleRect(startBounds);
        ((ViewGroup) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0))
                .getGlobalVisibleRect(finalBounds, globalOffset);

        // Both rectangles are made relative to the content view so their corners can be used as
        // View.X and View.Y targets.
        startBounds.offset(-globalOffset.x,-globalOffset.y);
        finalBounds.offset(-globalOffset.x,-globalOffset.y);

        float scale;
        // Worked example: start 100x50 (ratio 2) and final 1000x2000 (ratio 0.5). The final ratio
        // is not larger, so scale = 100/1000 = 0.1 and deltaHeight = (2000*0.1 - 50)/2 = 75; the
        // start rectangle grows 75 up and 75 down to 100x200, the final shape at scale 0.1.
        if ((float) finalBounds.width() / finalBounds.height() >
                (float) startBounds.width() / startBounds.height()){
            // Extend start bounds horizontally to maintain the aspect ratio
            scale = (float) startBounds.height() / finalBounds.height();
            float deltaWidth = (finalBounds.width() * scale - startBounds.width()) / 2f;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        }
        else {
            // Extend start bounds vertically to maintain the aspect ratio
            scale = (float) startBounds.width() / finalBounds.width();
            float deltaHeight = (finalBounds.height() * scale - startBounds.height()) / 2f;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        final float startScale = scale;

        // Hides the touched view while the card covers it; the close animation restores it.
        parentView.setAlpha(0f);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        viewGroup.setVisibility(View.VISIBLE);
        // With the pivot at the top-left corner, scaling from startScale to 1 keeps the card's
        // corner on the animated X and Y.
        viewGroup.setPivotX(0f);
        viewGroup.setPivotY(0f);

        final int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        // Position and scale animate together over the platform's short animation time with
        // deceleration.
        set
                .play(ObjectAnimator.ofFloat(viewGroup, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(viewGroup, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(viewGroup, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(viewGroup, View.SCALE_Y, startScale, 1f));
        set.setDuration(shortAnimTime);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        set.start();

        // Final copy of the loader for the close listener; null when a contact icon was used.
        final ImageLoader mImageLoader = imageLoader;
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Animate the four positioning/sizing properties in parallel,
                // back to their original values.
                AnimatorSet set = new AnimatorSet();
                // Only end values are given, so each animator starts from the card's current
                // state.
                set.play(ObjectAnimator
                        .ofFloat(viewGroup, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(viewGroup, View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(viewGroup, View.SCALE_X, startScale))
                        .with(ObjectAnimator
                                .ofFloat(viewGroup, View.SCALE_Y,  
                                        startScale));
                set.setDuration(shortAnimTime);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Cancel and end both restore the touched view, hide the card and restart
                        // the image loader.
                        parentView.setAlpha(1f);
                        viewGroup.setVisibility(View.GONE);
                        if (mImageLoader != null){
                            mImageLoader.stopLoad();
                            mImageLoader.startLoad();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        parentView.setAlpha(1f);
                        viewGroup.setVisibility(View.GONE);
                        if (mImageLoader != null){
                            mImageLoader.stopLoad();
                            mImageLoader.startLoad();
                        }
                        
                    }

                });
                set.start();

            }
        });
    }

    
    /**
     * Recomputes the content of every column header outside the UI thread. It holds the grid and
     * context only through weak references so a pending task does not keep them alive, and clears
     * both references in finally whether or not the work ran.
     */
    public static class ReloadCellsTask extends AsyncTask<Void, Void, Void>{

        public WeakReference<TableFixHeaders> headersRef;
        public WeakReference<Context> contextRef;

        public ReloadCellsTask(Context context, TableFixHeaders headers){

            headersRef = new WeakReference<TableFixHeaders>(headers);
            contextRef = new WeakReference<Context>(context);

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{


                // Skipped when the host is finishing. The context must be an AppCompatActivity; a
                // cleared reference or another type throws, and the catch logs it.
                if  (contextRef != null && !((AppCompatActivity) contextRef.get()).isFinishing() ) {

                    // The column count is read again on each iteration through the weak reference.
                    for (int x = 0; x < headersRef.get().getNumCols(); x++) {

                        CellWrapper mpHeaderList = headersRef.get().getHeaderCell(x);
                        
                        if (mpHeaderList != null) {
                            mpHeaderList.updateContent(true, false, true);
                        }
                    }

                    return null;
                }

            }catch (Exception e){
                AppUtils.logError(Log.ERROR, "ERROR NotasFragment.LoadDataTaskFast.doInBackground.refreshData()", e);
                return null;
            }finally{
                headersRef.clear();
                contextRef.clear();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            try{
                
                // The references are dropped after the work.
                contextRef  = null;
                headersRef = null;
                
            } catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Name and position pair of one student, as returned by the grid's getAllStudents and passed
     * to pickRandomStudent.
     */
    public static class StudentEntry {

        public String name;
        public int position;

        public StudentEntry(String _name, int _position){
            this.name = _name;
            this.position = _position;
        }
    }

    
}
