package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.grid;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.auth.FirebaseAuth;
import com.mikepenz.iconics.IconicsDrawable;
import com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings;
import com.tordador.cuadernoprofesor.academic.ActivityTeams;
import com.tordador.cuadernoprofesor.academic.ColorGradeFragment;
import com.tordador.cuadernoprofesor.academic.FragmentListCourses;
import com.tordador.cuadernoprofesor.academic.GroupsFragment;
import com.tordador.cuadernoprofesor.academic.SymbolGradeFragment;
import com.tordador.cuadernoprofesor.academic.TabsFragment;
import com.tordador.cuadernoprofesor.academic.TeamGroupsFragment;
import com.tordador.cuadernoprofesor.academic.TermsFragment;
import com.tordador.tablefixheaders.TableFixHeaders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.BodyCellView;
import unnamed.CategoriesFragment;
import unnamed.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AcademicTest {
    private MainActivity main;
    private ActivityAcademicSettings settings;

    @Before
    public void openAcademicSettings() {
        main = Screens.main();
        settings = (ActivityAcademicSettings) Screens.menu(main, R.id.menu_academic);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    private <T extends Fragment> T page(int position) {
        return Screens.academicPage(settings, position);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int rowOf(ListView list, String text, int textId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) row(list, i).findViewById(textId)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private Intent result() {
        return shadowOf(settings).getResultIntent();
    }

    /**
     * Hands the main screen the settings' result, as on leaving them, and gives the main screen
     * then shown: a new one when it restarted.
     */
    private MainActivity backToMain() {
        shadowOf(main).receiveResult(new Intent(main, ActivityAcademicSettings.class), Activity.RESULT_OK, result());
        idle();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof MainActivity) {
                return (MainActivity) activity;
            }
        }
        throw new AssertionError("no main screen");
    }

    private void addGroup(String name) {
        click(((GroupsFragment) page(6)).getView().findViewById(R.id.academic_list_fab));
        fill(R.id.nome_disciplina, name);
        ok();
    }

    @Test
    public void afterANewGroupTheRestartedMainScreenShowsTheGridsGroupInItsSpinner() {
        addGroup("1º ESO D");
        MainActivity shown = backToMain();
        Spinner groups = shown.findViewById(R.id.group_spinner);
        assertEquals(grid(shown).tableFixHeaders.getGroupID(), ((unnamed.SpinnerItem) groups.getSelectedItem()).id);
    }

    @Test
    public void aFreeUserChangingTheGroupOnTheMainScreenGetsThePaywall() {
        addGroup("4B");
        main = backToMain();
        Spinner groups = main.findViewById(R.id.group_spinner);
        long group = main.groupId;
        groups.setSelection(1 - groups.getSelectedItemPosition());
        idle();
        assertEquals(main.getString(R.string.premium_feature), dialogMessage());
        assertEquals(group, main.groupId);
        assertEquals(group, ((unnamed.SpinnerItem) groups.getSelectedItem()).id);
    }

    @Test
    public void aFreeUserComingBackToAnotherActiveCourseGetsItsGridWithoutThePaywall() {
        // Another group was picked on the main screen while the plan allowed it.
        addGroup("4B");
        main = backToMain();
        Screens.premium(true);
        Spinner groups = main.findViewById(R.id.group_spinner);
        groups.setSelection(1 - groups.getSelectedItemPosition());
        idle();
        Screens.premium(false);
        settings = (ActivityAcademicSettings) Screens.menu(main, R.id.menu_academic);
        FragmentListCourses courses = page(8);
        click(courses.getView().findViewById(R.id.addcoursefab));
        fill(R.id.editText1, "2027-28");
        ok();
        ListView list = courses.getListView();
        click(row(list, rowOf(list, "2027-28", R.id.course_name)).findViewById(R.id.course_edit));
        ((Switch) dialog().findViewById(R.id.switch_activo)).setChecked(true);
        ok();
        addGroup("1º ESO D");
        int dialogs = ShadowDialog.getShownDialogs().size();

        TableFixHeaders table = grid(backToMain()).tableFixHeaders;
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The grid shows the new group with the tab its spinner selected.
        assertEquals(1, count("SELECT COUNT(*) FROM TABS_GROUPS TG, GROUPS G WHERE TG.GROUPID=G.ID AND G.NAME='1º ESO D' AND G.ID=? AND TG.TABID=?",
                String.valueOf(table.getGroupID()), String.valueOf(table.getTabID())));
    }

    @Test
    public void copyingACourseWithGradesTickedCopiesItsGrades() {
        FragmentListCourses courses = page(8);
        String graded = "SELECT COUNT(*) FROM CELL C, ACTIVITY A, GROUPS G WHERE C.ACTIVITYID=A.ID AND A.GROUPID=G.ID AND C.GRADE<>'' AND G.CURSOID=?";
        long grades = count(graded, String.valueOf(count("SELECT ID FROM CURSO")));
        click(row(courses.getListView(), 0).findViewById(R.id.course_options));
        for (int box : new int[]{R.id.checkBoxTerms, R.id.checkBoxOptionsTabs, R.id.checkBoxLogos, R.id.checkBoxActivities, R.id.checkBoxGrades}) {
            android.widget.CheckBox check = dialog().findViewById(box);
            if (check.getText().toString().equals(settings.getString(R.string.copy_grades))) {
                click(check);
            }
        }
        ok();
        assertEquals(grades, count(graded, String.valueOf(count("SELECT MAX(ID) FROM CURSO"))));
    }

    @Test
    public void coursesAreAddedActivatedCopiedAndDeletedAndMainRestarts() {
        FragmentListCourses courses = page(8);
        ListView list = courses.getListView();
        long before = count("SELECT COUNT(*) FROM CURSO");

        click(courses.getView().findViewById(R.id.addcoursefab));
        fill(R.id.editText1, "2027-28");
        ok();
        assertEquals(before + 1, count("SELECT COUNT(*) FROM CURSO"));
        assertTrue(result().getBooleanExtra("RESTART", false));

        View newCourse = row(list, rowOf(list, "2027-28", R.id.course_name));
        click(newCourse.findViewById(R.id.course_edit));
        assertEquals("2027-28", ((TextView) dialog().findViewById(R.id.editText1)).getText().toString());
        ((Switch) dialog().findViewById(R.id.switch_activo)).setChecked(true);
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM CURSO WHERE ACTIVO=1 AND NAME='2027-28'"));
        assertEquals(1, count("SELECT COUNT(*) FROM CURSO WHERE ACTIVO=1"));

        String old = "SELECT NAME FROM CURSO WHERE ACTIVO=0";
        Cursor c = DatabaseHelper.getInstance(settings).query(old);
        c.moveToFirst();
        String oldName = c.getString(0);
        c.close();
        click(row(list, rowOf(list, oldName, R.id.course_name)).findViewById(R.id.course_remove));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM CURSO WHERE NAME='" + oldName + "'"));

        click(row(list, rowOf(list, "2027-28", R.id.course_name)).findViewById(R.id.course_options));
        ok();
        assertEquals(2, count("SELECT COUNT(*) FROM CURSO"));

        shadowOf(main).receiveResult(new Intent(main, ActivityAcademicSettings.class), Activity.RESULT_OK, result());
        idle();
    }

    @Test
    public void aFreeUserAtTheCourseLimitGetsThePaywallNotANewCourse() {
        FragmentListCourses courses = page(8);
        long limit = courses.getCourseLimit();
        while (count("SELECT COUNT(*) FROM CURSO") < limit) {
            click(courses.getView().findViewById(R.id.addcoursefab));
            ok();
        }
        click(courses.getView().findViewById(R.id.addcoursefab));
        assertEquals(settings.getString(R.string.premium_limit, limit),
                dialogMessage());
        ok();
        assertEquals(limit, count("SELECT COUNT(*) FROM CURSO"));
        assertTrue(settings.isFinishing());
        assertTrue(result().getBooleanExtra("SHOW_PRICE_PLAN", false));
        // The courses added up to the limit still ask the main screen to restart.
        assertTrue(result().getBooleanExtra("RESTART", false));
        // The restarted main screen shows the plans.
        assertTrue(backToMain().getSupportFragmentManager().findFragmentByTag("paywall") instanceof unnamed.PricePlansDialog);
    }

    @Test
    public void aCourseNeedsAName() {
        FragmentListCourses courses = page(8);
        long before = count("SELECT COUNT(*) FROM CURSO");
        click(courses.getView().findViewById(R.id.addcoursefab));
        fill(R.id.editText1, "");
        ok();
        assertEquals(settings.getString(R.string.invalid_course_name), ShadowToast.getTextOfLatestToast());
        assertEquals(before, count("SELECT COUNT(*) FROM CURSO"));
    }

    @Test
    public void groupsAndTermsAreAddedRenamedAndDeleted() {
        GroupsFragment groups = page(6);
        long groupsBefore = count("SELECT COUNT(*) FROM GROUPS");
        click(groups.getView().findViewById(R.id.academic_list_fab));
        fill(R.id.nome_disciplina, "4B");
        fill(R.id.code, "Lab 2");
        ok();
        assertEquals(groupsBefore + 1, count("SELECT COUNT(*) FROM GROUPS"));
        assertEquals(1, count("SELECT COUNT(*) FROM TABS_GROUPS TG, GROUPS G WHERE TG.GROUPID=G.ID AND G.NAME='4B'"));
        assertTrue(result().getBooleanExtra("RESTART", false));

        ListView list = groups.getListView();
        int position = rowOf(list, "4B", android.R.id.text1);
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
        fill(R.id.nome_disciplina, "4C");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM GROUPS WHERE NAME='4C' AND AULA='Lab 2'"));
        assertEquals(groupsBefore + 1, count("SELECT COUNT(*) FROM GROUPS"));
        groups.confirmDelete(rowOf(list, "4C", android.R.id.text1), list.getAdapter().getItemId(rowOf(list, "4C", android.R.id.text1)));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(groupsBefore + 1, count("SELECT COUNT(*) FROM GROUPS"));
        groups.confirmDelete(rowOf(list, "4C", android.R.id.text1), list.getAdapter().getItemId(rowOf(list, "4C", android.R.id.text1)));
        ok();
        assertEquals(groupsBefore, count("SELECT COUNT(*) FROM GROUPS"));

        TermsFragment terms = page(7);
        long termsBefore = count("SELECT COUNT(*) FROM TERM");
        click(terms.getView().findViewById(R.id.academic_list_fab));
        fill(R.id.evalEditText, "Summer");
        ok();
        assertEquals(termsBefore + 1, count("SELECT COUNT(*) FROM TERM"));
        ListView termList = terms.getListView();
        int t = rowOf(termList, "Summer", android.R.id.text1);
        termList.performItemClick(row(termList, t), t, termList.getAdapter().getItemId(t));
        idle();
        fill(R.id.evalEditText, "Resit");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM TERM WHERE NAME='Resit'"));
        assertEquals(termsBefore + 1, count("SELECT COUNT(*) FROM TERM"));
        t = rowOf(termList, "Resit", android.R.id.text1);
        terms.confirmDelete(t, termList.getAdapter().getItemId(t));
        ok();
        assertEquals(termsBefore, count("SELECT COUNT(*) FROM TERM"));
    }

    @Test
    public void aGroupAddedInItsDialogAfterTurningTheScreenIsListed() {
        click(((GroupsFragment) page(6)).getView().findViewById(R.id.academic_list_fab));
        settings.recreate();
        idle();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof ActivityAcademicSettings) {
                settings = (ActivityAcademicSettings) activity;
            }
        }
        fill(R.id.nome_disciplina, "4B");
        ok();
        rowOf(((GroupsFragment) page(6)).getListView(), "4B", android.R.id.text1);
    }

    @Test
    public void aGroupNeedsAName() {
        GroupsFragment groups = page(6);
        long before = count("SELECT COUNT(*) FROM GROUPS");
        click(groups.getView().findViewById(R.id.academic_list_fab));
        ok();
        assertEquals(settings.getString(R.string.nogroupname_exception), ShadowToast.getTextOfLatestToast());
        assertEquals(before, count("SELECT COUNT(*) FROM GROUPS"));
    }

    @Test
    public void tabsOfAGroupAreAddedRenamedAndDeletedUpToTheFreeLimit() {
        TabsFragment tabs = page(4);
        long group = tabs.groupId;
        String inGroup = "SELECT COUNT(*) FROM TABS_GROUPS WHERE GROUPID=" + group;
        long before = count(inGroup);
        click(tabs.getView().findViewById(R.id.fab));
        fill(R.id.name, "Projects");
        ok();
        assertEquals(before + 1, count(inGroup));
        assertTrue(result().getBooleanExtra("RESTART", false));

        ListView list = tabs.getListView();
        click(row(list, rowOf(list, "Projects", R.id.row_name)).findViewById(R.id.row_edit_button));
        fill(R.id.name, "Labs");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM TABS WHERE NAME='Labs'"));
        click(row(list, rowOf(list, "Labs", R.id.row_name)).findViewById(R.id.row_delete_button));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM TABS WHERE NAME='Labs'"));

        while (count(inGroup) < tabs.getMaxTabs()) {
            click(tabs.getView().findViewById(R.id.fab));
            fill(R.id.name, "Tab " + count(inGroup));
            ok();
        }
        click(tabs.getView().findViewById(R.id.fab));
        assertEquals(settings.getString(R.string.premium_limit, tabs.getMaxTabs()),
                dialogMessage());
    }

    @Test
    public void aTabNeedsAName() {
        TabsFragment tabs = page(4);
        long before = count("SELECT COUNT(*) FROM TABS");
        click(tabs.getView().findViewById(R.id.fab));
        ok();
        assertEquals(settings.getString(R.string.tab_name_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, count("SELECT COUNT(*) FROM TABS"));
    }

    @Test
    public void categoriesAreAddedEditedAndDeleted() {
        CategoriesFragment categories = page(5);
        long before = count("SELECT COUNT(*) FROM CATEGORY");
        click(categories.getView().findViewById(R.id.fabButton));
        fill(R.id.edit_text_category_name, "Homework");
        ok();
        assertEquals(before + 1, count("SELECT COUNT(*) FROM CATEGORY"));

        ListView list = categories.getListView();
        click(row(list, rowOf(list, "Homework", R.id.textViewName)).findViewById(R.id.imageButtonEdit));
        fill(R.id.edit_text_category_name, "Exams");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM CATEGORY WHERE NAME='Exams'"));
        click(row(list, rowOf(list, "Exams", R.id.textViewName)).findViewById(R.id.imageButtonDelete));
        ok();
        assertEquals(before, count("SELECT COUNT(*) FROM CATEGORY"));

        click(categories.getView().findViewById(R.id.fabButton));
        ok();
        assertEquals(settings.getString(R.string.category_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, count("SELECT COUNT(*) FROM CATEGORY"));
    }

    @Test
    public void symbolScalesAndTheirValuesAreManaged() {
        SymbolGradeFragment symbols = page(0);
        ExpandableListView list = symbols.getView().findViewById(android.R.id.list);
        click(symbols.getView().findViewById(2131362052));
        fill(R.id.dialog_newname_edit, "Stars");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM SYMBOL_GRADE WHERE NAME='Stars'"));

        int group = symbols.groups.size() - 1;
        click(symbols.adapter.getGroupView(group, false, null, list).findViewById(2131362495));
        fill(2131362363, "***");
        fill(2131362361, "9");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM SYMBOL_GRADE_VALUES V, SYMBOL_GRADE G WHERE V.SYMBOLGRADEID=G.ID AND G.NAME='Stars' AND V.NAME='***' AND V.MIN=9"));
        assertEquals("SimboloNota", result().getStringExtra("FRAGMENT"));

        click(symbols.adapter.getGroupView(group, false, null, list).findViewById(2131362495));
        fill(2131362361, "5");
        ok();
        assertEquals(settings.getString(2131886361), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT COUNT(*) FROM SYMBOL_GRADE_VALUES V, SYMBOL_GRADE G WHERE V.SYMBOLGRADEID=G.ID AND G.NAME='Stars'"));

        click(symbols.adapter.getChildView(group, 0, false, null, list).findViewById(2131362588));
        fill(2131362363, "**");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM SYMBOL_GRADE_VALUES WHERE NAME='**'"));
        click(symbols.adapter.getChildView(group, 0, false, null, list).findViewById(2131362587));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM SYMBOL_GRADE_VALUES WHERE NAME='**'"));

        click(symbols.adapter.getGroupView(group, false, null, list).findViewById(2131362498));
        fill(R.id.dialog_newname_edit, "Moons");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM SYMBOL_GRADE WHERE NAME='Moons'"));
        click(symbols.adapter.getGroupView(group, false, null, list).findViewById(2131362497));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM SYMBOL_GRADE WHERE NAME='Moons'"));
    }

    static void pickFirstColour() {
        android.widget.GridView grid = findGrid(((AlertDialog) dialog()).getWindow().getDecorView());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
    }

    private static void pickColour(int position) {
        android.widget.GridView grid = findGrid(((AlertDialog) dialog()).getWindow().getDecorView());
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private static android.widget.GridView findGrid(View view) {
        if (view instanceof android.widget.GridView) {
            return (android.widget.GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    @Test
    public void teamsAreGroupedNamedColouredAndGivenMembers() {
        TeamGroupsFragment teams = page(2);
        ExpandableListView list = teams.getView().findViewById(android.R.id.list);
        click(teams.getView().findViewById(R.id.add_subject));
        fill(R.id.dialog_newname_edit, "Lab teams");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM AGRUPACIONES WHERE NAME='Lab teams'"));
        int grouping = list.getExpandableListAdapter().getGroupCount() - 1;

        click(list.getExpandableListAdapter().getGroupView(grouping, false, null, list).findViewById(R.id.add));
        ok();
        assertEquals(settings.getString(R.string.enter_a_course_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM EQUIPOS"));

        click(list.getExpandableListAdapter().getGroupView(grouping, false, null, list).findViewById(R.id.add));
        fill(R.id.edit_name, "Red");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM EQUIPOS WHERE NAME='Red'"));

        click(list.getExpandableListAdapter().getChildView(grouping, 0, false, null, list).findViewById(R.id.select));
        Dialog teamDialog = dialog();
        click(teamDialog.findViewById(R.id.color_picker));
        pickFirstColour();
        ok(teamDialog);
        assertEquals(unnamed.ColorPicker.COLORS[0], count("SELECT COLOR FROM EQUIPOS WHERE NAME='Red'"));
        assertEquals("FRAGMENTEQUIPOS", result().getStringExtra("FRAGMENT"));

        click(list.getExpandableListAdapter().getChildView(grouping, 0, false, null, list).findViewById(R.id.edit_element));
        ActivityTeams members = (ActivityTeams) Screens.next(settings);
        androidx.recyclerview.widget.RecyclerView students = members.findViewById(2131362623);
        students.measure(0, 0);
        students.layout(0, 0, 1000, 4000);
        assertTrue(students.getAdapter().getItemCount() > 0);
        ((android.widget.CheckBox) students.getChildAt(0)).setChecked(true);
        click(members.findViewById(2131361886));
        assertEquals(1, count("SELECT COUNT(*) FROM ALUMNOS_EQUIPOS AE, EQUIPOS E WHERE AE.EQUIPOID=E.ID AND E.NAME='Red'"));
        click(members.findViewById(2131361886));
        assertEquals(members.getString(2131888254), ShadowToast.getTextOfLatestToast());

        click(list.getExpandableListAdapter().getChildView(grouping, 0, false, null, list).findViewById(R.id.delete_element));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM EQUIPOS WHERE NAME='Red'"));
        click(list.getExpandableListAdapter().getGroupView(grouping, false, null, list).findViewById(R.id.delete));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM AGRUPACIONES WHERE NAME='Lab teams'"));
    }

    @Test
    public void colourScalesAndTheirRangesAreManaged() {
        ColorGradeFragment colours = page(3);
        ExpandableListView list = colours.getView().findViewById(android.R.id.list);
        click(colours.getView().findViewById(R.id.btn_newitem));
        ok();
        assertEquals(settings.getString(R.string.debes_introducir_el_nombre_del_grupo), ShadowToast.getTextOfLatestToast());

        click(colours.getView().findViewById(R.id.btn_newitem));
        fill(R.id.edtItem, "Traffic");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM COLOR_GRADE WHERE NAME='Traffic' AND TIPO_VALOR=0"));
        int group = colours.groups.size() - 1;

        click(colours.adapter.getGroupView(group, false, null, list).findViewById(R.id.imgAdd));
        fill(R.id.edtNewNota, "5");
        ok();
        assertEquals(settings.getString(R.string.debes_introducir_un_color_un_valor_y_un_nombre), ShadowToast.getTextOfLatestToast());

        click(colours.adapter.getGroupView(group, false, null, list).findViewById(R.id.imgAdd));
        Dialog valueDialog = dialog();
        ((TextView) valueDialog.findViewById(R.id.edtNewNota)).setText("5");
        click(valueDialog.findViewById(R.id.color_new_gc));
        pickFirstColour();
        ok(valueDialog);
        assertEquals(1, count("SELECT COUNT(*) FROM COLOR_GRADE_VALUES V, COLOR_GRADE G WHERE V.COLORGRADEID=G.ID AND G.NAME='Traffic' AND V.MIN=5 AND V.COLOR=" + unnamed.ColorPicker.COLORS[0]));
        assertEquals("ColorNota", result().getStringExtra("FRAGMENT"));

        click(colours.adapter.getChildView(group, 0, false, null, list).findViewById(R.id.imgDelItem));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM COLOR_GRADE_VALUES V, COLOR_GRADE G WHERE V.COLORGRADEID=G.ID AND G.NAME='Traffic'"));
        click(colours.adapter.getGroupView(group, false, null, list).findViewById(R.id.imgDel));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM COLOR_GRADE WHERE NAME='Traffic'"));
    }

    @Test
    public void aColourRangeColoursTheGridAsItsComparatorSays() {
        ColorGradeFragment colours = page(3);
        ExpandableListView list = colours.getView().findViewById(android.R.id.list);
        // The sample numeric scale ("< 5" red) colours the grid's first column; ">= 5" is added.
        int group = 0;
        while (colours.groups.get(group).type != 1) {
            group++;
        }
        click(colours.adapter.getGroupView(group, false, null, list).findViewById(R.id.imgAdd));
        Dialog valueDialog = dialog();
        Spinner comparator = valueDialog.findViewById(R.id.spinnerComparator);
        for (int i = 0; i < comparator.getCount(); i++) {
            if (">=".equals(comparator.getItemAtPosition(i).toString())) {
                comparator.setSelection(i);
            }
        }
        ((TextView) valueDialog.findViewById(R.id.edtValor)).setText("5");
        click(valueDialog.findViewById(R.id.color_new_gc));
        pickFirstColour();
        ok(valueDialog);

        TableFixHeaders table = grid(backToMain()).tableFixHeaders;
        for (int row = 0; row < count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=1 AND TERMID=1"); row++) {
            BodyCellView cell = table.getCell(row, 0);
            double grade = Double.parseDouble(cell.getGradeText().replace(',', '.'));
            assertEquals(grade < 5 ? android.graphics.Color.RED : unnamed.ColorPicker.COLORS[0], cell.gradeText.getCurrentTextColor());
        }
    }

    private static int childOf(ExpandableListView list, int group, String name, int textId) {
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            if (name.equals(((TextView) adapter.getChildView(group, i, false, null, list).findViewById(textId)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static void select(Dialog dialog, int spinnerId, int position) {
        ((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        idle();
        dialog.getWindow().getDecorView().measure(0, 0);
        dialog.getWindow().getDecorView().layout(0, 0, 1000, 3000);
        idle();
    }

    @Test
    public void gradeTypesAreCreatedEditedCopiedAndDeletedWithTheirItemsAndRubrics() {
        Fragment gradeTypes = page(1);
        ExpandableListView list = gradeTypes.getView().findViewById(android.R.id.list);

        click(gradeTypes.getView().findViewById(R.id.addGradeType));
        ok();
        assertEquals(settings.getString(R.string.error_empty_gradetype), ShadowToast.getTextOfLatestToast());

        click(gradeTypes.getView().findViewById(R.id.addGradeType));
        Dialog form = dialog();
        ((TextView) form.findViewById(R.id.tipo_nota_name_edt)).setText("Levels");
        select(form, R.id.tipo_nota, 6);
        click(form.findViewById(R.id.add_free_text));
        fill(R.id.value, "7.5");
        ok();
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE NAME='Levels' AND TYPE=6"));
        assertEquals(1, count("SELECT COUNT(*) FROM LIST_VALUES L, GRADE_TYPE G WHERE L.GRADETYPEID=G.ID AND G.NAME='Levels' AND L.VALUE=7.5"));

        click(gradeTypes.getView().findViewById(R.id.addGradeType));
        form = dialog();
        ((TextView) form.findViewById(R.id.tipo_nota_name_edt)).setText("Remarks");
        select(form, R.id.tipo_nota, 3);
        click(form.findViewById(R.id.add_free_text));
        fill(R.id.value, "8");
        ok();
        assertEquals(settings.getString(R.string.error_empty_gradetype), ShadowToast.getTextOfLatestToast());
        click(form.findViewById(R.id.add_free_text));
        fill(R.id.name, "Good");
        fill(R.id.value, "8");
        ok();
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM FREE_TEXT F, GRADE_TYPE G WHERE F.GRADETYPEID=G.ID AND G.NAME='Remarks' AND F.NAME='Good' AND F.VALUE=8"));

        int levels = childOf(list, 6, "Levels", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(6, levels, false, null, list).findViewById(R.id.conf_imdg));
        fill(R.id.tipo_nota_name_edt, "Steps");
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE NAME='Steps' AND TYPE=6"));
        assertEquals("TipoNota", result().getStringExtra("FRAGMENT"));
        // The sample numeric type rounds half up (ROUND_TYPE 4); editing it keeps its rounding.
        int numeric = childOf(list, 0, "Numeric 0 to 10", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(0, numeric, false, null, list).findViewById(R.id.conf_imdg));
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE NAME='Numeric 0 to 10' AND ROUND_TYPE=4"));

        click(gradeTypes.getView().findViewById(R.id.addGradeType));
        form = dialog();
        ((TextView) form.findViewById(R.id.tipo_nota_name_edt)).setText("Essay rubric");
        select(form, R.id.tipo_nota, 7);
        click(form.findViewById(R.id.rubrica_fname));
        Dialog picker = dialog();
        ListView folders = ((AlertDialog) picker).getListView();
        String folder = folders.getAdapter().getItem(0).toString();
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        idle();
        assertEquals(folder, ((TextView) form.findViewById(R.id.rubrica_fname)).getText().toString());
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM RUBRICA_TREEVIEW R, GRADE_TYPE G WHERE R.GRADETYPEID=G.ID AND G.NAME='Essay rubric' AND R.ISFOLDER=0"));

        long rubricTypes = count("SELECT COUNT(*) FROM GRADE_TYPE WHERE TYPE=7");
        int essay = childOf(list, 7, "Essay rubric", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(7, essay, false, null, list).findViewById(R.id.download_rubric));
        ok();
        assertEquals(rubricTypes + 1, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE TYPE=7"));

        essay = childOf(list, 7, "Essay rubric", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(7, essay, false, null, list).findViewById(R.id.edit_rubric));
        Activity rubric = Screens.next(settings);
        click(rubric.findViewById(R.id.rubric_add_level));
        Dialog level = dialog();
        java.util.List<android.widget.EditText> fields = Screens.editTexts(level);
        fields.get(0).setText("Excellent");
        fields.get(1).setText("4");
        ok(level);
        click(rubric.findViewById(R.id.rubric_add_criterion));
        Dialog criterion = dialog();
        fields = Screens.editTexts(criterion);
        fields.get(0).setText("Structure");
        fields.get(1).setText("Clear from start to end");
        ok(criterion);
        assertEquals(1, count("SELECT COUNT(*) FROM RUBRICA_DESCRIPCIONES D, RUBRICA_CRITERIOS C, RUBRICA_PUNTUACIONES P, GRADE_TYPE G"
                + " WHERE D.RUBRICA_CRITERIOS_ID=C.ID AND D.RUBRICA_PUNTUACIONES_ID=P.ID AND C.GRADETYPEID=G.ID AND P.GRADETYPEID=G.ID"
                + " AND G.NAME='Essay rubric' AND C.TEXTO='Structure' AND P.TITULO='Excellent' AND P.PUNTUACION=4 AND D.DESCRIPCION='Clear from start to end'"));

        long all = count("SELECT COUNT(*) FROM GRADE_TYPE");
        int steps = childOf(list, 6, "Steps", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(6, steps, false, null, list).findViewById(R.id.cancel_imdg));
        ok();
        assertEquals(all - 1, count("SELECT COUNT(*) FROM GRADE_TYPE"));
        assertEquals(0, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE NAME='Steps'"));
    }

    @Test
    public void theSampleIconTypeDrawsItsHands() {
        ExpandableListView list = page(1).getView().findViewById(android.R.id.list);
        int icons = childOf(list, 4, "Passed/Not passed", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(4, icons, false, null, list).findViewById(R.id.conf_imdg));
        // Below the form (the list's header), the type's icons: a hand up for 1, down for 0.
        ListView items = dialog().findViewById(android.R.id.list);
        assertEquals("faw_hand_o_up", ((IconicsDrawable) ((ImageView) row(items, 1).findViewById(R.id.icon)).getDrawable()).getIcon().getName());
        assertEquals("faw_hand_o_down", ((IconicsDrawable) ((ImageView) row(items, 2).findViewById(R.id.icon)).getDrawable()).getIcon().getName());
    }

    @Test
    public void aCounterTypeAsksForItsStepAndItsColumnCountsInThatStep() {
        click(page(1).getView().findViewById(R.id.addGradeType));
        Dialog form = dialog();
        fill(R.id.tipo_nota_name_edt, "Stars");
        select(form, R.id.tipo_nota, 2);
        assertEquals(View.VISIBLE, form.findViewById(R.id.contador_layout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.min_calc_default_layout).getVisibility());
        fill(R.id.contador, "0.5");
        ok(form);

        MainActivity shown = backToMain();
        click(grid(shown).getView().findViewById(R.id.add_column));
        Dialog column = dialog();
        fill(R.id.editTitle, "Stars");
        selectType(column, "Stars");
        ((android.widget.CompoundButton) column.findViewById(R.id.swPercentage)).setChecked(true);
        ok(column);
        // The sample's seven columns, then Stars; three taps on + count 3, worth 3 × 0.5.
        BodyCellView cell = grid(shown).tableFixHeaders.getCell(0, 7);
        click(cell);
        Dialog picker = dialog();
        for (int i = 0; i < 3; i++) {
            click(picker.findViewById(R.id.but_more));
        }
        ok(picker);
        assertEquals("3\n(1.5)", cell.gradeText.getText().toString());
    }

    @Test
    public void anAverageTypesStartingValueFillsItsNewColumns() {
        click(page(1).getView().findViewById(R.id.addGradeType));
        Dialog form = dialog();
        fill(R.id.tipo_nota_name_edt, "Means");
        select(form, R.id.tipo_nota, 1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.min_calc_default_layout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.contador_layout).getVisibility());
        fill(R.id.min_calc_default_edt, "4.5");
        ok(form);

        click(grid(backToMain()).getView().findViewById(R.id.add_column));
        Dialog column = dialog();
        selectType(column, "Means");
        assertEquals("4.5", ((TextView) column.findViewById(R.id.editDefaultMinPass)).getText().toString());
    }

    @Test
    public void eachNumberFieldOfTheGradeTypeFormShowsItsLabelForNumericAverageAndCounter() {
        click(page(1).getView().findViewById(R.id.addGradeType));
        Dialog form = dialog();
        for (int kind = 0; kind < 3; kind++) {
            select(form, R.id.tipo_nota, kind);
            for (int id : new int[]{R.id.min_calc_default_edt, R.id.min_grade_edt, R.id.max_grade_edt, R.id.min_calc_edt, R.id.min_pass_grade_edt}) {
                TextView field = form.findViewById(id);
                field.setText("1");
                ViewGroup layer = (ViewGroup) field.getParent();
                TextView label = (TextView) layer.getChildAt(layer.indexOfChild(field) - 1);
                assertEquals(field.isShown(), label != null && label.isShown() && label.getText().toString().equals(field.getHint().toString()));
            }
        }
    }

    @Test
    public void itemValuesTypedWithADecimalCommaInASavedGradeTypeAreStoredAsNumbers() {
        Fragment gradeTypes = page(1);
        ExpandableListView list = gradeTypes.getView().findViewById(android.R.id.list);
        int passed = childOf(list, 3, "Passed/Not passed", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(3, passed, false, null, list).findViewById(R.id.conf_imdg));
        Dialog form = dialog();
        click(form.findViewById(R.id.add_free_text));
        fill(R.id.name, "Good");
        fill(R.id.value, "7,5");
        ok();
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM FREE_TEXT F, GRADE_TYPE G WHERE F.GRADETYPEID=G.ID AND G.NAME=? AND F.NAME=? AND F.VALUE=7.5",
                "Passed/Not passed", "Good"));

        click(gradeTypes.getView().findViewById(R.id.addGradeType));
        form = dialog();
        ((TextView) form.findViewById(R.id.tipo_nota_name_edt)).setText("Levels");
        select(form, R.id.tipo_nota, 6);
        ok(form);
        int levels = childOf(list, 6, "Levels", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(6, levels, false, null, list).findViewById(R.id.conf_imdg));
        form = dialog();
        click(form.findViewById(R.id.add_free_text));
        fill(R.id.value, "7,5");
        ok();
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM LIST_VALUES L, GRADE_TYPE G WHERE L.GRADETYPEID=G.ID AND G.NAME=? AND L.VALUE=7.5", "Levels"));
    }

    @Test
    public void aGradeTypeChangedToRubricGetsItsRubricNode() {
        ExpandableListView list = page(1).getView().findViewById(android.R.id.list);
        int numeric = childOf(list, 0, "Numeric 0 to 10", R.id.gradetype_title);
        click(list.getExpandableListAdapter().getChildView(0, numeric, false, null, list).findViewById(R.id.conf_imdg));
        Dialog form = dialog();
        select(form, R.id.tipo_nota, 7);
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE NAME=? AND TYPE=7", "Numeric 0 to 10"));
        assertEquals(1, count("SELECT COUNT(*) FROM RUBRICA_TREEVIEW R, GRADE_TYPE G WHERE R.GRADETYPEID=G.ID AND G.NAME=? AND R.ISFOLDER=0",
                "Numeric 0 to 10"));
    }

    @Test
    public void scalesOfTheSameNameKeepTheirOwnValuesWhenThePageIsShownAgain() {
        ColorGradeFragment colours = page(3);
        long[] colourIds = new long[2];
        for (int i = 0; i < 2; i++) {
            click(colours.getView().findViewById(R.id.btn_newitem));
            fill(R.id.edtItem, "Traffic");
            ok();
            int group = colours.groups.size() - 1;
            colourIds[i] = colours.groups.get(group).id;
            ExpandableListView list = colours.getView().findViewById(android.R.id.list);
            click(colours.adapter.getGroupView(group, false, null, list).findViewById(R.id.imgAdd));
            Dialog valueDialog = dialog();
            ((TextView) valueDialog.findViewById(R.id.edtNewNota)).setText("5");
            click(valueDialog.findViewById(R.id.color_new_gc));
            pickColour(i);
            ok(valueDialog);
        }

        SymbolGradeFragment symbols = page(0);
        long[] symbolIds = new long[2];
        for (int i = 0; i < 2; i++) {
            click(symbols.getView().findViewById(2131362052));
            fill(R.id.dialog_newname_edit, "Stars");
            ok();
            int group = symbols.groups.size() - 1;
            symbolIds[i] = ((SymbolGradeFragment.GradeGroup) symbols.groups.get(group)).groupId;
            ExpandableListView list = symbols.getView().findViewById(android.R.id.list);
            click(symbols.adapter.getGroupView(group, false, null, list).findViewById(2131362495));
            fill(2131362363, i == 0 ? "*" : "**");
            fill(2131362361, String.valueOf(5 + 3 * i));
            ok();
        }

        // Far pages lose their views; coming back shows them again from the database.
        page(8);
        colours = page(3);
        ExpandableListView list = colours.getView().findViewById(android.R.id.list);
        int shown = 0;
        for (int group = 0; group < colours.groups.size(); group++) {
            for (int i = 0; i < 2; i++) {
                if (colours.groups.get(group).id == colourIds[i]) {
                    shown++;
                    assertEquals(1, colours.adapter.getChildrenCount(group));
                    assertEquals(unnamed.ColorPicker.COLORS[i],
                            ((android.graphics.drawable.ColorDrawable) colours.adapter.getChildView(group, 0, true, null, list).findViewById(R.id.color_new_gc).getBackground()).getColor());
                }
            }
        }
        assertEquals(2, shown);
        symbols = page(0);
        list = symbols.getView().findViewById(android.R.id.list);
        shown = 0;
        for (int group = 0; group < symbols.groups.size(); group++) {
            for (int i = 0; i < 2; i++) {
                if (((SymbolGradeFragment.GradeGroup) symbols.groups.get(group)).groupId == symbolIds[i]) {
                    shown++;
                    assertEquals(1, symbols.adapter.getChildrenCount(group));
                    assertEquals(i == 0 ? "*" : "**",
                            ((TextView) symbols.adapter.getChildView(group, 0, true, null, list).findViewById(2131362596)).getText().toString());
                }
            }
        }
        assertEquals(2, shown);
    }

    @Test
    public void afterANewGroupChangingSymbolAndColourValuesStillRestartsTheMainScreen() {
        addGroup("4B");
        SymbolGradeFragment symbols = page(0);
        ExpandableListView list = symbols.getView().findViewById(android.R.id.list);
        click(symbols.adapter.getChildView(0, 0, false, null, list).findViewById(2131362588));
        fill(2131362363, "Top");
        ok();
        assertEquals("SimboloNota", result().getStringExtra("FRAGMENT"));
        assertTrue(result().getBooleanExtra("RESTART", false));

        ColorGradeFragment colours = page(3);
        list = colours.getView().findViewById(android.R.id.list);
        click(colours.adapter.getChildView(0, 0, false, null, list).findViewById(R.id.imgEditItem));
        Dialog valueDialog = dialog();
        click(valueDialog.findViewById(R.id.color_new_gc));
        pickFirstColour();
        ok(valueDialog);
        assertEquals("ColorNota", result().getStringExtra("FRAGMENT"));
        assertTrue(result().getBooleanExtra("RESTART", false));
    }

    /** Picks the grade type of that name in the column dialog. */
    private static void selectType(Dialog column, String name) {
        Spinner types = column.findViewById(R.id.spinnerGradeType);
        int position = 0;
        while (!types.getItemAtPosition(position).toString().startsWith(name + " ")) {
            position++;
        }
        select(column, R.id.spinnerGradeType, position);
    }
}
