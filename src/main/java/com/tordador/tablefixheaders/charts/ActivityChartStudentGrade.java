/*
 * Shows a teacher's grade chart for one term, group and tab, built from selected student ids and
 * activity ids read from the intent's "ARGS" bundle or from saved state. When more than one
 * student and more than one activity are chosen, the plain bar chart shows one coloured bar set
 * per student. Otherwise the combined chart shows bars plus a flat average line. The two picker
 * dialogs call back with new id lists, and each callback runs updateChartVisibility,
 * updateChartData and invalidateCharts in that order. The export dialog, onActivityResult and
 * saveChartImage work together to render the whole screen to a PNG file, either straight into a
 * folder path or through the cache and a document stream.
 */
package com.tordador.tablefixheaders.charts;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.chinalwb.are.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import unnamed.ActivitySelector;
import unnamed.Logger;
import unnamed.AppUtils;
import unnamed.ExportResult;
import unnamed.ChartValueFormatter;
import unnamed.DatabaseHelper;
import unnamed.FileStorageHelper;
import unnamed.PreferencesStore;
import androidx.documentfile.provider.DocumentFile;
import unnamed.SchoolSpinnerHelper;

import unnamed.StringUtils2;
import unnamed.StudentPickerDialog;
import unnamed.FontScaleParser;

/**
 * Implements both picker listener interfaces, so the pickers opened in setupViews are handed this
 * activity and report their selections back through onStudentsSelected and onItemsSelected.
 */
public class  ActivityChartStudentGrade extends AppCompatActivity implements StudentPickerDialog.StudentPickerListener, ActivitySelector.ActivitySelectionListener {

    /**
     * Both charts stay null until setupViews looks them up, so no chart method may run before
     * that.
     */
    public CombinedChart combinedChart = null;
    public BarChart barChart = null;
    /**
     * Holds Integer ids. readArguments adds Integers, and onSaveInstanceState casts each element
     * back to Integer, so a list passed in by ActivitySelector must also hold Integers.
     */
    public ArrayList activityIds;
    /**
     * X-axis labels, cleared and refilled by whichever bar builder runs. updateChartData then
     * shares the list with CombinedData and compares its size with the id counts.
     */
    public ArrayList <String>labels = new ArrayList();
    /**
     * Same Integer rule as activityIds; onStudentsSelected replaces this list with the picker's
     * list as it is.
     */
    public ArrayList studentIds;
    /**
     * Zero means unset. readArguments rejects zero for termId, groupId and tabId.
     */
    public int termId = 0;
    public int groupId=0;
    public int tabId=0;
    public ChartValueFormatter valueFormatter = new ChartValueFormatter();
    /**
     * Set each time showExportDialog inflates its view. It stays null until then, which is why
     * onActivityResult checks it before writing the chosen location.
     */
    public TextView pathView=null;
    /**
     * Set only in onActivityResult when isEnabledByDefault holds. The export listener uses it as
     * the target folder for the copied PNG.
     */
    public DocumentFile selectedFile = null;


    /**
     * Chequea si son varios estudiantes de lo cuales se quiere encontrar la nota de promedio,
     * si es asi, usa el bargraphic, si no, usa el combined chart para mas detalles
     */
    public final void invalidateCharts(){
        // Uses the same condition as updateChartVisibility, so it redraws the chart that is
        // currently visible.
        if(studentIds.size()>1 && activityIds.size()>1){
            barChart.invalidate();
        }else{
            combinedChart.invalidate();
        }
    }

    /**
     * On first creation, values come from the intent's ARGS bundle. After recreation, they come
     * from the keys that onSaveInstanceState wrote, so the restored selection is the user's latest
     * one and not the original arguments. Id arrays are stored as longs and narrowed to int here.
     */
    public final void readArguments(Bundle savedInstanceState){
        long []siid , acid;
        if(savedInstanceState==null){
            termId = getArgs().getInt("TERMID", 0);
            groupId = this.getArgs().getInt("GROUPID", 0);
            tabId = this.getArgs().getInt("TABID", 0);

            siid = this.getArgs().getLongArray("STUDENTID");
            acid = this.getArgs().getLongArray("ACTIVITYID");
        }else{
            termId = savedInstanceState.getInt("TERMID", 0);
            groupId = savedInstanceState.getInt("GROUPID", 0);
            tabId = savedInstanceState.getInt("TABID", 0);

            siid = savedInstanceState.getLongArray("STUDENTID");
            acid = savedInstanceState.getLongArray("ACTIVITYID");
        }
        // Fails fast, since every query built later filters on these three ids.
        if(termId==0)throw new IllegalStateException("TermId must not be 0");
        if(groupId==0)throw new IllegalStateException("GroupId must not be 0");
        if(tabId==0)throw new IllegalStateException("TabId must not be 0");


        // Reuses an existing list when present, so re-reading never leaves stale ids behind.
        if(studentIds==null)studentIds = new ArrayList();
        else studentIds.clear ();
        // The (int) cast keeps only the low 32 bits, so a long such as 4294967297 becomes 1.
        for(int k=0;k< siid.length;k++)studentIds.add(new Integer((int)siid[k]));

        if(activityIds==null)activityIds = new ArrayList();
        else activityIds.clear ();
        if(acid==null)throw new IllegalStateException("Columns must not be null. savedInstanceState="+savedInstanceState+" students.num="+ siid.length);
        for(int k=0;k< acid.length;k++)activityIds.add(new Integer((int)acid[k]));

    }

