/*
 * Drives the import screen end to end under Robolectric. Each test opens the screen from the main
 * screen's menu and answers the shadowed file or folder picker. It then maps columns in the
 * preview dialog, reads the file, and checks the report dialog and the STUDENT and STUDENT_GROUP
 * rows. The helpers must run in the order pick, map, read: map presses the button that previews
 * the chosen file, and read uses the columns chosen there. The database singleton and the Firebase
 * sign-in persist across tests, so tearDown resets both. Photo import goes through PhotoFolder,
 * which serves a temporary folder as a document tree.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.activities.ImportActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.DatabaseHelper;
import unnamed.SchoolSpinnerHelper;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Authority under which PhotoFolder is registered in the photo test; the tree and document
     * URIs are built on it, so the resolver sends their queries to that provider.
     */
    private static final String DOCUMENTS = "com.tordador.cuadernoprofesor.test.documents";

    /**
     * Gives each test its own files, removed after it, so CSVs and the photo folder never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // DatabaseHelper is reached through getInstance everywhere; resetting drops the instance
        // this test wrote students into, so the next test gets a new one.
        DatabaseHelper.resetInstance();
        // Clears any Firebase sign-in so each test starts signed out.
        FirebaseAuth.getInstance().signOut();
    }

    private static ImportActivity open() {
        // Reaches the import screen the way a user does, through the main screen's menu; the cast
        // fails if that menu item starts another activity.
        return (ImportActivity) Screens.menu(Screens.main(), R.id.menu_import);
    }

    /**
     * Writes the text in the given charset, so a test can hand the importer ISO-8859-1 or UTF-8
     * bytes; the file name is what the screen later shows as the chosen file.
     */
    private File csv(String name, String text, Charset charset) throws IOException {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    /** Chooses the file in the document picker that the find button opens. */
    private static void pick(ImportActivity screen, File file) {
        click(screen.findViewById(R.id.ImportActivity_button_find));
        // Clicking find only records a started activity in Robolectric; the picker intent is taken
        // from that record and answered at once with a file URI, as the system picker would
        // return.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Confirms find opens the single-document picker, not the folder picker the photo import
        // uses.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Runs posted main-looper work so the result's UI updates, such as the file name, are done
        // before the caller checks them.
        idle();
    }

    /** Shows the file and maps its columns, in order, to the fields named. */
    private static TableLayout map(ImportActivity screen, int... fields) {
        // The import button opens the preview dialog, whose table's first row holds one clickable
        // label per file column, from child 1 on; child 0 is skipped.
        click(screen.findViewById(R.id.ImportActivity_button_import));
        Dialog preview = ShadowDialog.getLatestDialog();
        TableLayout table = preview.findViewById(R.id.importpreview_csvtable);
        TableRow labels = (TableRow) table.getChildAt(0);
        for (int column = 0; column < fields.length; column++) {
            click(labels.getChildAt(column + 1));
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            String field = screen.getString(fields[column]);
            // The shadowed popup is never drawn, so the item whose title matches the wanted field
            // is fired through its listener directly. If no title matches, the column stays
            // unmapped and nothing fails here.
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if (field.contentEquals(item.getTitle())) {
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                }
            }
        }
        // The fields chosen in the popups are what read later imports by; idle lets the dismissal
        // run before the caller compares against the latest dialog.
        preview.dismiss();
        idle();
        // Returned after dismissal so tests can still read its cells.
        return table;
    }

    private static String cell(TableLayout table, int row, int column) {
        // Each cell holds a text1 TextView; row 0 is the label row, so the file's first line is
        // row 1 and its first data line row 2, and file column c sits at child c + 1.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Reads the file and waits for the import, which runs as a task, to report. */
    private static String read(ImportActivity screen) {
        // The import runs as a task, so the click alone shows nothing yet; keeping the current
        // latest dialog lets waitFor notice when the report replaces it.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.ImportActivity_button_readfile));
        waitFor("the import's report", () -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).getText().toString();
    }

    private static Cursor query(Activity activity, String sql, String... args) {
        // Queries the DatabaseHelper instance the screen writes to, so the rows seen are the ones
        // the import just made.
        return DatabaseHelper.getInstance(activity).getDatabase().rawQuery(sql, args);
    }

    @Test
    public void aCsvWithAccentsAndAHeaderRowImportsItsStudentsAndContactsIntoTheChosenGroup() throws IOException {
        ImportActivity screen = open();
        // Semicolon-separated with a header row and written in ISO-8859-1, so the accented letters
        // only come back intact if the importer decodes that charset.
        File file = csv("alumnos.csv", "Nombre;Apellidos;Código;Madre\n"
                + "Álvaro;Núñez Peña;A1;María Peña\n"
                + "Zoë;Müller;B2;Inés Müller\n", Charset.forName("ISO-8859-1"));
        pick(screen, file);
        assertEquals("alumnos.csv", ((TextView) screen.findViewById(R.id.ImportActivity_text_filename)).getText().toString());

        // Maps the four file columns in order: name, surname, code, first contact's name.
        TableLayout preview = map(screen, R.string.Common_text_name, R.string.Common_text_surname,
                R.string.Common_text_code, R.string.ImportActivity_text_contact1_name);
        // Row 1 is the file's header line; column 3 is its third field, Código, which the preview
        // shows upper-cased. Row 2, column 2 is the first student's surname.
        assertEquals("CÓDIGO", cell(preview, 1, 3));
        assertEquals("Núñez Peña", cell(preview, 2, 2));
        // Students go into whatever group the spinner shows by default; its id is read before the
        // import for the STUDENT_GROUP check.
        long groupId = new SchoolSpinnerHelper().getSelectedId((Spinner) screen.findViewById(R.id.ImportActivity_group_spinner));
        // Taken before reading, so the check is on the difference, not on students the starting
        // database already holds.
        long students = count("SELECT COUNT(*) FROM STUDENT");

        String report = read(screen);

        // Builds the expected report by filling the format's three placeholders with 2, 0 and 0,
        // for two imported rows and none in the other two counts.
        assertEquals(screen.getString(R.string.ImportActivity_text_format_import_report).replace("%1$s", "2").replace("%2$s", "0").replace("%3$s", "0"), report);
        assertEquals(students + 2, count("SELECT COUNT(*) FROM STUDENT"));
        // A1 is looked up by code; the ASCII columns hold accent-stripped copies, so Álvaro
        // becomes Alvaro and Núñez Peña becomes Nunez Pena.
        try (Cursor c = query(screen, "SELECT ID, NAME, SURNAME, NAME_ASCII, SURNAME_ASCII, CONTACT1_NAME FROM STUDENT WHERE CODE=?", "A1")) {
            assertTrue(c.moveToFirst());
            assertEquals("Álvaro", c.getString(1));
            assertEquals("Núñez Peña", c.getString(2));
            assertEquals("Alvaro", c.getString(3));
            assertEquals("Nunez Pena", c.getString(4));
            assertEquals("María Peña", c.getString(5));
            // The student is linked to the chosen group once per term the spinner's query lists,
            // so this pair has exactly as many STUDENT_GROUP rows as there are terms.
            long terms = count("SELECT COUNT(*) FROM (" + new SchoolSpinnerHelper().getTermsQuery() + ")");
            assertTrue(terms > 0);
            assertEquals(terms, count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE STUDENTID=? AND GROUPID=?", c.getString(0), String.valueOf(groupId)));
        }
        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT WHERE NAME=? AND SURNAME=? AND CODE=?", "Zoë", "Müller", "B2"));
        // After an import the screen's result carries REFRESH set to true.
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("REFRESH", false));
    }

    @Test
    public void theContactsModeImportsTheStudentsOfACommaSeparatedUtf8File() throws IOException {
        ImportActivity screen = open();
        // Contacts mode still adds students; this file is comma-separated and UTF-8, unlike the
        // first test's.
        click(screen.findViewById(R.id.ImportActivity_radio_contacts));
        pick(screen, csv("contacts.csv", "Nombre,Apellidos\nÁlvaro,Núñez\n", StandardCharsets.UTF_8));
        map(screen, R.string.Common_text_name, R.string.Common_text_surname);
        long students = count("SELECT COUNT(*) FROM STUDENT");

        String report = read(screen);

        assertEquals(screen.getString(R.string.ImportActivity_text_format_import_report).replace("%1$s", "1").replace("%2$s", "0").replace("%3$s", "0"), report);
        assertEquals(students + 1, count("SELECT COUNT(*) FROM STUDENT"));
        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT WHERE NAME=? AND SURNAME=?", "Álvaro", "Núñez"));
    }

    @Test
    public void aCsvWithoutANameOrSurnameColumnIsRefused() throws IOException {
        ImportActivity screen = open();
        pick(screen, csv("codes.csv", "Código;Email\nA1;alvaro@example.com\n", StandardCharsets.UTF_8));
        map(screen, R.string.Common_text_code, R.string.Common_text_email);
        long students = count("SELECT COUNT(*) FROM STUDENT");

        // No waiting: the refusal dialog comes straight from the click, before any import task,
        // and the student count stays the same.
        click(screen.findViewById(R.id.ImportActivity_button_readfile));

        assertEquals(screen.getString(R.string.ImportActivity_text_select_columns), dialogMessage());
        assertEquals(students, count("SELECT COUNT(*) FROM STUDENT"));
    }

    @Test
    public void withoutAFileTheScreenAsksForOne() {
        ImportActivity screen = open();
        // Both the import and the read button check for a chosen file first and answer with the
        // same toast; reset clears the first one so the second assertion sees a new toast.
        click(screen.findViewById(R.id.ImportActivity_button_import));
        assertEquals(screen.getString(R.string.ImportActivity_message_file_empty), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(screen.findViewById(R.id.ImportActivity_button_readfile));
        assertEquals(screen.getString(R.string.ImportActivity_message_file_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCsvFileOpenedInTheAppComesInThroughTheFileExtra() throws IOException {
        // A CSV opened from outside reaches the screen as a path in the FILE extra, with no picker
        // involved.
        File file = csv("group.csv", "Nombre;Apellidos\nÁlvaro;Núñez\n", StandardCharsets.UTF_8);
        // Starts the main screen first, as the menu path in the other tests does, then starts the
        // import screen directly.
        Screens.main();
        ImportActivity screen = (ImportActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class).putExtra("FILE", file.getPath()));
        assertEquals("group.csv", ((TextView) screen.findViewById(R.id.ImportActivity_text_filename)).getText().toString());
        // The code reads the character set from the spinner it calls dateFormatSpinner: UTF-8
        ((Spinner) screen.findViewById(R.id.ImportActivity_dateformat_spinner)).setSelection(0);
        // No columns are mapped; only the preview is checked. Row 2, column 1 is the first data
        // line's first field, decoded as UTF-8.
        TableLayout preview = map(screen);
        assertEquals("Álvaro", cell(preview, 2, 1));
    }

    @Test
    public void withoutAnActiveGroupNothingIsImported() throws IOException {
        MainActivity main = Screens.main();
        // Marks every CURSO row inactive, leaving no active group to place students in.
        DatabaseHelper.getInstance(main).getDatabase().execSQL("UPDATE CURSO SET ACTIVO=0");
        // Opened only after the update, so the screen starts without an active group.
        ImportActivity screen = (ImportActivity) Screens.menu(main, R.id.menu_import);
        pick(screen, csv("alumnos.csv", "Nombre;Apellidos\nÁlvaro;Núñez\n", StandardCharsets.UTF_8));
        map(screen, R.string.Common_text_name, R.string.Common_text_surname);
        long students = count("SELECT COUNT(*) FROM STUDENT");

        click(screen.findViewById(R.id.ImportActivity_button_readfile));

        // Like the missing-column case, the refusal comes straight from the click and nothing is
        // inserted.
        assertEquals(screen.getString(R.string.ImportActivity_text_no_group), dialogMessage());
        assertEquals(students, count("SELECT COUNT(*) FROM STUDENT"));
    }

    @Test
    public void photosNamedByCodeLandOnTheirStudents() throws IOException {
        ImportActivity screen = open();
        // Two students inserted directly with codes A1 and B2; the same ContentValues is reused,
        // each put overwriting the previous value.
        ContentValues values = new ContentValues();
        values.put("NAME", "Álvaro");
        values.put("SURNAME", "Núñez");
        values.put("CODE", "A1");
        long alvaro = DatabaseHelper.getInstance(screen).insertRow("STUDENT", values);
        values.put("NAME", "Zoë");
        values.put("SURNAME", "Müller");
        values.put("CODE", "B2");
        long zoe = DatabaseHelper.getInstance(screen).insertRow("STUDENT", values);
        // Files are named by code; C3.jpg matches no student, and each file has a different byte
        // count so the copy can be checked by size.
        File folder = tmp.newFolder("photos");
        Files.write(new File(folder, "A1.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(folder, "B2.png").toPath(), new byte[]{4, 5});
        Files.write(new File(folder, "C3.jpg").toPath(), new byte[]{6});
        // The provider reads this static field on every query, so it must be set before the screen
        // queries the tree.
        PhotoFolder.root = folder;
        // Registers PhotoFolder under DOCUMENTS, so DocumentsContract queries on the tree reach
        // it.
        Robolectric.setupContentProvider(PhotoFolder.class, DOCUMENTS);
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "photos");
        // The provider only answers queries; each file's bytes are registered with the shadow
        // resolver under its document URI, so opening that URI returns them.
        for (File photo : folder.listFiles()) {
            shadowOf(screen.getContentResolver()).registerInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, photo.getName()),
                    new java.io.ByteArrayInputStream(Files.readAllBytes(photo.toPath())));
        }

        // Photos-only mode hides the students layout.
        click(screen.findViewById(R.id.ImportActivity_photos_only));
        assertEquals(View.GONE, screen.findViewById(R.id.ImportActivity_layout_layout_students).getVisibility());
        click(screen.findViewById(R.id.ImportActivity_button_import_photos));
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The photo button asks for a folder, not a single file.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The screen shows the chosen folder's name as the provider reports it.
        assertEquals("photos", ((TextView) screen.findViewById(R.id.ImportActivity_text_directory)).getText().toString());
        // The assertions follow the click directly, so the photo copy has finished by the time the
        // click returns.
        click(screen.findViewById(R.id.ImportActivity_button_readfile));

        // Each photo is copied into the app's files folder under its own name, and the student's
        // PHOTO holds that file's URI; A1.jpg keeps its 3 bytes.
        assertEquals(Uri.fromFile(new File(screen.getFilesDir(), "A1.jpg")).toString(), photo(screen, alvaro));
        assertEquals(Uri.fromFile(new File(screen.getFilesDir(), "B2.png")).toString(), photo(screen, zoe));
        assertEquals(3, new File(screen.getFilesDir(), "A1.jpg").length());
    }

    private static String photo(Activity activity, long studentId) {
        // Reads one student's PHOTO; moveToFirst's result is not checked, so an unknown id
        // surfaces from getString rather than as a failed assertion.
        try (Cursor c = query(activity, "SELECT PHOTO FROM STUDENT WHERE ID=?", String.valueOf(studentId))) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void theDriveSheetButtonAsksForTheGoogleSignInFirstAndThePickerReturnWithoutItStopsThere() {
        ImportActivity screen = open();
        // The Drive sheet button first starts Google sign-in for a result, recognised here by its
        // action.
        click(screen.findViewById(R.id.ImportActivity_button_select));
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Builds the view intent a browser sends back from the sheet picker, limited to this
        // package; the manifest must route it to the import screen.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://picker2.app.example/Marks/sheet123"));
        back.setPackage(screen.getPackageName());
        android.content.pm.ResolveInfo handler = screen.getPackageManager().resolveActivity(back, 0);
        assertEquals(ImportActivity.class.getName(), handler.activityInfo.name);
        // Starting the import screen with it while no Google account is signed in makes the screen
        // report that Drive is not signed in.
        Screens.start(back.setClassName(screen, handler.activityInfo.name));
        // The message does not show at once, so the test waits until a dialog is showing.
        waitFor("the Drive message", () -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogMessage().startsWith("Not signed in to Google Drive"));
    }

    /** A folder of the device that the system's folder picker hands over as a document tree (its files' contents are registered with the content resolver). */
    public static class PhotoFolder extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before any
         * query reaches the provider.
         */
        static File root;

        @Override
        public boolean onCreate() {
            // Nothing to prepare: every answer is computed from root on each call.
            return true;
        }

        /**
         * Maps a document id back to a file: the root's own name means the folder, and any other
         * id is a file directly inside it, so nested folders are not served.
         */
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return id.equals(root.getName()) ? root : new File(root, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI ending in children asks for the folder's listing, as a child-documents query
            // on the tree does; anything else asks for the one document it names.
            boolean children = uri.getPathSegments().get(uri.getPathSegments().size() - 1).equals("children");
            // Lists every file in root, C3.jpg included.
            File[] files = children ? root.listFiles() : new File[]{file(uri)};
            for (File f : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Fills only the columns it knows, in the order asked; any other requested
                    // column is null.
                    switch (projection[i]) {
                        case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                            // The root reports its folder name as its id so file() maps it back to
                            // root; files report their bare names.
                            row[i] = f.equals(root) ? root.getName() : f.getName();
                            break;
                        case DocumentsContract.Document.COLUMN_DISPLAY_NAME:
                            row[i] = f.getName();
                            break;
                        case DocumentsContract.Document.COLUMN_MIME_TYPE:
                            // Every file that is not a folder reports a generic image type,
                            // whatever its extension.
                            row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "image/*";
                            break;
                        default:
                            row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The import only queries this provider, so getType and the write methods report that
            // nothing was found or changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
