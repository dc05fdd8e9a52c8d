/*
 * Lets the user edit one team's membership within a grouping of a group. The intent supplies the
 * grouping, group and team ids and names. reloadLists then fills two lists from the database: the
 * team's current members, and the group's students who belong to no team of this grouping. The add
 * and remove icons insert or delete ALUMNOS_EQUIPOS rows for the selected items and reload both
 * lists, so a student added here leaves the available list.
 */
package com.tordador.cuadernoprofesor.academic;

import com.tordador.cuadernoprofesor.R;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ContextWrapperFactory;
import unnamed.DatabaseHelper;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.SchoolSpinnerHelper;
import unnamed.SelectableItem;
import unnamed.SelectableListAdapter;

public class ActivityTeams extends AppCompatActivity {
    /**
     * Items here carry the ALUMNOS_EQUIPOS row id as recordId, whereas availableStudents items
     * carry the student id; removeSelectedMembers and addSelectedStudents rely on that difference.
     */
    public ArrayList members = new ArrayList();
    public ArrayList availableStudents = new ArrayList();
    /**
     * Read from the intent in onCreate; a missing extra leaves 0.
     */
    public long groupingId = 0L;
    public long groupId = 0L;
    public long teamId = 0L;
    public String teamName = "";
    public String groupingName = "";
    public SelectableListAdapter memberAdapter;
    public SelectableListAdapter studentAdapter;

    // Students of the group who are not yet in any team of this grouping
    public final void loadAvailableStudents() {
        StringBuilder qy = new StringBuilder();
        qy.append("SELECT DISTINCT S.NAME, S.SURNAME, S.ID FROM ");
        qy.append("STUDENT S, STUDENT_GROUP SG WHERE ");
        qy.append("SG.STUDENTID=S.ID AND ");
        qy.append("SG.GROUPID=").append(groupId).append(" AND ");
        qy.append("S.ID NOT IN ");
        // The subquery excludes students already in any team of the grouping, so this screen
        // offers each student to at most one team of it.
        qy.append("(SELECT DISTINCT STUDENTID FROM ALUMNOS_EQUIPOS AE, EQUIPOS E WHERE E.ID=AE.EQUIPOID AND E.AGRUPACIONID=").append(groupingId).append(")");
        // The ordering clause comes from the stored preferences, the same one loadMembers uses.
        qy.append(AppUtils.buildStudentOrderSimple(PreferencesStore.getInstance(this), groupId));
        Cursor cursor = DatabaseHelper.getInstance(this).query(qy.toString());
        this.availableStudents.clear();
        Logger.debug("TEAMS. LIST STUDENTS COUNT=" + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                SelectableItem temp = new SelectableItem();
                int index = cursor.getColumnIndex("NAME");
                String name = cursor.getString(index);
                int _index = cursor.getColumnIndex("SURNAME");
                String surname = cursor.getString(_index);
                String student = AppUtils.formatFullName(PreferencesStore.getInstance(this), name, surname);
                temp.setName(student);
                index = cursor.getColumnIndex("ID");
                temp.setRecordId(cursor.getLong(index));
                this.availableStudents.add(temp);
            } while(cursor.moveToNext());
        }

