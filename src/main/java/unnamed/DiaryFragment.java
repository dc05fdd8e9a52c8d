/*
 * Shows the current course's groups in a list, each with its diary entry count, next to the diary
 * entries of the selected group in an expandable list. Users can add or edit entries through a
 * dialog that writes to the DIARY table, export the diary to PDF, toggle the entry order and open
 * the group's attached files. groupId and selectedPosition are the shared state that decides which
 * group the queries, dialogs, attachments and export act on, and both are saved across recreation.
 * onViewCreated resolves the group, wires the buttons and builds the group list. Tapping a group
 * then goes through onGroupSelected and refreshSelection, which reload its entries.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.activities.attached_files.AttachedFilesActivity;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the group-list, entry-dialog, PDF-export and entry-adapter callbacks, so each of
 * those components reports back into this fragment.
 */
public class DiaryFragment extends Fragment implements GroupListListener, DiaryEntryDialog.Callback, PdfExportDialog.Callback, DiaryEntryListAdapter.Callback {

    public final int secondMode = 1;
    public final int firstMode = 0;

    /**
     * Index of the highlighted row in the group list, or -1 when none is chosen. With -1,
     * refreshSelection keeps the detail panel hidden and refreshGroups recomputes the row from
     * groupId.
     */
    public int selectedPosition = -1;
    /**
     * Holds the entries of the current group; refreshGroupList reloads it before building the
     * adapter from its groups and children.
     */
    public DiaryEntryStore store = new DiaryEntryStore();
    /**
     * Id of the group whose entries, dialogs, attachments and export are shown. It is saved and
     * restored together with selectedPosition.
     */
    public long groupId;

    /**
     * Counts the DIARY rows of one group and returns 0 when the query yields no row. Each call
     * runs its own query, so loadGroups issues one query per group.
     */
    public final int countDiaryEntries(long groupId) {
        String query = "SELECT COUNT(*) AS NUM " +
                " FROM DIARY WHERE GROUPID="+  groupId;
        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(query);
        int num=0;
        if(cursor.moveToFirst()){
            num = cursor.getInt(cursor.getColumnIndex("NUM"));
        }
        cursor.close();

        return num;
    }

    /**
     * Reloads the store for groupId and sets a freshly built adapter on the expandable list rather
     * than updating the old adapter in place.
     */
    public final void refreshGroupList() {
        store.load(getActivity(), groupId);

        DiaryEntryListAdapter adapter = new DiaryEntryListAdapter(getActivity(), this, store.getGroups(), store.getChildren(), 0);

        ExpandableListView elv = getView().findViewById(R.id.exl);
        elv.setAdapter((ExpandableListAdapter) null);
        elv.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the detail panel when no row is selected. Otherwise it tints the attachments icon
     * white if the group has attached files and the secondary color if not, shows the group's name
     * and reloads its entries.
     */
    public final void refreshSelection(GroupItem currentGroup) {

        View layout = getView().findViewById(R.id.layoutdetail);
        if (selectedPosition == -1) {
            layout.setVisibility(View.INVISIBLE);
        } else {
            IconicsImageView ii = getView().findViewById(R.id.ii_attached_files);
            if( AppUtils.hasAttachedFiles(getActivity(), groupId)){
                ii.setColorFilter(getResources().getColor(R.color.white));
            }
            else  ii.setColorFilter(getResources().getColor(R.color.newSecondaryColor));



            layout.setVisibility(View.VISIBLE);
            TextView tvTexto = getView().findViewById(R.id.tv_titulo_grupo);
            tvTexto.setText(currentGroup.toString());
            refreshGroupList();
        }
    }

    /**
     * Rebuilds the group list for the current course. It keeps the previous row when its index is
     * still in range and otherwise locates the row by groupId. For example, after restoring
     * selectedPosition 4 with only 3 groups, the row is found by id instead.
     */
    public final void refreshGroups() {
        RecyclerView recyclerView = getView().findViewById(R.id.rv_grupos);
        recyclerView.setHasFixedSize(true);
        ArrayList<GroupItem> grupos = loadGroups();
        GroupListAdapter grupoAdapter = new GroupListAdapter(getActivity(), grupos, 1, this);

        // Se mantiene la selección
        if (selectedPosition < 0 || selectedPosition >= grupos.size())
            selectedPosition = findGroupPosition(grupos, groupId);

        grupoAdapter.setSelectedPosition(selectedPosition);
        // groupId is realigned to the selected row, so an id missing from the list falls back to
        // the first group. With no groups, groupId is kept.
        if (!grupos.isEmpty())
            groupId = grupoAdapter.getItem(selectedPosition).getId();

        // The divider decoration is added only once to the same RecyclerView.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(recyclerView.getContext(), androidx.recyclerview.widget.LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(grupoAdapter);
    }


    @Override
    public void saveDiaryEntry(Bundle bundle) {
        long id = bundle.getLong("ID");

        ContentValues cv = new ContentValues();

        cv.put("GROUPID", groupId);
        cv.put("FECHA", bundle.getString("FECHA"));
        cv.put("TEXTO", bundle.getString("TEXTO"));

        if (id <= 0) {
            DatabaseHelper.getInstance(getActivity()).insertRow("DIARY", cv);
        } else {
            DatabaseHelper.getInstance(getActivity()).updateRow("DIARY",cv, "ID=" + id);
        }

        // Both lists are refreshed: the group's entries, and the group list whose rows carry
        // counts from countDiaryEntries.
        refreshGroupList();
        refreshGroups();

    }

    @Override
    public void exportPdf(DocumentFile dFile, String folder, String fileName, String startDate, String endDate, boolean isScrollWay, boolean generateTeacherTutorHours) {
        exportPdfFile(dFile, folder, fileName, startDate, endDate, isScrollWay, generateTeacherTutorHours, false);
    }

    @Override
    public boolean tryExportPdf(String folder, String fileName, String startDate, String endDate, boolean isScrollWay, boolean generateTeacherTutorHours) {
        return exportPdfFile(null, folder, fileName, startDate, endDate, isScrollWay, generateTeacherTutorHours, true);
    }

    @Override
    public void onGroupSelected(GroupItem grupo, int pos) {
        // Both values are recorded before refreshSelection, which reads groupId and
        // selectedPosition.
        selectedPosition = pos;
        groupId = grupo.getId();
        refreshSelection(grupo);
    }

    @Override
    public void onGroupsChanged(long id) {
        // The id argument is not used; the whole group list is reloaded.
        refreshGroups();
    }


    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.diary_fragment, container, false);

