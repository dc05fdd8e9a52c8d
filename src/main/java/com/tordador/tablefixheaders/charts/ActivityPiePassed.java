/*
 * Shows a pie chart that splits the grades recorded for one chosen activity into passed and
 * failed, comparing each parsed grade with the activity's MIN_PASS value. readState loads the
 * term, group, tab and activity ids from the "ARGS" bundle or from saved state. initViews then
 * either draws the chart or opens ActivitySelector, whose single choice comes back through
 * onItemsSelected into loadChart. Tapping a slice lists the matching students in a dialog, and the
 * export dialog saves the screen as a PNG, with onActivityResult filling in the folder chosen
 * through FileStorageHelper.
 */
package com.tordador.tablefixheaders.charts;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.chinalwb.are.R;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.File;
import java.util.ArrayList;

import unnamed.SchoolSpinnerHelper;
import unnamed.PreferencesStore;
import unnamed.Logger;
import unnamed.ActivitySelector;
import unnamed.FileStorageHelper;
import unnamed.FontScaleParser;

import unnamed.AppUtils;
import unnamed.ExportResult;
import androidx.documentfile.provider.DocumentFile;
import unnamed.DatabaseHelper;
import unnamed.StringUtils2;
import unnamed.AlertDialogBuilder;

public class ActivityPiePassed extends AppCompatActivity implements OnChartValueSelectedListener,
        ActivitySelector.ActivitySelectionListener {

    /**
     * Assigned in initViews; setupChart and loadChart dereference it, so neither may run before
     * initViews.
     */
    public PieChart pieChart = null;
    /**
     * Folder label of the most recent export dialog: onActivityResult writes the picked folder
     * into it and the save listener reads it back, so it stays null until showExportDialog has
     * run.
     */
    public TextView textView = null;

    /**
     * termId and groupId must be nonzero after readState; an activityId of 0 means no activity has
     * been chosen yet.
     */
    public int termId = 0;
    public int groupId = 0;
    public int tabId = 0;
    public long activityId;

    /**
     * Tree folder picked when AppUtils.isEnabledByDefault() is true; the export save listener
     * writes the PNG under its URI.
     */
    public DocumentFile document = null;

    @Override
    public void onItemsSelected(ArrayList activities) {
        // Only the first selected element is used, cast to Integer and widened to long; a null or
        // empty selection only shows a toast.
        if (activities == null || activities.size() == 0) {
            AppUtils.showToastResId(getHostActivity(), R.string.enter_grade);
        } else {
            activityId = (Integer) activities.get(0);
            loadChart(activityId);
        }
    }

    /**
     * The title gets 1.7x size, the newline and description get normal style, and the whole text
     * is white; for title "Exam" and description "Unit 2", start1 is 4 and end1 is 4 + 1 + 6 = 11.
     */
    public final SpannableString generateCenterSpannableText(String title, String description) {

        SpannableString s = new SpannableString(title + "\n" + description);

        int start1 = title.length();
        int end1 = s.length();

        s.setSpan(new RelativeSizeSpan(1.7f), 0, start1, 0);
        s.setSpan(new StyleSpan(Typeface.NORMAL), start1, end1, 0);
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, end1, 0);
        return s;
    }

    public final AppCompatActivity getHostActivity() {
        return this;
    }

    /**
     * readState calls getInt on this result directly, so a fresh start needs an "ARGS" bundle
     * extra.
     */
    public final Bundle getArgs() {
        return getIntent().getBundleExtra("ARGS");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 100 is handled; anything else goes straight to
        // super.
        if (resultCode == RESULT_OK && requestCode == 100) {
            // When this flag is true the result is a tree URI kept as a DocumentFile and its name
            // is shown; otherwise FileStorageHelper turns the result into a folder path that is
            // shown as text.
            if (AppUtils.isEnabledByDefault()) {
                Uri uriFolder = data.getData();
                if (uriFolder != null) {
                    document = DocumentFile.fromTreeUri(getHostActivity(), uriFolder);
                    // textView is null if no export dialog has been opened, in which case the
                    // picked folder is not displayed.
                    if (document != null && textView != null) {
                        textView.setText(document.getName());
                    }
                }
            } else {
                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                String folderPath = fileStorageHelper.getFolderFromResult(getHostActivity(), data);
                if (folderPath != null && textView != null) {
                    textView.setText(folderPath);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pie_passed);
        // initViews uses findViewById, so it must come after setContentView.
        initViews(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones readState reads back, or a recreated activity falls back
        // to 0 and readState throws.
        outState.putInt("GROUPID", groupId);
        outState.putInt("TERMID", termId);
        outState.putInt("TABID", tabId);
        outState.putLong("ACTIVITYID", activityId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight i) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getHostActivity(), android.R.layout.select_dialog_item);
        String optionFilter = "";

        // When the boolean preference read with index 13 is false, rows with a null or empty GRADE
        // are left out, matching the filter loadChart uses for its counts.
        if (!PreferencesStore.getInstance(getHostActivity()).getDefaultBoolean(getHostActivity(), 13)) {
            optionFilter = " AND GRADE IS NOT NULL AND GRADE <>''  ";
        }

        String query;
        boolean isPass;
        String studentListTitle;

        // PASSED
        if (e.getXIndex() == 0) {
            studentListTitle = getString(R.string.chart_passed);
            query = "SELECT S.NAME, S.SURNAME, GRADE, TITLE, SUBTITLE, MIN_PASS FROM " +
                    "CELL C, ACTIVITY A, GRADE_TYPE GT, STUDENT S " +
                    "WHERE S.ID=C.STUDENTID AND GT.ID=A.GRADETYPEID AND A.ID=C.ACTIVITYID " +
                    "AND C.ACTIVITYID=" + activityId + optionFilter +
                    " ORDER BY GRADE DESC, S.ID";
            isPass = true;

        } else {
            studentListTitle = getString(R.string.chart_failed);
            query = "SELECT S.NAME, S.SURNAME, GRADE, TITLE, SUBTITLE, MIN_PASS FROM " +
                    "CELL C, ACTIVITY A, GRADE_TYPE GT, STUDENT S " +
                    "WHERE S.ID=C.STUDENTID AND GT.ID=A.GRADETYPEID AND A.ID=C.ACTIVITYID " +
                    "AND C.ACTIVITYID=" + activityId + optionFilter +
                    " ORDER BY GRADE DESC, S.ID";
            isPass = false;
        }

        DatabaseHelper dh = DatabaseHelper.getInstance(getHostActivity());
        Cursor c = dh.query(query);
        float minPass;
        String student_fullname;
        double grade;

        if (c.moveToFirst()) {
            FontScaleParser fs = new FontScaleParser();
            // Every row belongs to the same activity and hence the same grade type, so MIN_PASS is
            // read once from the first row.
            minPass = c.getFloat(c.getColumnIndex("MIN_PASS"));

            do {
                // A grade equal to minPass counts as passed: with MIN_PASS 5, grade "5" goes to
                // the passed list and "4.9" to the failed list.
                grade = fs.parse(c.getString(c.getColumnIndex("GRADE")));
                String name = c.getString(c.getColumnIndex("NAME"));
                String surname = c.getString(c.getColumnIndex("SURNAME"));
                // The label is the name formatted by the stored name preferences followed by ": "
                // and the parsed grade.
                student_fullname = AppUtils.formatFullName(PreferencesStore.getInstance(getHostActivity()),
                        name, surname) + ": " + grade;

                if (isPass) {
                    if (grade >= minPass) {
                        adapter.add(student_fullname);
                    }
                } else {
                    if (grade < minPass) {
                        adapter.add(student_fullname);
                    }
                }

            } while (c.moveToNext());
        }
        c.close();

        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setTitle(studentListTitle);

        // The list is for display only; the item click listener does nothing.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();

    }

    /**
     * Runs on every loadChart call, so each load re-registers this activity as the value listener
     * and restarts the 1600 ms Y animation.
     */
    public final void setupChart() {
        // With percent values on, PercentFormatter in loadChart shows each slice as its share of
        // passed plus failed.
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");
        pieChart.setExtraOffsets(5, 10, 5, 5);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setOnChartValueSelectedListener(this);
        pieChart.animateY(1600, Easing.EasingOption.EaseInCubic);
        Legend l = pieChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setTextColor(Color.WHITE);
    }

    public void initViews(Bundle savedInstanceState) {
        // The ids must be read before the titles and the chart, which both depend on them.
        readState(savedInstanceState);
        pieChart = (PieChart) findViewById(R.id.pie_chart);

        IconicsImageView activitiesIcon = (IconicsImageView) findViewById(R.id.activities_selector);
        activitiesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivitySelector();
            }
        });

        IconicsImageView exportIcon = (IconicsImageView) findViewById(R.id.export_as_png);
        exportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });

        SchoolSpinnerHelper sch = new SchoolSpinnerHelper();
        String[] group_info = sch.getGroupInfo(getHostActivity(), groupId);
        String term_info = sch.getTermName(getHostActivity(), termId);
        // Only the first element of the group info is shown, as the title; the term name becomes
        // the subtitle.
        setTitles(group_info[0], term_info);

        // A positive activityId draws the chart at once, 0 opens the selector instead, and a
        // negative value does neither.
        if (activityId > 0)
            loadChart(activityId);

        if (activityId == 0) {
            // No activity chosen yet: ask for one
            showActivitySelector();
        }
    }

    public final void showActivitySelector() {
        // The selection comes back through onItemsSelected on this activity.
        ActivitySelector dialog = ActivitySelector.showSingleChoice(ActivityPiePassed.this, activityId,
                groupId, termId, tabId);
        dialog.show(getHostActivity());
    }

    public final void readState(Bundle savedInstanceState) {
        // If started from instance, it has all info
        // else get it from arguments
        if (savedInstanceState == null) {
            termId = getArgs().getInt("TERMID", 0);
            groupId = getArgs().getInt("GROUPID", 0);
            activityId = getArgs().getLong("ACTIVITYID", 0);
            tabId = getArgs().getInt("TABID", 0);
        } else {
            termId = savedInstanceState.getInt("TERMID", 0);
            groupId = savedInstanceState.getInt("GROUPID", 0);
            activityId = savedInstanceState.getLong("ACTIVITYID", 0);
            tabId = savedInstanceState.getInt("TABID", 0);
        }

        if (termId == 0)
            throw new IllegalStateException("TermId must not be 0");

        if (groupId == 0)
            throw new IllegalStateException("GroupId must not be 0");
    }

    public final void showExportDialog() {
        LayoutInflater inflater = getHostActivity().getLayoutInflater();
        View content_view = inflater.inflate(R.layout.dialog_pie_export, null);
        final EditText editText;
        editText = (EditText) content_view.findViewById(R.id.et_cell_value);

        // Each call points the shared textView field at this dialog's label, so onActivityResult
        // updates the dialog that is currently open.
        textView = (TextView) content_view.findViewById(R.id.tv_cell_value);
        Button fab = (Button) content_view.findViewById(R.id.folder_picker);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                // The folder chosen in the picker reaches onActivityResult, which fills the label
                // read by the save listener.
                fileStorageHelper.startFilePicker(getHostActivity(), ActivityPiePassed.this);
            }
        });

        DialogInterface.OnClickListener save_changes_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                String filename = editText.getText().toString();
                String folder = textView.getText().toString();
                // Both the typed file name and the folder label must be non-blank before anything
                // is written.
                if (StringUtils2.isBlank(filename) || StringUtils2.isBlank(folder)) {
                    AppUtils.showToastResId(getHostActivity(), R.string.data_empty);
                } else {
                    boolean result;
                    FileStorageHelper fileStorageHelper = new FileStorageHelper();
                    if (AppUtils.isEnabledByDefault()) {
                        // In this mode the PNG is first written to the cache directory and then
                        // copied into the picked DocumentFile, so the folder label only has to
                        // pass the blank check.
                        folder = fileStorageHelper.getCacheDirPath(getHostActivity());
                    }
                    result = saveChartAsPng(filename, folder);

                    if (result) {

                        if (AppUtils.isEnabledByDefault()) {
                            // The copy reads folder/filename.png from the cache directory and
                            // writes it to a new "image/png" document in the picked tree.
                            ExportResult exportResult = fileStorageHelper.openUriOutputStream(getHostActivity(), document.getUri(), filename, "image/png");
                            result = fileStorageHelper.copyFileToStream(folder + File.separator + filename + ".png", exportResult.stream);
                        } else {
                            // Otherwise saveChartAsPng has already written into the typed folder,
                            // so the save counts as done.
                            result = true;
                        }

                        if (result) {
                            AppUtils.showToastResId(getHostActivity(), R.string.chart_png_saved);
                        } else {
                            AppUtils.showToastResId(getHostActivity(), R.string.chart_png_not_saved);
                            Logger.log("Error exportando PDF en folder=" + folder + "  filename=" + filename);
                        }
                    } else
                        AppUtils.showToastResId(getHostActivity(), R.string.chart_png_not_saved);
                }
            }
        };

        AppUtils.buildDialogWithListener(getHostActivity(), content_view, save_changes_listener,
                R.string.chart_save_png);
    }

    /**
     * The two action icons are hidden so they do not appear in the captured image; the finally
     * block shows them again on success and on failure, and any exception makes the method return
     * false.
     */
    public final boolean saveChartAsPng(String filename, String folder) {
        View exportActionsLayout = findViewById(R.id.export_as_png);
        View activitiesIcon = findViewById(R.id.activities_selector);
        exportActionsLayout.setVisibility(View.GONE);
        activitiesIcon.setVisibility(View.GONE);

        try {
            // The root view is captured, so the whole window rather than just the chart goes into
            // the PNG.
            View content = findViewById(android.R.id.content).getRootView();
            if (content == null) {
                content = getWindow().getDecorView().findViewById(android.R.id.content);
            }

            AppUtils.saveViewAsPng(content, filename, folder);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            exportActionsLayout.setVisibility(View.VISIBLE);
            activitiesIcon.setVisibility(View.VISIBLE);
        }

        return true;
    }

    public final void loadChart(long activityId) {

        // An id of 0 only shows a toast and leaves the chart untouched.
        if (activityId == 0) {
            AppUtils.showToastResId(getHostActivity(), R.string.enter_grade);
            return;
        }

        setupChart();

        String optionFilter;
        if (!PreferencesStore.getInstance(getHostActivity()).getDefaultBoolean(getHostActivity(), 13)) {
            optionFilter = " AND GRADE IS NOT NULL AND GRADE <>'' ";
        } else {
            optionFilter = "";
        }

        String query =
                "SELECT GRADE, TITLE, SUBTITLE, MIN_PASS FROM " +
                        "CELL C, ACTIVITY A, GRADE_TYPE GT " +
                        "WHERE GT.ID=A.GRADETYPEID AND A.ID=C.ACTIVITYID AND C.ACTIVITYID=" + activityId +
                        optionFilter;

        DatabaseHelper dh = DatabaseHelper.getInstance(getHostActivity());
        Cursor c = dh.query(query);
        int passed = 0;
        int failed = 0;
        float minPass;
        String title = "";
        String subtitle = "";
        // With no rows the title and subtitle stay empty and both counts stay 0.
        if (c.moveToFirst()) {
            FontScaleParser fs = new FontScaleParser();
            minPass = c.getFloat(c.getColumnIndex("MIN_PASS"));
            title = c.getString(c.getColumnIndex("TITLE"));
            subtitle = c.getString(c.getColumnIndex("SUBTITLE"));

            do {
                // With MIN_PASS 5 and grades "7", "5" and "3", passed becomes 2 and failed becomes
                // 1, drawn as slices of about 66.7% and 33.3%.
                if (fs.parse(c.getString(c.getColumnIndex("GRADE"))) >= minPass)
                    passed++;
                else
                    failed++;
            } while (c.moveToNext());
        }
        c.close();

        try {
            // A null TITLE makes title.length() throw inside generateCenterSpannableText; the
            // catch logs it and falls back to the plain title.
            pieChart.setCenterText(generateCenterSpannableText(title, subtitle));
        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "generateCenterSpannableText()", e);
            pieChart.setCenterText(title);
        }

        ArrayList<Entry> yvals1 = new ArrayList<Entry>();
        // The second Entry argument is the x index; onValueSelected relies on 0 meaning passed and
        // 1 meaning failed.
        yvals1.add(new Entry(passed, 0));
        yvals1.add(new Entry(failed, 1));

        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add(getString(R.string.chart_passed));
        xVals.add(getString(R.string.chart_failed));

        PieDataSet dataSet = new PieDataSet(yvals1, "");
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Colours follow entry order, so passed is drawn green and failed red.
        colors.add(Color.rgb(0, 150, 0));
        colors.add(Color.RED);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        pieChart.setData(data);
        // Clearing highlights drops any slice selection left over from the previous activity
        // before redrawing.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    public final void setTitles(String first, String second) {
        // This local variable hides the textView field, so setting the titles never changes the
        // export folder label.
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(first);
        textView = (TextView) findViewById(R.id.subtitle);
        textView.setText(second);
    }
}
