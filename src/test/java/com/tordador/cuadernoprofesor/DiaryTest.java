/*
 * Robolectric tests drive the classroom diary through its views and dialogs. They check the
 * results by querying the app's database directly and by reading exported PDFs back as text. Each
 * test starts from Screens.main() and opens the diary from the options menu. It finds a tab's
 * fragment by class and finds dialog fragments by tag: events, events_groups, events_students,
 * exportPDF or datePicker. The helpers text, page, dialog, write and exportPdf are shared by all
 * the tests.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;
import static com.tordador.cuadernoprofesor.Screens.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings;
import com.tordador.cuadernoprofesor.activities.attached_files.AttachedFilesActivity;
import com.tordador.cuadernoprofesor.diarioaula.DiarioAulaTabsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.AttachedFilesAdapter;
import unnamed.DatabaseHelper;
import unnamed.DiaryEntry;
import unnamed.DiaryFragment;
import unnamed.DiaryStudentsFragment;
import unnamed.FileStorageHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /**
     * JUnit runs this after every test, failed ones too, so one test's sign-in and DatabaseHelper
     * instance do not reach the next.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    /**
     * Each argument is bound through String.valueOf, since rawQuery takes only String parameters;
     * text(main, sql, 42L) binds "42". The result is the first column of the first row, or null
     * when no row matches, and the deletion checks rely on that null.
     */
    private static String text(Activity activity, String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        // try-with-resources closes the cursor on return and also when getString throws.
        try (Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery(sql, params)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The diary of MainActivity's group, from the options menu. */
    private static DiarioAulaTabsActivity openDiary(MainActivity main) {
        // The cast fails the test with a ClassCastException if the menu item leads anywhere but
        // DiarioAulaTabsActivity.
        return (DiarioAulaTabsActivity) Screens.menu(main, R.id.menu_diary);
    }

    /**
     * Gives the first attached fragment of the given class. When none is attached, it throws an
     * AssertionError that names the class.
     */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * idle() comes first so that a DialogFragment whose show() was just called is committed before
     * findFragmentByTag runs. A tag with no fragment surfaces as a NullPointerException.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Writes text into the open entry dialog and presses OK. */
    private static void write(FragmentActivity activity, String tag, String text) {
        AlertDialog dialog = dialog(activity, tag);
        ((EditText) dialog.findViewById(R.id.entryText)).setText(text);
        // ok presses the positive button, but whether the dialog closes is decided by the dialog;
        // anEntryWithoutTextIsNotSaved relies on it staying open.
        ok(dialog);
    }

    /**
     * Reads the child straight from the adapter of group 0, so the group need not be expanded.
     */
    private static DiaryEntry entry(ExpandableListView list, int child) {
        return (DiaryEntry) list.getExpandableListAdapter().getChild(0, child);
    }

    /** Exports through the PDF dialog (no folder picked) and gives the text of the PDF. */
    private static String exportPdf(FragmentActivity activity, View button, String name) throws Exception {
        button.performClick();
        AlertDialog dialog = dialog(activity, "exportPDF");
        ((EditText) dialog.findViewById(R.id.diary_pdf_filename)).setText(name);
        ok(dialog);
        // With no folder picked, the file is expected in FileStorageHelper's export folder under
        // the typed name plus .pdf.
        File pdf = new File(new FileStorageHelper().getExportFolder(activity), name + ".pdf");
        assertTrue(pdf.exists());
        // The raw bytes go through Screens.pdfText and then shownText to give the text drawn on
        // the pages.
        return Screens.shownText(Screens.pdfText(Files.readAllBytes(pdf.toPath())));
    }

    /**
     * Checks the tab count and the second tab's title. It also checks that the group page carries
     * MainActivity's group id and shows that group's name from GROUPS.
     */
    @Test
    public void theDiaryOfTheSelectedGroupOpensFromTheMenuWithItsTwoTabs() {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);

        TabLayout tabs = diary.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_stats), tabs.getTabAt(1).getText().toString());
        DiaryFragment group = page(diary, DiaryFragment.class);
        assertEquals(main.groupId, group.groupId);
        String name = text(main, "SELECT NAME FROM GROUPS WHERE ID=?", main.groupId);
        assertEquals(name, ((TextView) group.getView().findViewById(R.id.tv_titulo_grupo)).getText().toString());
    }

    @Test
    public void groupDiaryEntriesAreAddedEditedOrderedAndDeleted() {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);
        DiaryFragment group = page(diary, DiaryFragment.class);
        View view = group.getView();
        ExpandableListView list = view.findViewById(R.id.exl);

        // Both entries go through the new-entry dialog tagged events, and the count read from
        // DIARY proves both were inserted.
        view.findViewById(R.id.btn_diary_new).performClick();
        write(diary, "events", "Fractions introduced");
        view.findViewById(R.id.btn_diary_new).performClick();
        write(diary, "events", "Quiz on fractions");
        assertEquals("2", text(main, "SELECT COUNT(*) FROM DIARY WHERE GROUPID=?", main.groupId));
        // Before the filter button is pressed, the first child is the older entry.
        assertEquals("Fractions introduced", entry(list, 0).text);

        // newest first
        view.findViewById(R.id.ii_diario_aula_filter).performClick();
        // The filter click stores order 1 under DIARO_AULA_ORDEN, and the list reorders so the
        // later entry comes first.
        assertEquals(1, PreferencesStore.getInstance(main).getInt("DIARO_AULA_ORDEN", 0));
        assertEquals("Quiz on fractions", entry(list, 0).text);

        // edit: a tap on the entry opens it
        list.expandGroup(0);
        // The id is captured before editing so that the update and the deletion are both checked
        // on this same row.
        long id = entry(list, 0).id;
        // performItemClick needs a flat position, so the packed position of group 0, child 0 is
        // converted first. A child of a collapsed group has no flat position, which is why the
        // group is expanded first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // A tap on an existing entry opens a dialog under the tag events_groups, not events.
        write(diary, "events_groups", "Quiz on fractions, marked");
        assertEquals("Quiz on fractions, marked", text(main, "SELECT TEXTO FROM DIARY WHERE ID=?", id));

        // delete, after confirming
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The delete button is reached through a child view built here by the adapter, since the
        // list has no laid-out rows.
        adapter.getChildView(0, 0, false, null, list).findViewById(R.id.deleteItem).performClick();
        ok();
        assertEquals(null, text(main, "SELECT TEXTO FROM DIARY WHERE ID=?", id));
        // One entry remains, so only the tapped row was removed.
        assertEquals("1", text(main, "SELECT COUNT(*) FROM DIARY WHERE GROUPID=?", main.groupId));
    }

    @Test
    public void theGroupDiaryIsExportedToPdfWithItsEntries() throws Exception {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);
        View view = page(diary, DiaryFragment.class).getView();
        view.findViewById(R.id.btn_diary_new).performClick();
        // One entry is written and then exported; the PDF text must contain it.
        write(diary, "events", "Field trip to the museum");

        String pdf = exportPdf(diary, view.findViewById(R.id.pdf_export_diary), "group-diary");
        assertTrue(pdf, pdf.contains("Field trip to the museum"));
    }

    @Test
    public void anEntryOfOneLongParagraphIsExportedToPdfWhole() throws Exception {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);
        View view = page(diary, DiaryFragment.class).getView();
        // Each copy of the sentence is 26 characters, so 400 copies trimmed give one paragraph of
        // 10,399 characters, far more than a line holds.
        String entry = "Field trip to the museum. ".repeat(400).trim();
        view.findViewById(R.id.btn_diary_new).performClick();
        write(diary, "events", entry);

        String pdf = exportPdf(diary, view.findViewById(R.id.pdf_export_diary), "long-entry");
        // The success toast shows that the export finished with the long paragraph.
        assertEquals(main.getString(R.string.pdf_creation_ok), ShadowToast.getTextOfLatestToast());
        // The paragraph wraps over many lines of the page.
        assertTrue(pdf, pdf.replace('\n', ' ').contains(entry));
    }

    @Test
    public void theGroupsPageOpensWhenTheCourseHasNoGroups() {
        MainActivity main = Screens.main();
        // The new course 2027-28 becomes active without any groups. The diary is then opened from
        // a MainActivity built after that change.
        Screens.addActiveCourse((ActivityAcademicSettings) Screens.menu(main, R.id.menu_academic), "2027-28");

        DiarioAulaTabsActivity diary = openDiary(Screens.main());
        View view = page(diary, DiaryFragment.class).getView();
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.rv_grupos)).getAdapter().getItemCount());
    }

    @Test
    public void aStudentIsPickedAndTheirDiaryKeptAndExported() throws Exception {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);
        ((TabLayout) diary.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        DiaryStudentsFragment students = page(diary, DiaryStudentsFragment.class);
        View view = students.getView();

        RecyclerView rows = view.findViewById(R.id.rvStudentsList);
        // RecyclerView creates no view holders until it is measured and laid out. The 400x1000 box
        // leaves room for the row at position 1.
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 1000);
        click(rows.findViewHolderForAdapterPosition(1).itemView);
        // studentId is read after the click, so it is the student just picked.
        long studentId = students.studentId;
        String name = text(main, "SELECT NAME FROM STUDENT WHERE ID=?", studentId);
        assertTrue(((TextView) view.findViewById(R.id.tvSelEstudiante)).getText().toString().contains(name));

        view.findViewById(R.id.btNewEvent).performClick();
        // Student entries use the events_students dialog and are stored in DIARY_STUDENTS under
        // both the student and the group.
        write(diary, "events_students", "Helped a classmate");
        assertEquals("Helped a classmate", text(main, "SELECT TEXTO FROM DIARY_STUDENTS WHERE STUDENTID=? AND GROUPID=?", studentId, main.groupId));

        // The student PDF comes from the ibPDF button and must contain the student's name as well
        // as the entry.
        String pdf = exportPdf(diary, view.findViewById(R.id.ibPDF), "student-diary");
        assertTrue(pdf, pdf.contains("Helped a classmate"));
        assertTrue(pdf, pdf.contains(name));
    }

    @Test
    public void aFileAttachedToTheGroupDiaryIsStoredListedOpenedRenamedAndDeleted() throws Exception {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);
        page(diary, DiaryFragment.class).getView().findViewById(R.id.ii_attached_files).performClick();
        AttachedFilesActivity files = (AttachedFilesActivity) Screens.next(diary);

        // the document picker hands back a text file
        File picked = new File(main.getFilesDir(), "downloads/plan.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "Lesson plan".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(main, "com.tordador.cuadernoprofesor.fileprovider", picked);
        files.findViewById(R.id.addFileButton).performClick();
        // The add button must start ACTION_OPEN_DOCUMENT for a result. receiveResult then hands
        // back the URI as the user's pick.
        Intent picker = shadowOf(files).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        // The stored name only has to end with plan.txt, and the copy under getFilesDir must hold
        // the same bytes as the picked file.
        String stored = text(main, "SELECT FILENAME FROM ATTACHED_FILES_DIARY WHERE GROUPID=?", main.groupId);
        assertTrue(stored, stored.endsWith("plan.txt"));
        assertEquals("Lesson plan", new String(Files.readAllBytes(new File(main.getFilesDir(), stored).toPath()), StandardCharsets.UTF_8));
        AttachedFilesAdapter adapter = files.adapter;
        // The adapter's list is filled later, so the test waits until it has a row before checking
        // the count.
        waitFor("the file's row", () -> adapter.getItemCount() != 0);
        assertEquals(1, adapter.getItemCount());
        assertEquals(stored, adapter.getCurrentList().get(0).getFileName());

        RecyclerView list = files.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;

        // open: a tap on the row hands the stored copy to a viewer
        row.performClick();
        // The tap must start ACTION_VIEW on a URI whose last segment is the stored name, with read
        // permission granted to the viewer.
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(stored, view.getData().getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // rename, from the row's menu
        row.findViewById(R.id.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the edit item. The rename dialog it opens
        // is then read back as the latest dialog.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.adlg_ml_input)).setText("Term plan.txt");
        ok(rename);
        // After renaming, FILENAME holds exactly the typed name.
        assertEquals("Term plan.txt", text(main, "SELECT FILENAME FROM ATTACHED_FILES_DIARY WHERE GROUPID=?", main.groupId));

        // delete, from the row's menu of the screen opened again
        files.finish();
        page(diary, DiaryFragment.class).getView().findViewById(R.id.ii_attached_files).performClick();
        AttachedFilesActivity again = (AttachedFilesActivity) Screens.next(diary);
        waitFor("the file's row", () -> again.adapter.getItemCount() != 0);
        list = again.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        row = list.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.menuButton).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
        idle();
        assertEquals(null, text(main, "SELECT FILENAME FROM ATTACHED_FILES_DIARY WHERE GROUPID=?", main.groupId));
        // Deletion removes the database row and also the file at the path stored before renaming.
        assertFalse(new File(main.getFilesDir(), stored).exists());
    }

    @Test
    public void theEntryAndPdfDialogsOutliveTurningTheDevice() throws Exception {
        MainActivity main = Screens.main();
        shadowOf(main).clickMenuItem(R.id.menu_diary);
        idle();
        // The diary is built through an ActivityController from the intent MainActivity started,
        // because recreate() needs a controller. Each dialog is opened, then the activity is
        // recreated, then the dialog is found again by tag and used.
        ActivityController<DiarioAulaTabsActivity> diary = Robolectric.buildActivity(DiarioAulaTabsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        page(diary.get(), DiaryFragment.class).getView().findViewById(R.id.btn_diary_new).performClick();
        idle();
        diary.recreate();
        write(diary.get(), "events", "Written after turning");
        // A count of exactly one proves the recreated dialog saved the entry once.
        assertEquals("1", text(main, "SELECT COUNT(*) FROM DIARY WHERE GROUPID=? AND TEXTO=?", main.groupId, "Written after turning"));

        page(diary.get(), DiaryFragment.class).getView().findViewById(R.id.pdf_export_diary).performClick();
        idle();
        diary.recreate();
        AlertDialog dialog = dialog(diary.get(), "exportPDF");
        ((EditText) dialog.findViewById(R.id.diary_pdf_filename)).setText("turned");
        ok(dialog);
        assertTrue(new File(new FileStorageHelper().getExportFolder(diary.get()), "turned.pdf").exists());
    }

    /** Picks the day in the date picker that is open and presses its OK. */
    private static void pickDate(FragmentActivity activity, int year, int month, int day) {
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        // The day is set as a tap on it would set it. The month is zero-based, so 0 is January.
        picker.onDayOfMonthSelected(year, month, day);
        click(picker.getView().findViewById(R.id.mdtp_ok));
    }

    @Test
    public void aDatePickedAfterTurningTheDeviceIsTaken() {
        MainActivity main = Screens.main();
        shadowOf(main).clickMenuItem(R.id.menu_diary);
        idle();
        ActivityController<DiarioAulaTabsActivity> diary = Robolectric.buildActivity(DiarioAulaTabsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        page(diary.get(), DiaryFragment.class).getView().findViewById(R.id.btn_diary_new).performClick();
        // Tapping TextView01 in the entry dialog opens the picker that pickDate finds under the
        // tag datePicker.
        click(dialog(diary.get(), "events").findViewById(R.id.TextView01));
        diary.recreate();
        // The date is picked in the picker rebuilt by recreate and must still reach the entry
        // dialog.
        pickDate(diary.get(), 2024, 0, 15);
        write(diary.get(), "events", "Dated after turning");
        // FECHA is checked only by its prefix, and month 0 appears there as 01.
        assertTrue(text(main, "SELECT FECHA FROM DIARY WHERE TEXTO=?", "Dated after turning").startsWith("2024-01-15"));

        page(diary.get(), DiaryFragment.class).getView().findViewById(R.id.pdf_export_diary).performClick();
        // diary_pdf_start opens the picker for the export's start date. After recreate, the field
        // must show the picked date formatted by DateUtils.formatShortDate.
        click(dialog(diary.get(), "exportPDF").findViewById(R.id.diary_pdf_start));
        diary.recreate();
        pickDate(diary.get(), 2024, 0, 15);
        assertEquals(new unnamed.DateUtils().formatShortDate(new unnamed.DateUtils().createDate(2024, 0, 15)),
                ((TextView) dialog(diary.get(), "exportPDF").findViewById(R.id.diary_pdf_start)).getText().toString());
    }

    @Test
    public void anEntryWithoutTextIsNotSaved() {
        MainActivity main = Screens.main();
        DiarioAulaTabsActivity diary = openDiary(main);
        page(diary, DiaryFragment.class).getView().findViewById(R.id.btn_diary_new).performClick();
        // Text made only of spaces counts as empty: the dialog stays open, the diary_entry_empty
        // toast shows and no row is inserted.
        write(diary, "events", "   ");

        assertTrue(dialog(diary, "events").isShowing());
        assertEquals(main.getString(R.string.diary_entry_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(main, "SELECT COUNT(*) FROM DIARY WHERE GROUPID=?", main.groupId));
    }
}