        return v;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onViewCreated reads both keys back when the fragment is recreated.
        outState.putLong("GROUPID", groupId);
        outState.putInt("SELECTED_POSITION", selectedPosition);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle bundle) {

        // On first creation, groupId comes from the activity intent, then from the fragment
        // arguments if the intent gave 0. selectedPosition stays -1, so refreshGroups finds the
        // row by id.
        if (bundle == null) {
            if (getActivity() != null) {

                Intent intent = getActivity().getIntent();
                if(intent!=null){
                    // Read as an int extra and widened to long; a missing extra yields 0.
                    groupId = intent.getIntExtra("GROUPID", 0);
                }

                // Si no llega grupo en el intent se toma el de los argumentos
                Bundle args = getArguments();
                if (args != null  &&  groupId == 0) {
                    groupId = args.getInt("GROUPID", 0);
                }


            }


        } else {
            // On recreation both values come from the saved state, and a missing SELECTED_POSITION
            // becomes 0 rather than -1.
            groupId = bundle.getLong("GROUPID", 0);
            selectedPosition = bundle.getInt("SELECTED_POSITION", 0);
        }


        Button btn_nueva_evento = view.findViewById(R.id.btn_diary_new);
        btn_nueva_evento.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showEventsDialog();
            }
        });

        view.findViewById(R.id.pdf_export_diary).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog gets this fragment as its callback, so its choices arrive in
                // exportPdf or tryExportPdf.
                PdfExportDialog exportarFragmentPdf = new PdfExportDialog(DiaryFragment.this);
                exportarFragmentPdf.show(getParentFragmentManager(), "exportPDF");

            }
        });

        IconicsImageView ii_attached_files = view.findViewById(R.id.ii_attached_files);
        ii_attached_files.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
                // The first element returned by getGroupInfo is sent as the owner name.
                String name = schoolSpinnerHelper.getGroupInfo(getActivity(), groupId)[0];

                Intent sendIntent = new Intent(requireActivity(), AttachedFilesActivity.class);
                // groupId is sent as both the owner id and the group id.
                sendIntent.putExtra("ATTACHED_OWNER_ID", groupId);
                sendIntent.putExtra("ATTACHED_GROUP_ID", groupId);
                sendIntent.putExtra("ATTACHED_OWNER_NAME", name);
                sendIntent.putExtra("ATTACHED_OWNER_TYPE", "ATTACHED_FILES_DIARY");
                requireActivity().startActivity(sendIntent);
            }
        });

        IconicsImageView iiFilter = view.findViewById(R.id.ii_diario_aula_filter);
        iiFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles the stored order value: 0 becomes 1 and any other value becomes 0, and
                // then the entry list is rebuilt.
                int order = PreferencesStore.getInstance(getActivity()).getInt("DIARO_AULA_ORDEN", 0);
                if (order == 0) order = 1;
                else order = 0;
                PreferencesStore.getInstance(getActivity()).edit().putInt("DIARO_AULA_ORDEN", order).apply();
                refreshGroupList();
            }
        });

        ExpandableListView mExpLV = getView().findViewById(R.id.exl);

        mExpLV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                ExpandableListView mExpLV = getView().findViewById(R.id.exl);
                // The child is read from whichever adapter is attached now, because
                // refreshGroupList replaces the adapter on each reload.
                ExpandableListAdapter adapter = mExpLV.getExpandableListAdapter();
                DiaryEntry evento = (DiaryEntry) adapter.getChild(groupPosition, childPosition);

                Date fecha = evento.date;
                String texto = evento.text;
                long id2 = evento.id;

                SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
                String name = schoolSpinnerHelper.getGroupInfo(getActivity(), groupId)[0];

                // Unlike showEventsDialog, this passes the entry's id, date and text to the dialog
                // along with the group name.
                DiaryEntryDialog fragment = new DiaryEntryDialog(DiaryFragment.this, name, id2, fecha, texto);
                fragment.show(getParentFragmentManager(), "events_groups");
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        // Builds the group list after the listeners are set; this first call is what maps groupId
        // to a row.
        refreshGroups();

    }

    /**
     * Opens the entry dialog with only the group name, giving it no entry id, date or text.
     */
    public final void showEventsDialog() {
        SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
        String name = schoolSpinnerHelper.getGroupInfo(getActivity(), groupId)[0];
        DiaryEntryDialog fragment = new DiaryEntryDialog(DiaryFragment.this, name);
        fragment.show(getParentFragmentManager(), "events");
    }

    /**
     * Generates the diary PDF for groupId as folder/fileName and shows a toast for every outcome.
     * With checkOnly it returns true right after generation. Otherwise, under scoped storage, it
     * copies the file into a stream opened on dFile's URI and returns false if the copy fails.
     * Without scoped storage the file stays where it was generated. Any exception leads to the
     * error toast and false.
     */
    public final boolean exportPdfFile(DocumentFile dFile, String folder, String fileName, String startDate, String endDate, boolean isScrollWay, boolean generateTeacherTutorHours, boolean checkOnly) {

        try {
            GradeReportExporter gradeBookPdfPrint = new GradeReportExporter(getActivity());
            if (gradeBookPdfPrint.exportDiaryPdf(folder, fileName, startDate, endDate, groupId, 0L, isScrollWay, generateTeacherTutorHours)) {

                if (checkOnly) {
                    AppUtils.showToast(getActivity(), R.string.pdf_creation_ok);
                    return true;
                }

                // Copia el PDF generado al documento elegido
                if (AppUtils.isScopedStorage()) {


                    // dFile must be non-null here; only tryExportPdf passes null, and that call
                    // takes the checkOnly return above.
                    ExportResult exportResult = (new FileStorageHelper()).openUriOutputStream(getActivity(), dFile.getUri(), fileName, "application/pdf");

                    if (new FileStorageHelper().copyFileToStream(folder + File.separator + fileName, exportResult.stream)) {
                        AppUtils.showToast(getActivity(), R.string.pdf_creation_ok);
                    } else {
                        AppUtils.showToast(getActivity(), R.string.pdf_creation_error);
                        Logger.report("Error exportando PDF en folder=" + folder + "  filename=" + fileName);
                        return false;
                    }

                } else {
                    AppUtils.showToast(getActivity(), R.string.pdf_creation_ok);
                }

                return true;

            } else {
                AppUtils.showToast(getActivity(), R.string.pdf_creation_error);
                Logger.log("Error exportando PDF en folder=" + folder + "  filename=" + fileName);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getActivity(), R.string.pdf_creation_error);
            return false;
        }
    }

    /**
     * Returns the index of the first group with the given id, or 0 when none matches or the list
     * is empty. For ids [5, 8, 12], id 8 gives 1 and id 3 gives 0.
     */
    public final int findGroupPosition(ArrayList<GroupItem> groups, long id) {
        int pos = 0;
        for (GroupItem g : groups) {
            if (g.getId() == id) return pos;
            pos++;
        }

        return 0;
    }

    /**
     * Loads the groups of the current course with their names, ids and diary entry counts, in the
     * order the query returns them.
     */
    public final ArrayList<GroupItem> loadGroups() {
        ArrayList<GroupItem> grupos = new ArrayList<>();

        GroupItem dGrupo;

        SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
        long cursoId =schoolSpinnerHelper.getCurrentCourseId(getActivity());

        String query = "SELECT NAME, ID " +
                " FROM GROUPS WHERE CURSOID=" + cursoId;

        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(query);

        // The loop body ends in break, so the rows are read in a single pass.
        while (true) {


            if (cursor.moveToFirst()) {

                do {

                    dGrupo = new GroupItem();
                    long grupoID = cursor.getLong(cursor.getColumnIndex("ID"));
                    dGrupo.setId(grupoID);
                    dGrupo.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                    dGrupo.setEntryCount(countDiaryEntries(grupoID));

                    grupos.add(dGrupo);

                } while ((cursor.moveToNext()));

            }
            break;
        }

        cursor.close();

        return grupos;

    }

}