    /**
     * Builds the export dialog. The select_path button opens a file picker, and onActivityResult
     * fills pathView with the chosen location. Pressing the dialog's positive action validates
     * both fields and then saves the PNG.
     */
    public final void showExportDialog(){
        View v  = getActivity().getLayoutInflater().inflate(R.layout.view_file, null);
        final EditText fname = v.findViewById(R.id.fname);
        pathView = v.findViewById(R.id.path_file);
        final Button ok_selector = v.findViewById(R.id.select_path);

        ok_selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FileStorageHelper fsh = new FileStorageHelper();
                fsh.startFilePicker(getActivity(), ActivityChartStudentGrade.this);
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String file_name = fname.getText().toString();
                String file_path = pathView.getText().toString();
                // Both a file name and a location are required; otherwise a toast is shown and
                // nothing is written.
                if(StringUtils2.isEmpty(file_name) || StringUtils2.isEmpty(file_path)){
                    AppUtils.showToastResId(getActivity(), R.string.fields_empty);
                    return;
                }
                //---- intenta salvar la imagen seleccionada en la carpeta indicada
                FileStorageHelper fsh = new FileStorageHelper();
                // In this mode, pathView only shows a document name, not a writable path. The
                // image is therefore first written to the app cache folder and then copied through
                // a stream into the folder picked as selectedFile.
                if(AppUtils.isEnabledByDefault()){
                    //guarda en cache, luego copia al path target.
                    file_path = fsh.getCacheDirPath(ActivityChartStudentGrade.this.getActivity());
                }

                if(saveChartImage(file_name, file_path)){
                    //--- si esta habilitado el control por defecto, el archivo se salvo en cache folder, debe hacerce
                    //---- el traspaso al path own con streams.
                    if(AppUtils.isEnabledByDefault()){
                        // Creates a new "image/png" document named file_name under the tree URI
                        // saved in onActivityResult.
                        ExportResult sq = fsh.openUriOutputStream(ActivityChartStudentGrade.this.getActivity(), selectedFile.getUri(), file_name, "image/png");
                        // Rebuilds the cache file name with the ".png" suffix. For example, cache
                        // path "/c" and name "chart" give "/c/chart.png", which is the file read
                        // for the copy and deleted afterwards.
                        String fullFileName = file_path+File.separator+file_name+".png";//---fichero origen en cache folder
                        boolean copied = fsh.copyFileToStream(fullFileName, sq.stream);
                        if(copied){
                            AppUtils.showToastResId(ActivityChartStudentGrade.this.getActivity(), R.string.file_saved);
                            File file = new File(file_path, file_name + ".png");
                            // The cache copy is removed only after a successful copy; after a
                            // failed copy it remains in the cache folder.
                            file.delete();
                        }else{

                            AppUtils.showToastResId(ActivityChartStudentGrade.this.getActivity(), R.string.file_not_saved);
                            Logger.error("Error exportando PDF en folder="+file_path+"  filename="+file_name);
                        }
                    }else {
                        AppUtils.showToastResId(ActivityChartStudentGrade.this.getActivity(), R.string.file_saved);
                    }
                }else{
                    AppUtils.showToastResId(ActivityChartStudentGrade.this.getActivity(), R.string.file_not_saved);
                }
            }
        };
        AppUtils.buildDialogWithListener(this.getActivity(), v, listener, R.string.export_image);
    }

    /**
     * Hides the three toolbar icons so they do not appear in the image, renders the root view to a
     * PNG, and restores the icons in finally, so they come back even when rendering throws. Any
     * exception is printed and turned into a false result, which the export listener shows as
     * "file not saved".
     */
    public final boolean saveChartImage(String filename, String path){
        Logger.info("saveChart filename="+filename+"  path="+path);

        IconicsImageView studentsView = findViewById(R.id.imageRight);
        IconicsImageView activitiesView =  findViewById(R.id.imageLeft);
        IconicsImageView saveChartView =  findViewById(R.id.imageRightSaveChart);

        studentsView.setVisibility(View.GONE);
        activitiesView.setVisibility(View.GONE);
        saveChartView.setVisibility(View.GONE);

        try{
            // Captures the window's whole root view, not just the chart. The decor view's content
            // is used as a fallback when that lookup yields null.
            View cont = findViewById(android.R.id.content).getRootView();

            if(cont == null){
                cont  = getWindow().getDecorView().findViewById(android.R.id.content);
            }
            AppUtils.saveViewAsPng(cont, filename, path);

        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }finally {
            studentsView.setVisibility(View.VISIBLE);
            activitiesView.setVisibility(View.VISIBLE);
            saveChartView.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Styles both charts, then picks the averages and bar data by selection shape. With one
     * student, averages are per student; otherwise, with one activity, they are per activity. Bars
     * are chosen with the activity test first: one activity gives one bar per student, one student
     * gives one bar per activity, and anything else gives one coloured set per student. The bar
     * builder runs before CombinedData is created, so labels is already filled when it is passed
     * in and size-checked.
     */
    public final void updateChartData(){

        configureCharts();

        float yAverageValues[] = null;
        if(studentIds.size()==1)yAverageValues = computeStudentAverages();
        else  if(activityIds.size()==1)yAverageValues= computeActivityAverages();
        BarData barChartData = null;
        if(activityIds.size()==1)barChartData = buildActivityBarData();
        else if(studentIds.size()==1) barChartData = buildStudentBarData();
        else barChartData = buildRandomColorBarData();

        CombinedData combinedChartData = null;

//----- chequea el caso por cada grafico
        if (activityIds.size() > 0 && studentIds.size() > 0) {

            //---- una sola actividad, varios estudiantes
            if (activityIds.size() == 1) {
                // This loop runs once, because there is exactly one activity. z = 0 picks the
                // single average, which comes from computeActivityAverages, or from
                // computeStudentAverages when there is also only one student.
                for (int z = 0; z < activityIds.size(); z++) {
                    combinedChartData = new CombinedData(labels);
                    //- agrega la linea de promedio
                    try {
                        // The average line is drawn only when every selected student produced a
                        // bar. For example, with 3 students but only 2 rows returned for the
                        // activity, labels has 2 entries, so the combined chart shows bars only.
                        if (labels.size() == studentIds.size()) {
                            LineData lineData = buildAverageLine(studentIds.size(), yAverageValues[z]);
                            combinedChartData.setData(lineData);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The bar data is added after the optional line, so the combined chart holds both.
                combinedChartData.setData(barChartData);
                combinedChart.setData(combinedChartData);
            } else {
                if (studentIds.size() == 1) {
                    for (int z = 0; z < studentIds.size(); z++) {
                        combinedChartData = new CombinedData(labels);
                        //- agrega la linea de promedio
                        try {
                            // Same rule as above, with activities: a missing grade row for any
                            // selected activity suppresses the average line.
                            if (labels.size() == activityIds.size()) {
                                LineData lineData = buildAverageLine(activityIds.size(), yAverageValues[z]);
                                combinedChartData.setData(lineData);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    combinedChartData.setData(barChartData);
                    combinedChart.setData(combinedChartData);
                } else {
                    //---- varias actividades, varios estudiantes
                    barChart.setData(barChartData);
                }
            }
        }
    }

    /**
     * Called by the bar builders to show the activity, student or group that the current data
     * describes.
     */
    public final void setTitleTexts(String title, String subtitle){
        TextView title_view = findViewById(R.id.title);
        TextView subtitle_view = findViewById(R.id.subtitle);
        title_view.setText(title);
        subtitle_view.setText(subtitle);
    }

    /**
     * Exactly one chart is visible at a time. The bar chart is used only for several students
     * together with several activities.
     */
    public final void updateChartVisibility(){
        if (studentIds.size() > 1 && activityIds.size() > 1) {
            barChart.setVisibility(View.VISIBLE);
            combinedChart.setVisibility(View.GONE);
        } else {
            barChart.setVisibility(View.GONE);
            combinedChart.setVisibility(View.VISIBLE);
        }
    }

//-------------------------I_MODELPICKER_LISTENER-------------------------------------//

    @Override
    public void onStudentsSelected(ArrayList ids) {
        // An empty or null selection is rejected with a toast, and the current students stay
        // selected.
        if(ids==null || ids.size()==0){
            AppUtils.showToastResId(getActivity(), R.string.invalid_data);
            return;
        }
        // The picker's list is stored as it is, not copied. The charts are then switched, refilled
        // and redrawn, so the chart that receives data is also the one shown and redrawn.
        studentIds = ids;
        updateChartVisibility();
        updateChartData();
        invalidateCharts();
    }

    @Override
    public void onItemsSelected(ArrayList ids) {
        // Same rejection rule as for students: the previous activities stay in place.
        if(ids==null || ids.size()==0){
            AppUtils.showToastResId(getActivity(), R.string.invalid_data);
            return;
        }
        // Same update sequence as onStudentsSelected, driven here by the activity picker.
        activityIds = ids;
        updateChartVisibility();
        updateChartData();
        invalidateCharts();
    }

//-------------------------I_MODELPICKER_LISTENER-------------------------------------//


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result with request code 100 is handled; every result is still passed
        // on to super afterwards.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // In stream mode, the picker returns a tree URI. It is kept as a DocumentFile for
                // the later copy, and only its display name is shown.
                if(AppUtils.isEnabledByDefault()){
                    Uri selectedLocation = data.getData();
                    if(selectedLocation !=null){
                        selectedFile = DocumentFile.fromTreeUri(this.getActivity(), selectedLocation);
                        // pathView is null when the export dialog has not been built yet, so the
                        // name would have nowhere to go.
                        if(selectedFile!=null && pathView!=null){
                            pathView.setText(selectedFile.getName());
                        }
                    }
                }else{
                    // Otherwise the helper turns the result into a folder path, which
                    // saveChartImage later writes into directly.
                    FileStorageHelper fsh= new FileStorageHelper();
                    String selectedPath = fsh.getFolderFromResult(getActivity(), data);
                    if(selectedPath!=null && pathView!=null){
                        pathView.setText(selectedPath);
                    }
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, because setupViews looks up the charts and
        // icons by id.
        setContentView(R.layout.activity_chart);

        setupViews(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the same keys that readArguments reads from savedInstanceState. Ids are widened
        // back to long arrays.
        savedInstanceState.putInt("GROUPID", groupId);
        savedInstanceState.putInt("TERMID", termId);
        savedInstanceState.putInt("TABID", tabId);
        long []ids = new long[studentIds.size()];
        long []acids = new long[activityIds.size()];
        for(int k=0;k<studentIds.size();k++){
            ids[k] = ((Integer)studentIds.get(k)).intValue();
        }
        for(int k=0;k<activityIds.size();k++){
            acids[k] = ((Integer)activityIds.get(k)).intValue();
        }
        savedInstanceState.putLongArray("STUDENTID", ids);
        savedInstanceState.putLongArray("ACTIVITYID", acids);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Called only when exactly one activity is selected. For each activity, it queries the grades
     * of the selected students who are enrolled in this group and term and have a grade cell for
     * that activity in this tab. Each row becomes one bar, with the row index as x and the
     * formatted student name as the matching label. A data set is added only when the query
     * returns rows.
     */
    public final BarData buildActivityBarData() {
        BarData chartData = new BarData();

        chartData.setValueTextColor(Color.WHITE);

        if (labels == null) labels = new ArrayList();
        else labels.clear();

        for (int index = 0; index < activityIds.size(); index++) {

            ArrayList <BarEntry>entries = new ArrayList();

            //---- obtiene la orden de estudiante para el grupo
            int orderType = AppUtils.getOrderTypePref(PreferencesStore.getInstance(getActivity()), this.groupId);
            String qOrderBy = AppUtils.buildStudentOrderBy(PreferencesStore.getInstance(getActivity()), this.groupId);
            if (10 == orderType)
                qOrderBy = " ORDER BY NAME, SURNAME ";//--- Se sobreescribe con orden por nombre.

            // The STUDENT_GROUP join keeps only students enrolled in the current group for the
            // term, and A.TABID limits rows to the current tab.
            String query = "SELECT NAME, SURNAME, GRADE, TITLE, SUBTITLE FROM CELL C, STUDENT S, STUDENT_GROUP SG, ACTIVITY A" +
                    " WHERE SG.STUDENTID=S.ID AND C.STUDENTID=S.ID AND A.ID=C.ACTIVITYID AND C.ACTIVITYID=" + activityIds.get(index) +
                    " AND SG.TERMID=" + this.termId + " AND SG.GROUPID=" + this.groupId + " AND A.TABID=" + this.tabId +
                    " AND S.ID IN " + AppUtils.formatSqlList(this.studentIds) +
                    qOrderBy;

            Cursor studentCursor = DatabaseHelper.getInstance(getActivity()).query(query);

            int i = 0;
            if (studentCursor.moveToFirst()) {

                String student_name = "";
                FontScaleParser comp = new FontScaleParser();
                String activity_title = studentCursor.getString(studentCursor.getColumnIndex("TITLE"));
                // The header shows the activity title and subtitle taken from the first row.
                setTitleTexts(studentCursor.getString(studentCursor.getColumnIndex("TITLE")),
                        studentCursor.getString(studentCursor.getColumnIndex("SUBTITLE")));

                do {
                    //--- igual que en computeStudentAverages
                    float grade = comp.parseGrade(studentCursor.getString(studentCursor.getColumnIndex("GRADE")));
                    // With GRADETYPE 2, the parsed grade is scaled by COUNTER_VALUE. For example,
                    // 0.8 with a counter value of 10 gives 8. A missing COUNTER_VALUE defaults to
                    // 0, which makes every grade 0.
                    if(getArgs().getInt("GRADETYPE", -1) == 2){
                        grade = grade * (float) getArgs().getDouble("COUNTER_VALUE", 0);
                    }
                    // Row index i is both the bar's x and the position of the name just added to
                    // labels.
                    entries.add(new BarEntry((float) grade, i));

                    student_name = AppUtils.formatFullName(PreferencesStore.getInstance(getActivity()), studentCursor.getString(studentCursor.getColumnIndex("NAME")), studentCursor.getString(studentCursor.getColumnIndex("SURNAME")));
                    labels.add(student_name);
                    i++;
                } while (studentCursor.moveToNext());

                // With a single activity, the legend shows a generic "activity grades" text
                // instead of the activity title.
                if(activityIds.size()<=1)
                    activity_title = this.getString(R.string.activity_grades); //--- si es una sola actividad


                BarDataSet set = new BarDataSet(entries, activity_title);
                set.setColors(ColorTemplate.JOYFUL_COLORS);
                set.setValueTextColor(Color.BLACK);
                set.setValueTextSize(10F);
                // This later call overrides the previous one, so values are drawn at size 15.
                set.setValueTextSize(15F);
                set.setValueFormatter(valueFormatter);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                chartData.addDataSet(set);
            }
            studentCursor.close();
        }

        return chartData;
    }

    /**
     * Builds a flat line with one point per bar, all at the same height. For example, size 3 and
     * average 7.5 give points (7.5, 0), (7.5, 1) and (7.5, 2). Point circles are drawn only when a
     * single student is selected.
     */
    public final LineData buildAverageLine(int size, float average_value) {

        LineData lineData = new LineData();
        ArrayList <Entry>entries = new ArrayList();
        for (int n = 0; n < size; n++) {
            entries.add(new Entry((float) average_value, n));
        }
        LineDataSet set = new LineDataSet(entries, this.getString(R.string.average));
        set.setColor(Color.rgb(240, 238, 70));
        set.setLineWidth(3f);
        set.setCircleColor(Color.rgb(240, 238, 70));
        set.setCircleRadius(5f);
        set.setFillColor(Color.rgb(240, 238, 70));
        if (studentIds.size() == 1) set.setDrawCircles(true);
        else set.setDrawCircles(false);
        set.setDrawCubic(true);
        set.setDrawValues(true);
        set.setValueTextSize(10f);
        set.setValueTextColor(Color.BLACK);
        // This overrides the size 10 set just above, so line values are drawn at size 12.
        set.setValueTextSize(12F);
        set.setValueFormatter(valueFormatter);
        set.setDrawCircleHole(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        lineData.addDataSet(set);
        return lineData;
    }

    /**
     * Genera un BarData con un conjunto de BarDataSets, uno por alumno,
     * encontrado del  StudentId array.
     * Cada conjunto de BarData contiene las notas obtenidas para cada actividad. Cada  dataSet contiene su propio
     * color con random.
     */
    public final BarData buildRandomColorBarData(){


        BarData chartData;

        Random random = new Random();



        SchoolSpinnerHelper spinHelper = new SchoolSpinnerHelper();
        String info [] = spinHelper.getGroupInfo(getActivity(), this.groupId);
        // The header shows the group's info, since several students and activities are mixed in
        // one chart.
        setTitleTexts(info[0], info[1]);

        chartData = null;
        ArrayList <BarDataSet>sets = new ArrayList();

        if(labels==null)labels = new ArrayList();
        else labels.clear();
        // Activity id of each label, so every bar is placed under the label of its own activity.
        ArrayList<Integer> labelIds = new ArrayList<Integer>();

        String student_name = "";
        for(int index=0;index< studentIds.size();index++) {


            // Rows are ordered by activity position, so each student's activities arrive in the
            // same relative order.
            String query = "SELECT NAME, SURNAME, GRADE, TITLE, SUBTITLE, A.ID, S.ID FROM CELL C, STUDENT S,  ACTIVITY A, STUDENT_GROUP SG" +
                    " WHERE SG.STUDENTID=S.ID AND SG.TERMID=A.TERMID AND SG.GROUPID=A.GROUPID AND C.STUDENTID=S.ID AND A.ID=C.ACTIVITYID AND C.STUDENTID="+ studentIds.get(index)+
                    " AND A.TERMID="+ termId +" AND A.GROUPID="+ groupId +" AND A.TABID="+ tabId+" AND A.ID IN "+ AppUtils.formatSqlList(activityIds)+
                    "  ORDER BY A.POSITION" ;

            Cursor resultCursor = DatabaseHelper.getInstance(getActivity()).query(query);
            //---- popula con las actividades de este estudiante
            int i = 0;
            ArrayList<BarEntry> entries = new ArrayList();
            if(resultCursor.moveToFirst()){
                student_name = AppUtils.formatFullName(PreferencesStore.getInstance(getActivity()), resultCursor.getString(resultCursor.getColumnIndex("NAME")), resultCursor.getString(resultCursor.getColumnIndex("SURNAME")));
                FontScaleParser comp = new FontScaleParser();
                do {
                    // Read by position 5, because both A.ID and S.ID come back named ID.
                    Integer activityId = Integer.valueOf(resultCursor.getInt(5));//--- A.ID
                    // For example, if student A has activities 5 and 9, they take x positions 0
                    // and 1. If student B then has 5, 7 and 9, activity 7 is new and gets x = 2,
                    // while 9 reuses x = 1.
                    int x = labelIds.indexOf(activityId);
                    if(x<0){
                        String subtitle = resultCursor.getString(resultCursor.getColumnIndex("SUBTITLE"));
                        // The subtitle is added in parentheses only when it is not empty.
                        if(!StringUtils2.isEmpty(subtitle))subtitle = " ("+subtitle+")";
                        labels.add(resultCursor.getString(resultCursor.getColumnIndex("TITLE"))+subtitle);
                        labelIds.add(activityId);
                        x = labelIds.size()-1;
                    }

                    //--- igual que en computeStudentAverages
                    float grade = comp.parseGrade(resultCursor.getString(resultCursor.getColumnIndex("GRADE")));
                    if(getArgs().getInt("GRADETYPE", -1) == 2){
                        grade = grade * (float) getArgs().getDouble("COUNTER_VALUE", 0);
                    }
                    entries.add(new BarEntry((float) grade, x));
                    i++;
                } while(resultCursor.moveToNext());
                // Entries must be in ascending x order. In the example above, student B's entries
                // arrive as x 0, 2, 1, and sorting makes them 0, 1, 2.
                Collections.sort(entries, new Comparator<BarEntry>() {
                    @Override
                    public int compare(BarEntry a, BarEntry b) {
                        return a.getXIndex() - b.getXIndex();
                    }
                });
            }

            // Every student gets a data set, which is empty when no grade rows are returned.
            BarDataSet set = new BarDataSet(entries, student_name);
            // A new random colour is drawn on every rebuild, so a student's colour changes
            // whenever the selection changes.
            set.setColor(AppUtils.randomColor(random));
            set.setValueTextColor(Color.BLACK);
            set.setValueTextSize(10F);
            set.setValueTextSize(15F);
            set.setValueFormatter(valueFormatter);
            sets.add(set);
            resultCursor.close();
        }

        // The data is built once all students have been read, so the labels include activities
        // first seen by any student.
        chartData = new BarData(labels, sets);
        chartData.setValueTextColor(Color.BLACK);

        return chartData;
    }

    /**
     * Un dataset por estudiante
     */
    public final BarData buildStudentBarData() {
        BarData chartData = new BarData();

        chartData.setValueTextColor(Color.WHITE);

        if (labels == null) labels = new ArrayList();
        else labels.clear();

        for (int index = 0; index < studentIds.size(); index++) {

            ArrayList <BarEntry>entries = new ArrayList();

            String query = "SELECT NAME, SURNAME, GRADE, TITLE, SUBTITLE FROM CELL C, STUDENT S,  ACTIVITY A, STUDENT_GROUP SG" +
                    " WHERE SG.STUDENTID=S.ID AND SG.TERMID=A.TERMID AND SG.GROUPID=A.GROUPID AND C.STUDENTID=S.ID AND A.ID=C.ACTIVITYID AND C.STUDENTID=" + studentIds.get(index) +
                    " AND A.TERMID=" + termId + " AND A.GROUPID=" + groupId + " AND A.TABID=" + tabId + " AND A.ID IN "+AppUtils.formatSqlList(activityIds) +
                    AppUtils.buildStudentOrderBy(PreferencesStore.getInstance(getActivity()), this.groupId);

            Cursor studentCursor = DatabaseHelper.getInstance(getActivity()).query(query);

            int i = 0;
            if (studentCursor.moveToFirst()) {
                String student_name = AppUtils.formatFullName(PreferencesStore.getInstance(getActivity()), studentCursor.getString(studentCursor.getColumnIndex("NAME")), studentCursor.getString(studentCursor.getColumnIndex("SURNAME")));
                FontScaleParser comp = new FontScaleParser();
                // The header is set from the student's name, with an empty subtitle.
                setTitleTexts(student_name, "");
                do {
                    //--- igual que en computeStudentAverages
                    float grade = comp.parseGrade(studentCursor.getString(studentCursor.getColumnIndex("GRADE")));
                    if(getArgs().getInt("GRADETYPE", -1) == 2){
                        grade = grade * (float) getArgs().getDouble("COUNTER_VALUE", 0);
                    }
                    entries.add(new BarEntry((float) grade, i));

                    // Unlike buildRandomColorBarData, the subtitle is always wrapped in
                    // parentheses, even when empty.
                    labels.add(studentCursor.getString(studentCursor.getColumnIndex("TITLE")) + " (" + studentCursor.getString(studentCursor.getColumnIndex("SUBTITLE")) + ")");
                    i++;
                } while (studentCursor.moveToNext());


                // With a single student, the legend shows a "total grade" text instead of the
                // name.
                if(studentIds.size()<=1)
                    student_name = this.getString(R.string.total_grade); //--- si es un solo estudiante


                BarDataSet set = new BarDataSet(entries, student_name);
                set.setColors(ColorTemplate.COLORFUL_COLORS);
                set.setValueTextColor(Color.BLACK);
                set.setValueTextSize(10F);
                set.setValueTextSize(15F);
                set.setValueFormatter(valueFormatter);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                chartData.addDataSet(set);
            }
            studentCursor.close();
        }

        return chartData;
    }

    /**
     * Returns this activity, so the getActivity() calls inside the anonymous listeners resolve to
     * it.
     */
    public final AppCompatActivity getActivity(){
        return this;
    }

    /**
     * Calcula un float array de promedios para las actividades elegidas del grupo
     * actual durante el term actual)
     */
    public final float[] computeActivityAverages() {

        float[] yValues = new float[activityIds.size()];
        int num_av = 0;

        boolean countEmpty = PreferencesStore.getInstance(getActivity()).getDefaultBoolean(getActivity(), 13);

        for (int k = 0; k < activityIds.size(); k++) {
            String query = "SELECT GRADE FROM CELL WHERE  ACTIVITYID=" + (activityIds.get(k)) + " AND STUDENTID IN "+AppUtils.formatSqlList(studentIds);

            Cursor averageCursor = DatabaseHelper.getInstance(getActivity()).query(query);
            yValues[k] = 0;
            if (averageCursor.moveToFirst()) {
                float suma = 0f;
                FontScaleParser comp = new FontScaleParser();
                do {
                    float grade = comp.parseGrade(averageCursor.getString(averageCursor.getColumnIndex("GRADE")));
                    // With countEmpty true, every row is added; otherwise rows with an empty GRADE
                    // string are skipped.
                    if(countEmpty || !StringUtils2.isEmpty(averageCursor.getString(averageCursor.getColumnIndex("GRADE")))) {
                        if (getArgs().getInt("GRADETYPE", -1) == 2) {
                            grade = grade * (float) getArgs().getDouble("COUNTER_VALUE", 0);
                        }
                        suma += grade;
                        num_av++;
                    }
                } while (averageCursor.moveToNext());

                if(num_av>0) {
                    yValues[k] = suma / num_av;
                }
            }
            averageCursor.close();
            // num_av is declared outside the loop, so it must be reset here, or counts would carry
            // over to the next activity.
            num_av = 0;
        }
        return yValues;

    }

    /**
     * GRADETYPE, COUNTER_VALUE and GROUPNAME are always read from the intent here, even after the
     * activity is recreated from saved state.
     */
    public final Bundle getArgs(){
        return getIntent().getBundleExtra("ARGS");
    }

    /**
     * Mirrors computeActivityAverages with the roles swapped: one average per selected student,
     * over that student's cells for the selected activities, in studentIds order.
     */
    public final float[] computeStudentAverages() {


        float[] yValues = new float[studentIds.size()];
        String query = null;
        //--- si countEmpty es true, calcula el promedio incluyendo notas vacias con valor 0
        boolean countEmpty = PreferencesStore.getInstance(getActivity()).getDefaultBoolean(getActivity(), 13);
        int num_av =0;
        for (int k = 0; k < studentIds.size(); k++) {
            query = "SELECT GRADE "+
                    " FROM CELL C WHERE  STUDENTID=" + (studentIds.get(k)) +
                    "  AND ACTIVITYID IN " + AppUtils.formatSqlList(activityIds);

            Cursor averageCursor = DatabaseHelper.getInstance(getActivity()).query(query);
            yValues[k] = 0;
            if (averageCursor.moveToFirst()) {
                float suma = 0f;
                FontScaleParser comp = new FontScaleParser();
                do {
                    //--- ya sea notas normales(1) o relativas con contadores(2)

                    float grade = comp.parseGrade(averageCursor.getString(averageCursor.getColumnIndex("GRADE")));
                    if(countEmpty || !StringUtils2.isEmpty(averageCursor.getString(averageCursor.getColumnIndex("GRADE")))) {
                        if (getArgs().getInt("GRADETYPE", -1) == 2) {
                            grade = grade * (float) getArgs().getDouble("COUNTER_VALUE", 0);
                        }
                        suma += grade;
                        num_av++;
                    }
                } while (averageCursor.moveToNext());
                if(num_av> 0) {
                    yValues[k] = suma / num_av;
                }
            }
            averageCursor.close();
            // Reset for the same reason as in computeActivityAverages, since the counter lives
            // outside the loop.
            num_av = 0;
        }
        return yValues;
    }

    /**
     * Runs on every data update, so the three-second Y animation replays on each selection change.
     * Both charts are styled for light text on a dark background.
     */
    public final void configureCharts(){
        barChart.setDrawHighlightArrow(true);
        barChart.animateY(3000);
        barChart.getXAxis().setTextColor(Color.WHITE);
        barChart.getAxisLeft().setTextColor(Color.WHITE);
        barChart.getAxisRight().setTextColor(Color.WHITE);
        barChart.getLegend().setTextColor(Color.WHITE);
        barChart.getLegend().setTextSize(14F);
        barChart.setPinchZoom(true);
        barChart.setDescription("");

        //--- configura leyenda del barchart
        Legend l =  barChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        // Applies to the same legend styled above, so this 9 overrides the 14 set earlier.
        l.setTextSize(9f);
        barChart.invalidate();


        // The combined chart's description shows the group name from the intent arguments, drawn
        // in the app's accent colour.
        combinedChart.setDescription(getArgs().getString("GROUPNAME", ""));

        combinedChart.setDescriptionColor(AppUtils.getAccentColor(getActivity()));
        combinedChart.setDescriptionTextSize(12);
        combinedChart.setDrawHighlightArrow(true);
        combinedChart.animateY(3000);
        combinedChart.setPinchZoom(true);
        combinedChart.getXAxis().setTextColor(Color.WHITE);
        combinedChart.getAxisLeft().setTextColor(Color.WHITE);
        combinedChart.getAxisRight().setTextColor(Color.WHITE);
        combinedChart.getLegend().setTextColor(Color.WHITE);
        combinedChart.getLegend().setTextSize(14F);
        combinedChart.invalidate();
    }

    public void setupViews(Bundle savedInstanceState) {
        // Must run first, because updateChartVisibility and updateChartData read the id lists and
        // the three ids.
        readArguments(savedInstanceState);

        combinedChart = findViewById(R.id.chart);
        barChart = findViewById(R.id.chartBar);

        updateChartVisibility();

        IconicsImageView studentsView = findViewById(R.id.imageRight);
        IconicsImageView activitiesView =  findViewById(R.id.imageLeft);
        IconicsImageView saveChartView =  findViewById(R.id.imageRightSaveChart);

        studentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the student picker preloaded with the current selection; the new choice
                // returns through onStudentsSelected.
                StudentPickerDialog.newInstance(ActivityChartStudentGrade.this, studentIds, groupId, termId).show(getActivity());
            }
        });

        activitiesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the activity picker for this group, term and tab; the choice returns
                // through onItemsSelected.
                ActivitySelector.obtainWithSelection(ActivityChartStudentGrade.this, activityIds, groupId, termId, tabId).show(getActivity());
            }
        });

        saveChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });

        // Fills the charts for the initial selection once the views and listeners are in place.
        updateChartData();


    }


}
