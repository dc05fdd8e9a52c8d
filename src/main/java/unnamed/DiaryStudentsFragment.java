/*
 * Shows a group's students in a list next to the diary entries of the selected student, and lets
 * the user add, edit, re-sort and export those entries as a PDF. The group spinner and the student
 * list drive three shared fields, groupId, studentId and selectedPosition. loadStudentList turns
 * selectedPosition into studentId, and updateSelection then rebuilds the diary view through
 * loadDiaryList. Dialog results come back through saveDiaryEntry and the exportPdf callbacks,
 * which write to DIARY_STUDENTS or produce the file, and saving a diary entry then refreshes both
 * lists.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.activities.attached_files.AttachedFilesActivity;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class DiaryStudentsFragment extends Fragment implements GroupListListener, DiaryEntryDialog.Callback, PdfExportDialog.Callback, DiaryEntryListAdapter.Callback {

    public final int cnNoneMode = 0;
    /**
     * Mode value handed to both GroupListAdapter and DiaryEntryListAdapter; this fragment passes
     * cnOneMode to each of them.
     */
    public final int cnOneMode = 1;

    public long groupId;
    /**
     * Row id of the selected student. It stays 0 until loadStudentList resolves the student at
     * selectedPosition, and it keeps its old value when the group turns out to be empty.
     */
    public long studentId = 0;
    /**
     * Index into the student adapter. loadStudentList sets it to -1 when the group has no
     * students, and updateSelection reads -1 as a signal to hide the selected-student panel.
     */
    public int selectedPosition = 0;
    /**
     * Holds the header groups and child entries of the current student's diary, and is reloaded on
     * every call to loadDiaryList.
     */
    public DiaryEntryStore diaryCache = new DiaryEntryStore();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_diary_students, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These three keys are read back in onViewCreated when savedInstanceState is non-null, so
        // the chosen group, student and list position survive recreation.
        outState.putLong("GROUPID", groupId);
        outState.putLong("STUDENTID", studentId);
        outState.putInt("SELECTED_POSITION", selectedPosition);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // On first creation the group comes from the launching activity's intent extra. groupId
        // stays 0 when there is no activity or no intent. On recreation all three fields are read
        // from the saved bundle instead.
        if (savedInstanceState == null) {
            Intent intent = null;
            if (getActivity() != null) {
                intent = getActivity().getIntent();
                if (intent != null) {
                    groupId = intent.getIntExtra("GROUPID", 0);
                }
            }
        } else {
            groupId = savedInstanceState.getLong("GROUPID", 0);
            studentId = savedInstanceState.getLong("STUDENTID", 0);
            selectedPosition = savedInstanceState.getInt("SELECTED_POSITION", 0);
        }

        final SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();

        Spinner spList = view.findViewById(R.id.spGroupsList);
        // Fills the spinner with groups and preselects the one whose id is groupId.
        schoolSpinnerHelper.fillGroupsSpinnerSelected(getActivity(), spList, groupId);
        spList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                groupId = schoolSpinnerHelper.getSelectedSpinnerItemId(parentView, position);
                // A group change resets the selection to the first student. studentId is cleared
                // so that loadStudentList resolves a new one from position 0.
                selectedPosition = 0;
                studentId = 0;
                loadStudentList();
                // This lookup must come after loadStudentList, because that call installs the new
                // adapter and may set selectedPosition to -1. In the empty case the ternary passes
                // null, so updateSelection only hides the panel.
                RecyclerView rvStudents = getView().findViewById(R.id.rvStudentsList);
                updateSelection(selectedPosition == -1 ? null : ((GroupListAdapter) rvStudents.getAdapter()).getItem(selectedPosition));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        Button btNewEvent = view.findViewById(R.id.btNewEvent);
        btNewEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventDialog();
            }
        });

        IconicsImageView sortButton = view.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the diary sort order between 0 and 1
                int sortType = PreferencesStore.getInstance(getActivity()).getInt("DIARO_AULA_ORDEN", 0) == 0 ? 1 : 0;
                // The toggled value is saved before loadDiaryList rebuilds the diary view.
                PreferencesStore.getInstance(getActivity()).edit().putInt("DIARO_AULA_ORDEN", sortType).apply();
                loadDiaryList();
            }
        });

        ExpandableListView elGroups = getView().findViewById(R.id.elEstudiantes);
        // Tapping a diary entry opens the dialog prefilled with that entry's id, date and text.
        // When the dialog saves, a positive id sends saveDiaryEntry down its update branch instead
        // of the insert branch.
        elGroups.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ExpandableListView elStudent = getView().findViewById(R.id.elEstudiantes);
                ExpandableListAdapter adapter = elStudent.getExpandableListAdapter();
                DiaryEntry diaryStudent = (DiaryEntry) adapter.getChild(groupPosition, childPosition);

                Date diaryDate = diaryStudent.date;
                String text = diaryStudent.text;
                long id_event = diaryStudent.id;

                String studentName = schoolSpinnerHelper.getStudentFullName(getActivity(), studentId);

                DiaryEntryDialog dialog = new DiaryEntryDialog(DiaryStudentsFragment.this, studentName, id_event, diaryDate, text);
                dialog.show(getParentFragmentManager(), "events_students");
                // Returning false leaves the child click unconsumed.
                return false;
            }
        });

        View ibExportPDF = view.findViewById(R.id.ibPDF);
        ibExportPDF.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // The dialog calls back into exportPdf or
                                               // tryExportPdf with the file name and header options
                                               // the user picked.
                                               PdfExportDialog dialog = new PdfExportDialog(DiaryStudentsFragment.this);
                                               dialog.show(getParentFragmentManager(), "exportPDF");
                                           }
                                       });

        IconicsImageView ibAttachedFiles = view.findViewById(R.id.ibAttachedFiles);
        ibAttachedFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SchoolSpinnerHelper eventHelper = new SchoolSpinnerHelper();
                String studentName = eventHelper.getStudentFullName(getActivity(), studentId);

                // Opens the attachments screen for the selected student. It passes the student's
                // id, group and full name, plus an owner type marking the owner as a student.
                Intent intent = new Intent(requireActivity(), AttachedFilesActivity.class);
                intent.putExtra("ATTACHED_OWNER_ID", studentId);
                intent.putExtra("ATTACHED_GROUP_ID", groupId);
                intent.putExtra("ATTACHED_OWNER_NAME", studentName);
                intent.putExtra("ATTACHED_OWNER_TYPE", "ATTACHED_FILES_STUDENT");
                requireActivity().startActivity(intent);
            }
        });

        // Initial fill of the student list. The diary view is only filled once updateSelection
        // runs, either from the spinner listener or from a student tap.
        loadStudentList();
    }

    /**
     * Opens an empty DiaryEntryDialog titled with the selected student's name. When its result
     * reaches saveDiaryEntry, an ID of 0 or less in the bundle makes it insert a new row.
     */
    public final void showEventDialog() {
        SchoolSpinnerHelper eventHelper = new SchoolSpinnerHelper();
        String studentName = eventHelper.getStudentFullName(getActivity(), studentId);

        DiaryEntryDialog dialog = new DiaryEntryDialog(this, studentName);
        dialog.show(getParentFragmentManager(), "events_students");
    }

    /**
     * Generates the diary PDF for the current groupId and studentId through GradeReportExporter.
     * The generated file is then looked up as idioma/nombreFichero. When overwriteFile is false
     * and AppUtils.isEnabledByDefault() holds, that file is copied into a stream opened on
     * exportFile's Uri. In the other successful cases it is left where it was generated. Each
     * outcome shows a toast, and any exception ends in the generic error toast and false.
     */
    public final boolean exportPdf(DocumentFile exportFile, String idioma, String nombreFichero, String courseName, String termName, boolean includeAppHeader, boolean includeGroupStudentHeader, boolean overwriteFile) {
        try {
            GradeReportExporter reportExporter = new GradeReportExporter(getActivity());
            if (!reportExporter.exportDiaryPdf(idioma, nombreFichero, courseName, termName, groupId, studentId, includeAppHeader, includeGroupStudentHeader)) {
                AppUtils.showToastResId(getActivity(), R.string.mensaje_general_error);
                Logger.warn("Error exportando PDF en folder=" + idioma + "  filename=" + nombreFichero);
                return false;
            } else {
                if (!overwriteFile) {
                    if (AppUtils.isEnabledByDefault()) {
                        // Copies the generated PDF into the document chosen by the user
                        FileStorageHelper storageHelper = new FileStorageHelper();
                        ExportResult exportResult = storageHelper.openUriOutputStream(getActivity(), exportFile.getUri(), nombreFichero, "application/pdf");

                        // Path of the generated PDF. For example, folder "reports" and name
                        // "diary.pdf" give "reports/diary.pdf" on Android's "/" separator.
                        String outputTemporaryFile = idioma + File.separator + nombreFichero;

                        // The copy result decides the toast and the return value; a false copy is
                        // logged as an error with the folder and the file name.
                        if (storageHelper.copyFileToStream(outputTemporaryFile, exportResult.stream)) {
                            AppUtils.showToastResId(getActivity(), R.string.mensaje_notas_exportadas);
                            return true;
                        } else {
                            AppUtils.showToastResId(getActivity(), R.string.mensaje_general_error);
                            Logger.error("Error exportando PDF en folder=" + idioma + "  filename=" + nombreFichero);
                            return false;
                        }
                    } else {
                        AppUtils.showToastResId(getActivity(), R.string.mensaje_notas_exportadas);
                        return true;
                    }
                } else {
                    AppUtils.showToastResId(getActivity(), R.string.mensaje_notas_exportadas);
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToastResId(getActivity(), R.string.mensaje_general_error);
        }
        return false;
    }

    @Override
    public void exportPdf(DocumentFile exportFile, String idioma, String nombreFichero, String courseName, String termName, boolean includeAppHeader, boolean includeGroupHeader) {
        // Dialog path that carries a target document. overwriteFile is false here, so the copy
        // into exportFile can take place.
        exportPdf(exportFile, idioma, nombreFichero, courseName, termName, includeAppHeader, includeGroupHeader, false);
    }

    @Override
    public boolean tryExportPdf(String idioma, String nombreFichero, String courseName, String termName, boolean includeAppHeader, boolean includeGroupHeader) {
        // exportFile is null here, but overwriteFile is true, so the branch that reads
        // exportFile's Uri is never reached from this call.
        return exportPdf(null, idioma, nombreFichero, courseName, termName, includeAppHeader, includeGroupHeader, true);
    }

    /**
     * Builds one GroupItem per student of the group, each with its diary entry count. The count
     * costs one extra query per student. When the order type is 10 and a grouping id above 0 is
     * stored, only students in a team of that grouping are listed. DISTINCT collapses the repeated
     * rows the joins produce. orderBy is appended straight after the group id, so it must bring
     * its own leading space.
     */
    public final ArrayList queryStudents(long groupId) {
        ArrayList students = new ArrayList();

        PreferencesStore preferencesStore = PreferencesStore.getInstance(getContext());

        String orderBy = AppUtils.buildStudentOrderBy(preferencesStore, groupId);
        // The key is per group; for example, group 7 reads AGRUPACIONID_ORDEN7. The value is -1
        // when nothing is stored.
        int agrupacionOrdenId = preferencesStore.getInt("AGRUPACIONID_ORDEN" + groupId, -1);

        int agrupType = AppUtils.getOrderTypePref(preferencesStore, groupId);

        String studentsQuery;

        // Example: order type 10 with the default id -1 fails the agrupacionOrdenId > 0 test and
        // falls back to the plain group query below.
        if (agrupType == 10 && agrupacionOrdenId > 0) {
            studentsQuery = "SELECT DISTINCT S.NAME, S.SURNAME, S.ID AS STUDENTID" +
                    " FROM STUDENT S,  ACTIVITY A, STUDENT_GROUP SG, AGRUPACIONES AG, EQUIPOS E,ALUMNOS_EQUIPOS AE " +
                    "WHERE SG.STUDENTID=S.ID AND AE.EQUIPOID=E.ID AND AE.STUDENTID=S.ID AND AG.GROUPID=A.GROUPID AND E.AGRUPACIONID=AG.ID AND AG.ID=" + agrupacionOrdenId + " AND SG.GROUPID=" + groupId + orderBy;
        } else {
            studentsQuery = "SELECT DISTINCT S.NAME, S.SURNAME, S.ID AS STUDENTID " +
                    " FROM STUDENT S, STUDENT_GROUP SG " +
                    "WHERE SG.STUDENTID=S.ID AND SG.GROUPID=" + groupId + orderBy;
        }

        Cursor curStudents = DatabaseHelper.getInstance(getActivity()).query(studentsQuery);
        // moveToFirst is false on an empty result, so an empty group yields an empty list, and the
        // cursor is still closed afterwards.
        if (curStudents.moveToFirst()) {
            do {
                GroupItem item = new GroupItem();
                long studentId = curStudents.getLong(curStudents.getColumnIndex("STUDENTID"));

                item.setId(studentId);
                item.setName(AppUtils.formatFullName(PreferencesStore.getInstance(getActivity()), curStudents.getString(curStudents.getColumnIndex("NAME")), curStudents.getString(curStudents.getColumnIndex("SURNAME"))));
                // Because each student costs one COUNT query, a group of 30 students runs 31
                // queries in total.
                item.setEntryCount(countDiaryEntries(groupId, studentId));
                students.add(item);
            } while (curStudents.moveToNext());
        }
        curStudents.close();
        return students;
    }

    /**
     * Number of diary rows stored for one student in one group. COUNT(*) returns a single row even
     * when nothing matches, so a student with no entries gets 0 from that row itself.
     */
    public final int countDiaryEntries(long groupId, long studentId) {
        int entries = 0;

        String diaryQuery = "SELECT COUNT(*) AS NUM " +
                " FROM DIARY_STUDENTS WHERE GROUPID=" + groupId + " AND STUDENTID=" + studentId;
        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(diaryQuery);
        if (cursor.moveToFirst()) {
            entries = cursor.getInt(cursor.getColumnIndex("NUM"));
        }
        cursor.close();
        return entries;
    }

    public final void loadDiaryList() {
        // Reloads the cache first, because the adapter below is built from the groups and children
        // the cache holds after loading.
        diaryCache.load(getActivity(), groupId, studentId);
        ExpandableListAdapter adapter = new DiaryEntryListAdapter(getActivity(), this, diaryCache.getGroups(), diaryCache.getChildren(), cnOneMode);

        ExpandableListView elStudents = getView().findViewById(R.id.elEstudiantes);
        elStudents.setAdapter((ExpandableListAdapter) null);
        elStudents.setAdapter(adapter);

        ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * Rebuilds the student list and derives studentId from selectedPosition. For a non-empty
     * group, selectedPosition must be a valid index into the new list; callers reset it to 0 on a
     * group change. An empty group sets selectedPosition to -1 and leaves studentId unchanged.
     */
    public final void loadStudentList() {
        RecyclerView rvStudents = getView().findViewById(R.id.rvStudentsList);
        rvStudents.setHasFixedSize(true);

        ArrayList students = queryStudents(groupId);

        GroupListAdapter studentAdapter = new GroupListAdapter(getActivity(), students, cnOneMode, this);

        if (students.size() > 0) {
            studentAdapter.setSelectedPosition(selectedPosition);
            GroupItem studentItem = studentAdapter.getItem(selectedPosition);
            studentId = studentItem.getId();
        } else {
            selectedPosition = -1;
        }

        // This check keeps repeated reloads from stacking one extra divider decoration per call.
        if (rvStudents.getItemDecorationCount() == 0)
            rvStudents.addItemDecoration(new DividerItemDecoration(rvStudents.getContext(), DividerItemDecoration.VERTICAL));
        rvStudents.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvStudents.setAdapter(studentAdapter);
    }

    @Override
    public void onGroupSelected(GroupItem student, int position) {
        selectedPosition = position;
        studentId = student.getId();
        updateSelection(student);
    }

    /**
     * Hides the selected-student panel when selectedPosition is -1. Otherwise it tints the
     * attachments icon with the accent colour if the student has files, shows the student's name
     * and reloads the diary. A null student keeps the previously shown name.
     */
    public final void updateSelection(GroupItem student) {
        View llEstudiante = getView().findViewById(R.id.llSelectedStudent);

        if (selectedPosition == -1) {
            llEstudiante.setVisibility(View.INVISIBLE);
            return;
        }

        IconicsImageView ibAttachedFiles = getView().findViewById(R.id.ibAttachedFiles);
        if (AppUtils.hasAttachedStudentFiles(getActivity(), studentId)) {
            ibAttachedFiles.setColorFilter(getResources().getColor(R.color.accentColor));
        } else {
            ibAttachedFiles.setColorFilter(getResources().getColor(R.color.colorIcon));
        }

        llEstudiante.setVisibility(View.VISIBLE);

        TextView tvEstudiante = getView().findViewById(R.id.tvSelEstudiante);

        if (student != null)
            tvEstudiante.setText(student.toString());

        loadDiaryList();
    }

    @Override
    public void saveDiaryEntry(Bundle bundle) {
        long id = bundle.getLong("ID");

        ContentValues values = new ContentValues();
        values.put("GROUPID", groupId);
        values.put("STUDENTID", studentId);
        values.put("FECHA", bundle.getString("FECHA"));
        values.put("TEXTO", bundle.getString("TEXTO"));

        if (id <= 0) {
            DatabaseHelper.getInstance(getActivity()).insertRow("DIARY_STUDENTS", values);
        } else {
            String whereClause = "ID=" + id;
            DatabaseHelper.getInstance(getActivity()).updateRow("DIARY_STUDENTS", values, whereClause);
        }

        loadDiaryList();

        loadStudentList();
    }

    @Override
    public void onGroupsChanged(long groupId) {
        loadStudentList();
    }
}