        cursor.close();
        RecyclerView recyclerView = this.findViewById(R.id.students_list);
        // A new adapter is created on every load, so any selection in the list is lost after each
        // add or remove.
        this.studentAdapter = new SelectableListAdapter(this, this.availableStudents);
        recyclerView.setAdapter(this.studentAdapter);
    }

    /**
     * Lists the team's members through their ALUMNOS_EQUIPOS rows, ordered like the available
     * list.
     */
    public final void loadMembers() {
        StringBuilder qy = new StringBuilder();
        qy.append("SELECT DISTINCT S.NAME, S.SURNAME, S.ID, AE.ID AS AEID FROM ");
        qy.append("STUDENT S, ALUMNOS_EQUIPOS AE WHERE ");
        qy.append("AE.STUDENTID=S.ID AND ");
        qy.append("AE.EQUIPOID=").append(teamId);
        qy.append(AppUtils.buildStudentOrderSimple(PreferencesStore.getInstance(this), groupId));
        Cursor cursor = DatabaseHelper.getInstance(this).query(qy.toString());
        this.members.clear();
        Logger.debug("TEAMS. LIST MEMBERS COUNT=" + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                SelectableItem temp = new SelectableItem();
                int index = cursor.getColumnIndex("NAME");
                String name = cursor.getString(index);
                int _index = cursor.getColumnIndex("SURNAME");
                String surname = cursor.getString(_index);
                String member = AppUtils.formatFullName(PreferencesStore.getInstance(this), name, surname);
                temp.setName(member);
                index = cursor.getColumnIndex("AEID");
                // Stores the link row id (AEID), not the student id, so removal can delete that
                // exact row.
                temp.setRecordId(cursor.getLong(index));
                this.members.add(temp);
            } while(cursor.moveToNext());
        }

        cursor.close();
        RecyclerView recyclerView = this.findViewById(R.id.members_list);
        this.memberAdapter = new SelectableListAdapter(this, this.members);
        recyclerView.setAdapter(this.memberAdapter);
    }

    /**
     * Inserts one link row per selected student. The shared ContentValues keeps EQUIPOID, and
     * STUDENTID is overwritten on each pass. With nothing selected, only a toast is shown.
     */
    public final void addSelectedStudents() {
        if (this.studentAdapter.getSelectedItems().size() > 0) {
            ContentValues data = new ContentValues();
            data.put("EQUIPOID", this.teamId);

            for(int i = 0; i < this.studentAdapter.getSelectedItems().size(); ++i) {
                data.put("STUDENTID", ((SelectableItem)this.studentAdapter.getSelectedItems().get(i)).getRecordId());
                DatabaseHelper db = DatabaseHelper.getInstance(this);
                db.insertRow("ALUMNOS_EQUIPOS", data);
            }

            this.reloadLists();
        } else {
            AppUtils.showToastResId(this, R.string.no_students_selected);
        }

    }

    /**
     * Deletes each selected member's ALUMNOS_EQUIPOS row by its id, reusing one builder cleared on
     * each pass. An empty selection only shows a toast.
     */
    public final void removeSelectedMembers() {
        if (this.memberAdapter.getSelectedItems().size() > 0) {
            StringBuilder qy = new StringBuilder();

            for(int i = 0; i < this.memberAdapter.getSelectedItems().size(); ++i) {
                long recordId = ((SelectableItem)this.memberAdapter.getSelectedItems().get(i)).getRecordId();
                qy.delete(0, qy.length());
                qy.append("DELETE FROM ALUMNOS_EQUIPOS WHERE ");
                qy.append("ID=").append(recordId);
                DatabaseHelper.getInstance(this).executeWriteSql(qy.toString());
            }

            this.reloadLists();
        } else {
            AppUtils.showToastResId(this, R.string.no_students_selected);
        }

    }

    /**
     * Members are loaded before available students; both calls rebuild their adapters from fresh
     * queries.
     */
    public final void reloadLists() {
        this.loadMembers();
        this.loadAvailableStudents();
    }

    @Override
    public void attachBaseContext(Context base) {
        ContextWrapperFactory wrapperFactory = new ContextWrapperFactory();
        Context localized = AppUtils.applyStoredLocale(base, wrapperFactory);
        Context localizedBase = localized != null ? localized : base;
        super.attachBaseContext(localizedBase);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_teams);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = this.getIntent();
        this.groupingId = intent.getLongExtra("AGRUPACIONID", 0L);
        this.groupId = intent.getLongExtra("GROUPID", 0L);
        this.teamId = intent.getLongExtra("EQUIPOID", 0L);
        this.groupingName = intent.getStringExtra("AGRUPACION_NAME");
        this.teamName = intent.getStringExtra("EQUIPO_NAME");
        SchoolSpinnerHelper schsp = new SchoolSpinnerHelper();
        // Only the first element of the returned array is shown, in the group name field.
        String[] groupInfo = schsp.getGroupInfo(this, this.groupId);
        TextView textView = this.findViewById(R.id.group_name_text);
        textView.setText(groupInfo[0]);
        textView = this.findViewById(R.id.grouping_name_text);
        textView.setText(this.groupingName);
        textView = this.findViewById(R.id.team_name_text);
        textView.setText(this.teamName);
        RecyclerView recyclerView = this.findViewById(R.id.members_list);
        RecyclerView recyclerView2 = this.findViewById(R.id.students_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 1 is the vertical orientation, giving dividers between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // This adapter is replaced as soon as reloadLists runs loadMembers; the students list gets
        // its adapter only from loadAvailableStudents.
        this.memberAdapter = new SelectableListAdapter(this, this.members);
        recyclerView.setAdapter(this.memberAdapter);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        recyclerView2.addItemDecoration(new DividerItemDecoration(this, 1));
        this.reloadLists();
        IconicsImageView addImage = this.findViewById(R.id.add_members);
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityTeams.this.addSelectedStudents();
            }
        });
        IconicsImageView removeImage = this.findViewById(R.id.remove_members);
        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityTeams.this.removeSelectedMembers();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow in the action bar finishes the activity.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
