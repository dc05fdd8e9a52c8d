/*
 * Lets a user pick a CSV of students, preview it, map its columns to student fields and import the
 * rows into the STUDENT, STUDENT_GROUP and CELL tables for one group. It also attaches photo files
 * to students whose CODE equals a file's base name. A CSV arrives from a local picker, from the
 * intent's FILE extra, or as a Drive download named by the intent's Uri, and every route ends in
 * loadCsvFile, which sets csvPath. Column choices made in the preview popup are kept in columnMap
 * and the index fields, which importRow reads later. The import runs in ImportTask off the main
 * thread, and it posts every UI change back with runOnUiThread before showImportReport lists the
 * inserted, updated and rejected rows.
 */
package com.tordador.cuadernoprofesor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.csvreader.CsvReader;
import com.tordador.cuadernoprofesor.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppUtils;
import unnamed.ContextWrapperFactory;
import unnamed.DatabaseHelper;
import unnamed.DriveFileDownloader;
import unnamed.DriveServiceHelper;
import unnamed.FileStorageHelper;
import unnamed.Logger;
import unnamed.PremiumInterface;
import unnamed.PreferencesStore;
import unnamed.SchoolSpinnerHelper;
import unnamed.StringUtils2;

/**
 * Most fields are public and shared between the listeners wired in onCreate and the background
 * import, so their values at the moment ImportTask starts decide what gets imported.
 */
public class ImportActivity extends AppCompatActivity implements PremiumInterface {
    /**
     * onActivityResult compares request codes against the literal values 4 and 5, so these numbers
     * must stay in step with it.
     */
    private static final int REQUEST_CODE_IMPORT_FILE = 4;
    private static final int REQUEST_CODE_IMPORT_PHOTOS = 5;
    /**
     * Result code for the Google sign-in screen; onActivityResult passes the returned intent to
     * handleSignInResult.
     */
    private static final int REQUEST_CODE_DRIVE_SIGN_IN = 1000;
    /**
     * Display labels of the target fields, read from string resources in onCreate. A menu choice
     * is matched to a field by comparing the menu title with these strings, so two labels with
     * identical text would always resolve to whichever comes first in mapColumnFromMenu's chain.
     */
    public String nameColumnLabel;
    public String surnameColumnLabel;
    public String emailColumnLabel;
    public String dobColumnLabel;
    public String telColumnLabel;
    public String codeColumnLabel;
    public String notesColumnLabel;
    public String contact1NameLabel;
    public String contact1TelLabel;
    public String contact1EmailLabel;
    public String contact2NameLabel;
    public String contact2TelLabel;
    public String contact2EmailLabel;
    public String contact1RelationLabel;
    public String otherLabel;
    /**
     * ignoredLabel is also the fallback for any menu title that matches none of the other labels.
     */
    public String ignoredLabel;
    /**
     * Copied from the update checkbox just before ImportTask starts and read by importRow on the
     * background thread; it decides whether existing students are rewritten or only reported as
     * duplicates.
     */
    public boolean updateExisting = false;
    /**
     * photoRoot is set only when the picker returns a document tree. photoDirectory holds either
     * that tree's display name or a resolved file-system path, and a non-null value is what
     * switches photo lookup on during import.
     */
    public String photoDirectory = null;
    public DocumentFile photoRoot = null;
    /**
     * Column positions chosen for each field, -1 while unmapped. mapColumnFromMenu sets them and
     * unmapColumn resets them using the same label pairing, and importRow reads columns only
     * through these fields. hasColumnMapping needs name or surname set before any import other
     * than mode 3.
     */
    public int nameColumnIndex = -1;
    public int surnameColumnIndex = -1;
    public int emailColumnIndex = -1;
    public int dobColumnIndex = -1;
    public int telColumnIndex = -1;
    public int codeColumnIndex = -1;
    public int notesColumnIndex = -1;
    public int contact1NameIndex = -1;
    public int contact1EmailIndex = -1;
    public int contact1TelIndex = -1;
    public int contact1Tel2Index = -1;
    public int contact2NameIndex = -1;
    public int contact2EmailIndex = -1;
    public int contact2TelIndex = -1;
    public int contact1RelationIndex = -1;
    public int otherIndex = -1;
    /**
     * Column position (Integer) to the label assigned to it. It lives on the activity, so a
     * mapping survives closing and reopening the preview, and nothing in this class clears it when
     * another file is loaded.
     */
    public HashMap columnMap = new HashMap();
    /**
     * Only a single boolean preference is read from it, and that value chooses which file picker
     * the find button starts.
     */
    public PreferencesStore driveHelper;
    public Button importButton;
    public TextView titleText;
    public TextView subtitleText;
    public TextView helpText;
    public TextView summaryText;
    public TextView emptyText;
    public LinearLayout optionsLayout;
    public LinearLayout mappingLayout;
    public RadioGroup formatGroup;
    public CheckBox firstRowCheck;
    public Spinner separatorSpinner;
    public Spinner dateFormatSpinner;
    /**
     * Cleared only by the find button. While it is true, onResume downloads any Drive file named
     * in the intent's Uri.
     */
    public boolean firstLoad = true;
    /**
     * Path that previews and the import reopen. setCsvFile sets it, and both buttons refuse to act
     * while it is empty.
     */
    public String csvPath = null;

    /**
     * Resolves the sign-in intent asynchronously. Success builds the Drive client and opens the
     * picker; failure is only logged.
     */
    public final void handleSignInResult(Intent result) {
        Logger.debug("handleSignInResult: Signed in as " + result);
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(this::handleSignedInAccount)
                .addOnFailureListener(ImportActivity::onSignInFailure);
    }

    /**
     * Runs when sign-in succeeds. It builds an authenticated Drive client for the chosen account,
     * stores it for reuse and then opens the picker.
     */
    private void handleSignedInAccount(GoogleSignInAccount googleAccount) {
        Logger.info("handleSignInResult: Signed in as " + googleAccount.getEmail());
        // The credential asks for a single OAuth scope and is bound to the signed-in account, so
        // the Drive client acts as that user.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(googleAccount.getAccount());
        // The root URL comes from a string resource, and the client uses a plain HTTP transport
        // with Gson for JSON.
        Drive googleDriveService = new Drive.Builder(
                new NetHttpTransport(),
                new GsonFactory(),
                credential)
                .setRootUrl(getString(R.string.drive_root_url))
                .setApplicationName("Teacher Gradebook")
                .build();
        // Stored as the shared instance, which lets onRadioOptionSelected skip sign-in on later
        // taps.
        DriveServiceHelper.setInstance(new DriveServiceHelper(this, googleDriveService, AppUtils.getGoogleApiKey()));
        openWebPicker();
    }

    /**
     * Static, so it can be passed as a method reference without capturing the activity. It only
     * logs and shows nothing to the user.
     */
    public static void onSignInFailure(Exception e) {
        Logger.error("handleSignInResult", "handleSignInResult: Unable to sign in. " + e.getMessage(), e);
        String LOG_TAG = "";
        AppUtils.logError(Log.ERROR, LOG_TAG, e);
    }

    /**
     * Used by the select button with the raw option. Checking that option first fires its
     * listener, so the form switches to show-file mode before sign-in or the picker starts.
     */
    private void onRadioOptionSelected(RadioButton button, View view) {
        button.setChecked(true);
        // Without a Drive client, the Google sign-in comes first; handleSignedInAccount then opens the picker.
        if (DriveServiceHelper.getInstance() == null) {
            startActivityForResult(GoogleSignIn.getClient(this, AppUtils.buildGoogleSignInOptions(this)).getSignInIntent(), REQUEST_CODE_DRIVE_SIGN_IN);
        } else {
            openWebPicker();
        }
    }

    /**
     * Opens an external page with ACTION_VIEW and does not wait for a result. A Uri that later
     * arrives in the launching intent is processed by onResume.
     */
    public final void openWebPicker() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://picker2.app.example/"));
        startActivity(intent);
    }

    /**
     * Reveals the progress layout. Any failure, such as the view not being found, is swallowed so
     * a missing overlay never stops a download or import.
     */
    public final void showProgress() {
        try {
            View progressRoot = findViewById(R.id.ImportActivity_layout_progress);
            progressRoot.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the base context with the stored locale before the activity uses it, so resources
     * resolve in that language. If the helper returns null, the unwrapped context is used.
     */
    @Override
    public void attachBaseContext(Context context) {
        Context wrapped = AppUtils.applyStoredLocale(context, new ContextWrapperFactory());
        super.attachBaseContext(wrapped != null ? wrapped : context);
    }

    /**
     * Dispatches picker and sign-in results by request code. Each branch acts only on RESULT_OK,
     * so a cancelled picker leaves the current file and photo choice untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A CSV chosen with the text picker: only a Uri is known, so loadCsvFile takes the name
        // from it and copies its content.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    loadCsvFile(null, uri);
                }
            }
        }
        // Photo directory chosen. When AppUtils.isEnabledByDefault is true the result is a
        // document tree kept in photoRoot, and photoDirectory holds only its display name.
        // Otherwise the helper resolves a path and photoRoot keeps its previous value.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            if (AppUtils.isEnabledByDefault()) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    photoRoot = DocumentFile.fromTreeUri(getActivityContext(), treeUri);
                    if (photoRoot != null) {
                        photoDirectory = photoRoot.getName();
                    }
                }
            } else {
                FileStorageHelper fsH = new FileStorageHelper();
                String directory = fsH.getPathFilePickerData2(getActivityContext(), data, false);
                if (directory != null) {
                    photoDirectory = directory;
                }
            }
            // The label is refreshed only when a directory was obtained, so a failed resolution
            // keeps showing the previous one.
            if (photoDirectory != null) {
                TextView photoText = findViewById(R.id.ImportActivity_text_directory);
                photoText.setText(photoDirectory);
            }
        }
        // Result of the helper's picker under request code 100. It is resolved to a path, and both
        // the path and a file Uri are passed so setCsvFile has a fallback if copying fails.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            FileStorageHelper fsH = new FileStorageHelper();
            String dbFilePath = fsH.getPathFromIntent(getActivityContext(), data);
            if (dbFilePath != null) {
                Uri uri = Uri.fromFile(new File(dbFilePath));
                loadCsvFile(dbFilePath, uri);
            }
        }
        // A sign-in result without data is only logged and the picker is not opened.
        if (requestCode == REQUEST_CODE_DRIVE_SIGN_IN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                handleSignInResult(data);
            } else {
                Logger.warn("onActivityResult REQUEST_CODE_DRIVE_SIGN_IN data=NULL");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the form and wires its listeners. Nothing is imported here, except that a FILE extra
     * in the intent is loaded as the current CSV.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        // Each label names the field that importRow fills from the column mapped to it
        nameColumnLabel = getString(R.string.Common_text_name);
        surnameColumnLabel = getString(R.string.Common_text_surname);
        emailColumnLabel = getString(R.string.ImportActivity_text_surname2);
        dobColumnLabel = getString(R.string.Common_text_code);
        telColumnLabel = getString(R.string.Common_text_email);
        codeColumnLabel = getString(R.string.Common_text_birthdate);
        notesColumnLabel = getString(R.string.Common_text_phone);
        contact1NameLabel = getString(R.string.ImportActivity_text_contact1_name);
        contact1TelLabel = getString(R.string.ImportActivity_text_contact1_email);
        contact1EmailLabel = getString(R.string.ImportActivity_text_contact1_phone);
        contact2NameLabel = getString(R.string.ImportActivity_text_contact1_phone2);
        contact2TelLabel = getString(R.string.ImportActivity_text_contact2_name);
        contact2EmailLabel = getString(R.string.ImportActivity_text_contact2_email);
        contact1RelationLabel = getString(R.string.ImportActivity_text_contact2_phone);
        otherLabel = getString(R.string.ImportActivity_text_contact2_phone2);
        ignoredLabel = getString(R.string.Common_text_notes);
        // This runs after setContentView because loadCsvFile looks up the file-name and warning
        // views. The extra carries only a path, so the name is taken from that path.
        Intent intent = getIntent();
        if (intent != null) {
            String file = intent.getStringExtra("FILE");
            if (file != null) {
                loadCsvFile(file, null);
            }
        }
        driveHelper = PreferencesStore.getInstance(getActivityContext());
        importButton = findViewById(R.id.ImportActivity_button_import);
        titleText = findViewById(R.id.ImportActivity_text_title);
        subtitleText = findViewById(R.id.ImportActivity_text_subtitle);
        helpText = findViewById(R.id.ImportActivity_text_help);
        emptyText = findViewById(R.id.ImportActivity_text_empty);
        optionsLayout = findViewById(R.id.ImportActivity_layout_options);
        mappingLayout = findViewById(R.id.ImportActivity_layout_mapping);
        separatorSpinner = findViewById(R.id.ImportActivity_separator_spinner);
        dateFormatSpinner = findViewById(R.id.ImportActivity_dateformat_spinner);
        // Default date-format choice; the radio listeners below may change it again.
        dateFormatSpinner.setSelection(1);
        formatGroup = findViewById(R.id.ImportActivity_radiogroup);
        firstRowCheck = findViewById(R.id.ImportActivity_first_row);
        summaryText = findViewById(R.id.ImportActivity_text_summary);
        RadioButton contactsOption = findViewById(R.id.ImportActivity_radio_contacts);
        RadioButton evaluationsOption = findViewById(R.id.ImportActivity_radio_evaluations);
        RadioButton rawOption = findViewById(R.id.ImportActivity_radio_other);
        FileStorageHelper fsH = new FileStorageHelper();
        Button findButton = findViewById(R.id.ImportActivity_button_find);
        Button selectButton = findViewById(R.id.ImportActivity_button_select);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing firstLoad stops onResume from downloading the intent's Drive file
                // again. The visibility calls undo the panels that are hidden after such a
                // download.
                firstLoad = false;
                titleText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.VISIBLE);
                helpText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                optionsLayout.setVisibility(View.VISIBLE);
                mappingLayout.setVisibility(View.VISIBLE);
                formatGroup.setVisibility(View.VISIBLE);
                dateFormatSpinner.setVisibility(View.VISIBLE);
                boolean newPicker = driveHelper.getDefaultBoolean(getActivityContext(), 7);
                if (newPicker) {
                    pickCsvFile();
                } else {
                    fsH.startFilePickerActivity(getActivityContext(), ImportActivity.this);
                }
            }
        });
        selectButton.setOnClickListener(view -> onRadioOptionSelected(rawOption, view));
        // Opens the CSV help page named by a string resource in an external viewer.
        View findDrivePhotosLink = findViewById(R.id.ImportActivity_help_drive);
        findDrivePhotosLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.Common_url_csv_help);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        // The group spinner starts with no selection. The read button treats a selected id of 0 as
        // no group and refuses to import.
        SchoolSpinnerHelper schoolHelper = new SchoolSpinnerHelper();
        Spinner groupSpinner = findViewById(R.id.ImportActivity_group_spinner);
        schoolHelper.fillGroupsSpinnerNoSelection(getActivityContext(), groupSpinner);
        Spinner spinner2 = findViewById(R.id.ImportActivity_format_spinner2);
        CheckBox updateCheck = findViewById(R.id.ImportActivity_checkbox);
        Button importPhotosButton = findViewById(R.id.ImportActivity_button_import_photos);
        // Asks for the photo directory. The answer arrives in onActivityResult under
        // REQUEST_CODE_IMPORT_PHOTOS.
        importPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fsH.startFilePickerForResult(getActivityContext(), ImportActivity.this, REQUEST_CODE_IMPORT_PHOTOS);
            }
        });
        // Each radio listener acts only for the newly checked button and applies preset spinner
        // positions. The strings those spinners then return are passed unchanged to the previews
        // and the import.
        contactsOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dateFormatSpinner.setEnabled(false);
                    dateFormatSpinner.setSelection(0);
                    separatorSpinner.setSelection(2);
                    spinner2.setSelection(3);
                }
            }
        });
        // Forces the first-row checkbox on and hides it, so in this mode the first line of the
        // file is always treated as a header.
        evaluationsOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dateFormatSpinner.setSelection(0);
                    dateFormatSpinner.setEnabled(false);
                    separatorSpinner.setSelection(0);
                    spinner2.setSelection(3);
                    importButton.setText(R.string.Common_text_import);
                    summaryText.setVisibility(View.GONE);
                    firstRowCheck.setVisibility(View.GONE);
                    firstRowCheck.setChecked(true);
                }
            }
        });
        // Unchecks the first-row box, so unless the user ticks it, the first line is both shown as
        // data and imported.
        rawOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dateFormatSpinner.setEnabled(true);
                    separatorSpinner.setSelection(0);
                    spinner2.setSelection(0);
                    importButton.setText(R.string.Common_text_showfile);
                    summaryText.setVisibility(View.VISIBLE);
                    firstRowCheck.setVisibility(View.VISIBLE);
                    firstRowCheck.setChecked(false);
                }
            }
        });
        // Starts with no photo directory, so importRow attaches no photos until one is chosen.
        photoDirectory = null;
        Switch photosOnlyCheck = findViewById(R.id.ImportActivity_photos_only);
        LinearLayout studentsLayout = findViewById(R.id.ImportActivity_layout_layout_students);
        // Photo-only mode hides the student import options. The read button checks the same switch
        // to choose between photo import and CSV import.
        photosOnlyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    studentsLayout.setVisibility(View.GONE);
                } else {
                    studentsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Preview only: mode 3 shows the two-column raw view and any other mode opens the
        // column-mapping popup. Neither path writes to the database.
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils2.isEmpty(csvPath)) {
                    AppUtils.showToastShort(getActivityContext(), getActivityContext().getString(R.string.ImportActivity_message_file_empty));
                } else {
                    // getImportMode gets the evaluations option as its second argument, so a
                    // checked evaluations option yields 3. With neither option checked the mode is
                    // 0.
                    int done = getImportMode(contactsOption.isChecked(), evaluationsOption.isChecked());
                    if (done == 3) {
                        showRawPreview(csvPath, separatorSpinner.getSelectedItem().toString(), dateFormatSpinner.getSelectedItem().toString(), spinner2.getSelectedItem().toString());
                    } else {
                        showPreview(csvPath, separatorSpinner.getSelectedItem().toString(), dateFormatSpinner.getSelectedItem().toString(), spinner2.getSelectedItem().toString(), done);
                    }
                }
            }
        });
        Button readButton = findViewById(R.id.ImportActivity_button_readfile);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On document-tree devices the path is derived again from photoRoot's Uri on each
                // tap. Android R or later then reads through photoRoot in importPhotos, which
                // needs photoDirectory only to be non-null. Older versions list photoDirectory as
                // plain files.
                if (photosOnlyCheck.isChecked()) {
                    if (AppUtils.isEnabledByDefault() && (photoRoot != null)) {
                        photoDirectory = fsH.getRealPathFromUri(ImportActivity.this, photoRoot.getUri());
                    }
                    if (photoDirectory != null) {
                        if (AppUtils.isAndroidROrLater()) {
                            if (importPhotos()) {
                                AppUtils.showToastShort(getActivityContext(), getString(R.string.Common_text_completed));
                            }
                        } else {
                            if (loadPhotosFromDirectory(photoDirectory)) {
                                AppUtils.showToastShort(getActivityContext(), getString(R.string.Common_text_completed));
                            }
                        }
                    } else {
                        AppUtils.showAlertWithTitle(ImportActivity.this, getString(R.string.ImportActivity_text_select_photo_directory), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                    }

                } else {
                    // Checks run in order: a file must be loaded, then a group chosen (id 0 is
                    // rejected), then, for modes other than 3, a name or surname column mapped.
                    // Only after that is updateExisting captured and the task started.
                    if (StringUtils2.isEmpty(csvPath)) {
                        AppUtils.showToastShort(getActivityContext(), getActivityContext().getString(R.string.ImportActivity_message_file_empty));
                    } else {
                        long groupId = schoolHelper.getSelectedId(groupSpinner);
                        if (groupId == 0) {
                            AppUtils.showAlertWithTitle(getActivityContext(), getActivityContext().getString(R.string.ImportActivity_text_no_group), getActivityContext().getString(R.string.ImportActivity_text_alert_nogroup), android.R.drawable.ic_dialog_alert);
                        } else {
                            int done = getImportMode(contactsOption.isChecked(), evaluationsOption.isChecked());
                            if (hasColumnMapping(done) == false) {
                                AppUtils.showAlertWithTitle(getActivityContext(), getActivityContext().getString(R.string.ImportActivity_text_select_columns), getActivityContext().getString(R.string.ImportActivity_text_alert_nogroup), android.R.drawable.ic_dialog_alert);
                                return;
                            }
                            updateExisting = updateCheck.isChecked();
                            // Every argument travels as a string. runImport parses the fifth back
                            // to a long group id and the sixth to the mode, so the order here must
                            // match its parameter order.
                            new ImportTask()
                                    .execute(csvPath, separatorSpinner.getSelectedItem().toString(), dateFormatSpinner.getSelectedItem().toString(), spinner2.getSelectedItem().toString(), groupId + "", done + "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles an intent whose Uri names a Drive spreadsheet: the file is downloaded into the cache
     * and then loaded as the current CSV with most of the form hidden. Until the find button
     * clears firstLoad, every resume with such an intent downloads again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Uri data = getIntent().getData();
        if (data != null && firstLoad) {
            showProgress();
            // The path is expected as /title/fileId. Splitting on '/' gives an empty first
            // element, so for "/Marks/abc" the title is "Marks" and fileId is "abc". A shorter
            // path throws from get.
            List<String> segments = Arrays.asList(data.getPath().split("/"));
            String title = segments.get(1);
            String fileId = segments.get(2);
            // The download lands in the cache as title.csv, replacing any earlier file of that
            // name, and loadCsvFile then copies it again to temp.csv.
            File htmlFile = new File(getCacheDir().getAbsolutePath() + File.separator + title + ".csv");
            DriveFileDownloader.download(fileId, title, htmlFile, new DriveFileDownloader.Callback() {
                @Override
                public void onSuccess(File file) {
                    // Both callbacks post to the UI thread because they change views, whatever
                    // thread the downloader calls them on.
                    runOnUiThread(() -> {
                        importButton.setText(R.string.Common_text_showfile);
                        titleText.setVisibility(View.GONE);
                        subtitleText.setVisibility(View.GONE);
                        helpText.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);
                        optionsLayout.setVisibility(View.GONE);
                        // Downloaded files get a fixed separator position, and the mode and date
                        // controls are hidden, which leaves only the show-file path open.
                        separatorSpinner.setSelection(2);
                        formatGroup.setVisibility(View.GONE);
                        dateFormatSpinner.setVisibility(View.GONE);
                        loadCsvFile(htmlFile.getAbsolutePath(), Uri.fromFile(htmlFile));
                        Logger.info("download  File downloaded=" + htmlFile.getAbsolutePath() + " Existe=" + htmlFile.exists() + " Tamaño=" + htmlFile.length());
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    runOnUiThread(() -> {
                        if (e != null) {
                            String message = AppUtils.extractErrorMessage(ImportActivity.this, e.getMessage());
                            AppUtils.logError(Log.ERROR, "Error Spreadsheet= " + message, e);
                            // One specific server message is replaced with a localized
                            // explanation; any other message is shown as extracted.
                            if (Objects.equals(message, "Export only supports Docs Editors files.")) {
                                message = getString(R.string.Common_error_unsoported_file);
                            }
                            AppUtils.showSimpleListDialog(ImportActivity.this, message, R.string.Common_title_warning_dialog);
                            AppUtils.logError(Log.ERROR, "Error downloading spreadsheet", e);
                        }
                    });
                }
            });
        } else {
            Logger.warn("onActivityResult REQUEST_SPREADSHEET data=NULL");
        }
    }

    /**
     * Hands the plan-price request back to the caller through the result intent and closes this
     * screen.
     */
    @Override
    public void onShowPlanPrices() {
        Intent data = new Intent();
        data.putExtra("SHOW_PRICE_PLAN", true);
        setResult(RESULT_OK, data);
        this.finish();
    }

    /**
     * Limited to text MIME types. The result comes back under REQUEST_CODE_IMPORT_FILE as a
     * content Uri.
     */
    public final void pickCsvFile() {
        FileStorageHelper fsH = new FileStorageHelper();
        fsH.startFilePickerActivityForResult(this, REQUEST_CODE_IMPORT_FILE, "text/*");
    }

    /**
     * Copies the chosen content to a fixed temp.csv in the cache so previews and the background
     * import can reopen it by path. Each call overwrites that file. If copying fails, csvPath
     * falls back to the given path, which may be null.
     */
    public final void setCsvFile(String filePath, Uri uri) {
        FileStorageHelper fsH = new FileStorageHelper();
        String targetPath = fsH.getCacheDirPath(getActivityContext()) + File.separator + "temp.csv";
        Logger.info("setCSVFile dest=" + targetPath);
        if (fsH.copyUriToFile(getActivityContext(), uri, targetPath)) {
            csvPath = targetPath;
        } else {
            Logger.warn("setCSVFile No se ha podido copiar la URI en cache temporal");
            csvPath = filePath;
        }
    }

    public final void setCellText(View cell, String text) {
        setCellTextStyled(cell, text, false);
    }

    /**
     * Cells are inflated layouts whose text lives in android.R.id.text1. Header styling only adds
     * bold white text and never removes it.
     */
    public final void setCellTextStyled(View cell, String text, boolean header) {
        TextView cellText = cell.findViewById(android.R.id.text1);
        cellText.setText(text);
        if (header) {
            cellText.setTypeface(null, Typeface.BOLD);
            cellText.setTextColor(Color.WHITE);
        }
    }

    /**
     * A known name that does not end in .csv (in any case) shows the warning and calls setCsvFile
     * with no path or Uri. A null name is accepted as if it were a CSV. An exception before
     * setCsvFile is only printed and leaves csvPath unchanged.
     */
    public final void loadCsvFile(String filePath, Uri uri) {
        try {
            String fileName = new FileStorageHelper().getFileName(getActivityContext(), uri, filePath);
            View notCsvText = (TextView) findViewById(R.id.ImportActivity_text_not_csv);
            if (fileName != null && !fileName.toLowerCase().endsWith(".csv")) {
                notCsvText.setVisibility(View.VISIBLE);
                setCsvFile(null, null);
            } else {
                notCsvText.setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.ImportActivity_text_filename)).setText(fileName);
                setCsvFile(filePath, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns the chosen label to the clicked column. It records the position in the index field
     * paired with that label, stores the label in columnMap, shows it in the cell, colours name
     * and surname apart from the others, and adds the label to usedColumns so the menu stops
     * offering it. The label-to-field pairing here must mirror unmapColumn exactly.
     */
    private boolean mapColumnFromMenu(View cell, ImageView mapIcon, int columnIndex, List usedColumns, MenuItem item) {
        cell.setBackgroundColor(getResources().getColor(R.color.red_dark));
        CharSequence title = item.getTitle();
        Objects.requireNonNull(title);
        // For example, choosing the surname label on the third column sets surnameColumnIndex to 2
        // and stores the surname label under key 2 in columnMap.
        if (title.equals(nameColumnLabel)) {
            mapIcon.setVisibility(View.VISIBLE);
            nameColumnIndex = columnIndex;
            columnMap.put(columnIndex, nameColumnLabel);
            setCellTextStyled(cell, nameColumnLabel, false);
            cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_column));
            usedColumns.add(nameColumnLabel);
        } else {
            CharSequence title1 = item.getTitle();
            Objects.requireNonNull(title1);
            if (title1.equals(surnameColumnLabel)) {
                mapIcon.setVisibility(View.VISIBLE);
                surnameColumnIndex = columnIndex;
                columnMap.put(columnIndex, surnameColumnLabel);
                setCellTextStyled(cell, surnameColumnLabel, false);
                cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_column));
                usedColumns.add(surnameColumnLabel);
            } else {
                CharSequence title2 = item.getTitle();
                Objects.requireNonNull(title2);
                if (title2.equals(emailColumnLabel)) {
                    mapIcon.setVisibility(View.VISIBLE);
                    emailColumnIndex = columnIndex;
                    columnMap.put(columnIndex, emailColumnLabel);
                    setCellTextStyled(cell, emailColumnLabel, false);
                    cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                    usedColumns.add(emailColumnLabel);
                } else {
                    CharSequence title3 = item.getTitle();
                    Objects.requireNonNull(title3);
                    if (title3.equals(dobColumnLabel)) {
                        mapIcon.setVisibility(View.VISIBLE);
                        dobColumnIndex = columnIndex;
                        columnMap.put(columnIndex, dobColumnLabel);
                        setCellTextStyled(cell, dobColumnLabel, false);
                        cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                        usedColumns.add(dobColumnLabel);
                    } else {
                        CharSequence title4 = item.getTitle();
                        Objects.requireNonNull(title4);
                        if (title4.equals(telColumnLabel)) {
                            mapIcon.setVisibility(View.VISIBLE);
                            telColumnIndex = columnIndex;
                            columnMap.put(columnIndex, telColumnLabel);
                            setCellTextStyled(cell, telColumnLabel, false);
                            cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                            usedColumns.add(telColumnLabel);
                        } else {
                            CharSequence title5 = item.getTitle();
                            Objects.requireNonNull(title5);
                            if (title5.equals(codeColumnLabel)) {
                                mapIcon.setVisibility(View.VISIBLE);
                                codeColumnIndex = columnIndex;
                                columnMap.put(columnIndex, codeColumnLabel);
                                setCellTextStyled(cell, codeColumnLabel, false);
                                cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                usedColumns.add(codeColumnLabel);
                            } else {
                                CharSequence title6 = item.getTitle();
                                Objects.requireNonNull(title6);
                                if (title6.equals(notesColumnLabel)) {
                                    mapIcon.setVisibility(View.VISIBLE);
                                    notesColumnIndex = columnIndex;
                                    columnMap.put(columnIndex, notesColumnLabel);
                                    setCellTextStyled(cell, notesColumnLabel, false);
                                    cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                    usedColumns.add(notesColumnLabel);
                                } else {
                                    CharSequence title7 = item.getTitle();
                                    Objects.requireNonNull(title7);
                                    if (title7.equals(contact1NameLabel)) {
                                        mapIcon.setVisibility(View.VISIBLE);
                                        contact1NameIndex = columnIndex;
                                        columnMap.put(columnIndex, contact1NameLabel);
                                        setCellTextStyled(cell, contact1NameLabel, false);
                                        cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                        usedColumns.add(contact1NameLabel);
                                    } else {
                                        CharSequence title8 = item.getTitle();
                                        Objects.requireNonNull(title8);
                                        if (title8.equals(contact1TelLabel)) {
                                            mapIcon.setVisibility(View.VISIBLE);
                                            contact1EmailIndex = columnIndex;
                                            columnMap.put(columnIndex, contact1TelLabel);
                                            setCellTextStyled(cell, contact1TelLabel, false);
                                            cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                            usedColumns.add(contact1TelLabel);
                                        } else {
                                            CharSequence title9 = item.getTitle();
                                            Objects.requireNonNull(title9);
                                            if (title9.equals(contact1EmailLabel)) {
                                                mapIcon.setVisibility(View.VISIBLE);
                                                contact1TelIndex = columnIndex;
                                                columnMap.put(columnIndex, contact1EmailLabel);
                                                setCellTextStyled(cell, contact1EmailLabel, false);
                                                cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                usedColumns.add(contact1EmailLabel);
                                            } else {
                                                CharSequence title10 = item.getTitle();
                                                Objects.requireNonNull(title10);
                                                if (title10.equals(contact2NameLabel)) {
                                                    mapIcon.setVisibility(View.VISIBLE);
                                                    contact1Tel2Index = columnIndex;
                                                    columnMap.put(columnIndex, contact2NameLabel);
                                                    setCellTextStyled(cell, contact2NameLabel, false);
                                                    cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                    usedColumns.add(contact2NameLabel);
                                                } else {
                                                    CharSequence title11 = item.getTitle();
                                                    Objects.requireNonNull(title11);
                                                    if (title11.equals(contact2TelLabel)) {
                                                        mapIcon.setVisibility(View.VISIBLE);
                                                        contact2NameIndex = columnIndex;
                                                        columnMap.put(columnIndex, contact2TelLabel);
                                                        setCellTextStyled(cell, contact2TelLabel, false);
                                                        cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                        usedColumns.add(contact2TelLabel);
                                                    } else {
                                                        CharSequence title12 = item.getTitle();
                                                        Objects.requireNonNull(title12);
                                                        if (title12.equals(contact2EmailLabel)) {
                                                            mapIcon.setVisibility(View.VISIBLE);
                                                            contact2EmailIndex = columnIndex;
                                                            columnMap.put(columnIndex, contact2EmailLabel);
                                                            setCellTextStyled(cell, contact2EmailLabel, false);
                                                            cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                            usedColumns.add(contact2EmailLabel);
                                                        } else {
                                                            CharSequence title13 = item.getTitle();
                                                            Objects.requireNonNull(title13);
                                                            if (title13.equals(contact1RelationLabel)) {
                                                                mapIcon.setVisibility(View.VISIBLE);
                                                                contact2TelIndex = columnIndex;
                                                                columnMap.put(columnIndex, contact1RelationLabel);
                                                                setCellTextStyled(cell, contact1RelationLabel, false);
                                                                cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                                usedColumns.add(contact1RelationLabel);
                                                            } else {
                                                                CharSequence title14 = item.getTitle();
                                                                Objects.requireNonNull(title14);
                                                                if (title14.equals(otherLabel)) {
                                                                    mapIcon.setVisibility(View.VISIBLE);
                                                                    contact1RelationIndex = columnIndex;
                                                                    columnMap.put(columnIndex, otherLabel);
                                                                    setCellTextStyled(cell, otherLabel, false);
                                                                    cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                                    usedColumns.add(otherLabel);
                                                                } else {
                                                                    mapIcon.setVisibility(View.VISIBLE);
                                                                    otherIndex = columnIndex;
                                                                    columnMap.put(columnIndex, ignoredLabel);
                                                                    setCellTextStyled(cell, ignoredLabel, false);
                                                                    cell.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                                                                    usedColumns.add(ignoredLabel);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returned to the PopupMenu click listener; every path returns false.
        return false;
    }

    /**
     * Reverses mapColumnFromMenu for one column: the label goes back into the menu pool, columnMap
     * forgets the column, and the paired index field returns to -1. The remove icon is visible
     * only on mapped columns, and requireNonNull throws if a column with no entry reaches here.
     */
    private void unmapColumn(int columnIndex, List usedColumns, ImageView mapIcon, View cell, View clicked) {
        String columnName = (String) columnMap.get(columnIndex);
        usedColumns.remove(columnName);
        columnMap.remove(columnIndex);
        Objects.requireNonNull(columnName);
        if (columnName.equals(nameColumnLabel)) {
            nameColumnIndex = -1;
        } else if (columnName.equals(surnameColumnLabel)) {
            surnameColumnIndex = -1;
        } else if (columnName.equals(emailColumnLabel)) {
            emailColumnIndex = -1;
        } else if (columnName.equals(dobColumnLabel)) {
            dobColumnIndex = -1;
        } else if (columnName.equals(telColumnLabel)) {
            telColumnIndex = -1;
        } else if (columnName.equals(codeColumnLabel)) {
            codeColumnIndex = -1;
        } else if (columnName.equals(notesColumnLabel)) {
            notesColumnIndex = -1;
        } else if (columnName.equals(contact1NameLabel)) {
            contact1NameIndex = -1;
        } else if (columnName.equals(contact1TelLabel)) {
            contact1EmailIndex = -1;
        } else if (columnName.equals(contact1EmailLabel)) {
            contact1TelIndex = -1;
        } else if (columnName.equals(contact2NameLabel)) {
            contact1Tel2Index = -1;
        } else if (columnName.equals(contact2TelLabel)) {
            contact2NameIndex = -1;
        } else if (columnName.equals(contact2EmailLabel)) {
            contact2EmailIndex = -1;
        } else if (columnName.equals(contact1RelationLabel)) {
            contact2TelIndex = -1;
        } else if (columnName.equals(otherLabel)) {
            contact1RelationIndex = -1;
        } else {
            otherIndex = -1;
        }
        mapIcon.setVisibility(View.GONE);
        setCellTextStyled(cell, getString(R.string.ImportActivity_text_mapping_undefined), false);
        cell.setBackgroundColor(getResources().getColor(R.color.importpreview_unmapped_column));
    }

    /**
     * Preview for mode 3. Each record is reduced to its first column and split at commas into
     * surname and name, the same way importRow reads mode 3.
     */
    public final void showRawPreview(String filePath, String separator, String charset, String dateFormat) {
        Charset charset1 = Charset.forName(charset);
        CsvReader csvReader = null;
        try {
            csvReader = new CsvReader(filePath, separator.charAt(0), charset1);
            if (csvReader.readHeaders()) {
                LayoutInflater inflater = getActivityContext().getLayoutInflater();
                View popupDialog = inflater.inflate(R.layout.popup_import_findcontact, null);
                TableLayout previewTable = (TableLayout) popupDialog.findViewById(R.id.importpreview_csvtable);
                TableRow header2Row = new TableRow(getActivityContext());
                View cellEmpty = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                setCellTextStyled(cellEmpty, "", true);
                cellEmpty.setBackgroundColor(Color.GRAY);
                header2Row.addView(cellEmpty);
                String[] values2 = csvReader.getHeaders();
                for (int valuesIndex = 0; valuesIndex < values2.length; valuesIndex++) {
                    View headerCell2 = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                    setCellTextStyled(headerCell2, values2[valuesIndex].toUpperCase(Locale.getDefault()), true);
                    headerCell2.setBackgroundColor(Color.GRAY);
                    header2Row.addView(headerCell2);
                }
                previewTable.addView(header2Row);
                // Rows are numbered from 1 for the first record after the header line.
                int valuesIndex = 0;
                while (csvReader.readRecord()) {
                    valuesIndex++;
                    // The value is read by the first header's name. A cell "Smith, Anna" gives the
                    // parts "Smith" and " Anna", and the space is kept in the display. A cell with
                    // no comma fills both name and surname with the same text. A file with no
                    // header columns fails at values2[0] and ends in the generic catch.
                    String labelName = readCellText(csvReader, values2[0], 3);
                    String[] parts = labelName.split(",");
                    String surnameValue = parts[0];
                    String nameValue = surnameValue;
                    if (parts.length > 1) {
                        nameValue = parts[1];
                    }
                    TableRow valueRow = new TableRow(getActivityContext());
                    View valueView = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                    setCellText(valueView, valuesIndex + "");
                    valueRow.addView(valueView);
                    valueView = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                    setCellText(valueView, nameValue);
                    valueRow.addView(valueView);
                    valueView = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                    setCellText(valueView, surnameValue);
                    valueRow.addView(valueView);
                    previewTable.addView(valueRow);
                }
                AppUtils.buildInfoDialog(getActivityContext(), popupDialog, R.string.Common_text_import);
            }
        } catch (FileNotFoundException e) {
            AppUtils.showAlert(getActivityContext(), String.format(getActivityContext().getString(R.string.Common_throw_file_not_found), filePath));
        } catch (IOException e) {
            AppUtils.reportError(getActivityContext(), "showPreview IOException error. CSV File=" + filePath + " Separator=" + separator + " Charset=" + charset + " Dateformat=" + dateFormat, e);
        } catch (Exception e) {
            AppUtils.reportError(getActivityContext(), "showPreview error. CSV File=" + filePath + " Separator=" + separator + " Charset=" + charset + " Dateformat=" + dateFormat, e);
        } finally {
            if (csvReader != null) {
                try {
                    csvReader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds a fresh popup on every click from the labels not yet in usedColumns, so through this
     * menu each label can be assigned to only one column at a time.
     */
    private void showColumnMenu(View cell, List mappingOptions, List usedColumns, ImageView mapIcon, int columnIndex, View clicked) {
        PopupMenu menu = new PopupMenu(this, cell);
        for (String optionName : (List<String>) mappingOptions) {
            if (!usedColumns.contains(optionName)) {
                menu.getMenu().add(optionName);
            }
        }
        menu.setOnMenuItemClickListener(item -> mapColumnFromMenu(cell, mapIcon, columnIndex, usedColumns, item));
        menu.show();
    }

    /**
     * Photo import through the document tree in photoRoot. The code is the file name before its
     * last dot: "A12.jpg" gives "A12" and "a.b.jpg" gives "a.b". Names whose last dot is missing
     * or first are skipped. Each copy's file Uri is written into PHOTO of every STUDENT with that
     * CODE. The method returns true once the listing succeeds, even if copies fail or no student
     * matches.
     */
    public final boolean importPhotos() {
        if (photoRoot != null) {
            DocumentFile[] files = photoRoot.listFiles();
            if (files != null) {
                for (DocumentFile file : files) {
                    if (!file.isDirectory()) {
                        String fileName = file.getName();
                        if (fileName != null && fileName.lastIndexOf('.') > 0) {
                            // Files with the same name from different picks overwrite each other
                            // in the files directory.
                            File destFile = new File(getFilesDir(), fileName);
                            String studentCode = fileName.substring(0, fileName.lastIndexOf('.'));
                            Uri copiedUri = copyUriToFile(file.getUri(), destFile);
                            // When the copy fails, the student's stored PHOTO is left as it was.
                            if (copiedUri != null) {
                                ContentValues values = new ContentValues();
                                values.put("PHOTO", copiedUri.toString());
                                // Double quotes inside the code are doubled so the value stays a
                                // single quoted token in the WHERE clause.
                                DatabaseHelper.getInstance(getActivityContext()).updateRow("STUDENT", values, "CODE=\"" + studentCode.replace("\"", "\"\"") + "\"");
                            }
                        }
                    }
                }
                return true;
            } else {
                AppUtils.showToastShort(getActivityContext(), getString(R.string.ImportActivity_message_directory_not_found));
                return false;
            }
        } else {
            AppUtils.showToastShort(getActivityContext(), getString(R.string.ImportActivity_message_directory_not_found));
            return false;
        }
    }

    /**
     * Streams the Uri's content into destFile in 1 KB chunks, replacing any existing file, and
     * returns a file Uri for it. It returns null when the resolver gives no stream or an
     * IOException occurs.
     */
    public final Uri copyUriToFile(Uri uri, File destFile) {
        try {
            InputStream inputStream = getActivityContext().getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                FileOutputStream outputStream = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int length;
                // read blocks until data arrives and returns -1 at the end of the stream, which
                // ends the loop.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
                return Uri.fromFile(destFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Photo import from a plain directory path; the read button uses it below Android R. The code
     * is taken as in importPhotos. On Android 12 or later the file is copied first with
     * saveImageFromUri and that returned path is stored. Otherwise PHOTO holds the original
     * absolute path. It returns false only when the directory cannot be listed.
     */
    public final boolean loadPhotosFromDirectory(String path) {
        ContentValues values = new ContentValues();
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    String fileName = files[i].getName();
                    int x = fileName.lastIndexOf('.');
                    if (x > 0) {
                        String studentCode = fileName.substring(0, x);
                        String photoPath = files[i].getAbsolutePath();
                        if (AppUtils.isAndroid12OrLater()) {
                            File file = new File(photoPath);
                            Uri uri = Uri.fromFile(file);
                            FileStorageHelper fsH = new FileStorageHelper();
                            photoPath = fsH.saveImageFromUri(getActivityContext(), uri, file.getName());
                        }

                        // One ContentValues is reused, so it is cleared for each file to keep only
                        // PHOTO.
                        values.clear();
                        values.put("PHOTO", photoPath);
                        DatabaseHelper.getInstance(getActivityContext()).updateRow("STUDENT", values, "CODE=\"" + studentCode.replace("\"", "\"\"") + "\"");
                    }
                }
            }
            return true;
        } else {
            AppUtils.showToastShort(getActivityContext(), getString(R.string.ImportActivity_message_directory_not_found));
            return false;
        }
    }

    /**
     * Finds a photo for a student code during CSV import. Below Android R it searches
     * photoDirectory as plain files and ignores root. Otherwise it tries code.jpg, .jpeg, .png,
     * .bmp and .gif in that order at the tree's top level, copies the first match with
     * saveImageFromUri and returns the saved path. It returns null when nothing matches.
     */
    public final String findPhotoInTree(DocumentFile root, String code) {
        if (AppUtils.isAndroidROrLater() == false) {
            return findPhotoFile(photoDirectory, code);
        }
        System.out.println("looking path");
        String[] photoExtensions = {"jpg", "jpeg", "png", "bmp", "gif"};
        FileStorageHelper fsH = new FileStorageHelper();
        for (int i = 0; i < 5; i++) {
            String filename = code + "." + photoExtensions[i];
            DocumentFile photoFile = root.findFile(filename);
            if (photoFile != null) {
                return fsH.saveImageFromUri(this, photoFile.getUri(), filename);
            }
        }
        return null;
    }

    /**
     * Uses the same extension order against files on disk and returns the first existing path
     * without copying it. For code "A12" in directory "/photos" the first probe is
     * "/photos/A12.jpg".
     */
    public final String findPhotoFile(String directory, String code) {
        String[] photoExtensions = {"jpg", "jpeg", "png", "bmp", "gif"};
        for (int i = 0; i < 5; i++) {
            String photoPath = directory + File.separator + code + "." + photoExtensions[i];
            if (new File(photoPath).exists()) {
                return photoPath;
            }
        }
        return null;
    }

    /**
     * Reads a column by position from the current record. A mode outside 0 to 3 gives null, and an
     * IOException is printed and also gives null.
     */
    public final String readCell(CsvReader reader, int index, int importType) {
        if (importType < 0 || importType > 3) {
            return null;
        }
        try {
            return reader.get(index);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like readCell but reads by header name, and a failure or an out-of-range mode gives an
     * empty string instead of null, so preview cells always get text.
     */
    public final String readCellText(CsvReader reader, String name, int importType) {
        if (importType < 0 || importType > 3) {
            return "";
        }
        try {
            return reader.get(name);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Maps the two radio states to a mode: the first flag wins with 1, otherwise the second gives
     * 3, otherwise 0. Mode 2 is never returned here; it appears only when hasSurnameHeader
     * promotes 1.
     */
    public final int getImportMode(boolean contactsSelected, boolean rawSelected) {
        if (contactsSelected) {
            return 1;
        }
        if (rawSelected) {
            return 3;
        }
        return 0;
    }

    /**
     * Mode 3 reads the first column by position and needs no mapping. Any other mode needs a name
     * or surname column, though importRow still rejects rows without a name.
     */
    public final boolean hasColumnMapping(int importType) {
        if (importType == 3) {
            return true;
        }
        return (nameColumnIndex != -1) || (surnameColumnIndex != -1);
    }

    /**
     * Mapping preview: a row of mapping cells sits above the file's contents so the user can
     * assign labels to columns. Those cells start from columnMap, so choices survive closing and
     * reopening, while usedColumns is rebuilt from it each time. The popup only edits the mapping;
     * the read button starts the import.
     */
    public final void showPreview(String filePath, String separator, String charset, String dateFormat, int importType) {
        // Menu order follows this list, and every entry must be a label that mapColumnFromMenu can
        // match.
        List mappingOptions = Arrays.asList(new String[]{nameColumnLabel, surnameColumnLabel, emailColumnLabel, dobColumnLabel, telColumnLabel, codeColumnLabel, notesColumnLabel, contact1NameLabel, contact1TelLabel, contact1EmailLabel, contact2NameLabel, contact2TelLabel, contact2EmailLabel, contact1RelationLabel, otherLabel, ignoredLabel});
        List usedColumns = new ArrayList();
        Charset charset1 = Charset.forName(charset);
        CsvReader csvReader = null;
        try {
            csvReader = new CsvReader(filePath, separator.charAt(0), charset1);
            if (csvReader.readHeaders()) {
                int valuesIndex;
                LayoutInflater inflater = getActivityContext().getLayoutInflater();
                View popupDialog = inflater.inflate(R.layout.popup_import_findcontact, null);
                TextView messageText = (TextView) popupDialog.findViewById(R.id.importpreview_textview_message);
                messageText.setText(Html.fromHtml(getString(R.string.ImportActivity_text_message_select_columns_content)));
                ((LinearLayout) popupDialog.findViewById(R.id.importpreview_layout_undefined)).setVisibility(View.VISIBLE);
                ((LinearLayout) popupDialog.findViewById(R.id.importpreview_layout_nomapped)).setVisibility(View.VISIBLE);
                TableLayout previewTable = (TableLayout) popupDialog.findViewById(R.id.importpreview_csvtable);
                TableRow labelRow = new TableRow(getActivityContext());
                TableRow headerRow = new TableRow(getActivityContext());
                View checkCell = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                // With a header line, it is shown in bold capitals and records are numbered from
                // 1. Without one, the first line is shown as row 1 and the next record becomes row
                // 2, which matches how doImport imports that line.
                if (firstRowCheck.isChecked()) {
                    setCellTextStyled(checkCell, "", true);
                    checkCell.setBackgroundColor(Color.GRAY);
                    valuesIndex = 0;
                } else {
                    setCellText(checkCell, String.valueOf(1));
                    valuesIndex = 1;
                }
                View labelCell = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                setCellTextStyled(labelCell, "", true);
                labelCell.setBackgroundColor(Color.WHITE);
                labelRow.addView(labelCell);
                headerRow.addView(checkCell);
                // Mode 1 becomes 2 when a header contains "cognom". In this method the mode is
                // passed only to readCellText, which treats 1 and 2 alike.
                int importType1 = importType;
                if (importType == 1 || importType == 2) {
                    importType1 = importType;
                    if (hasSurnameHeader(csvReader)) {
                        importType1 = 2;
                    }
                }
                String[] headerValues = csvReader.getHeaders();
                for (int column = 0; column < headerValues.length; column++) {
                    View labelCell2 = inflater.inflate(R.layout.cell_popup_findcontact_column_labelrow, null);
                    ImageView mapIcon = (ImageView) labelCell2.findViewById(R.id.ImportPreview_cell_imageview_map);

                    // A column already in columnMap shows its label and is added back to
                    // usedColumns so the menu keeps hiding that label. Name and surname get their
                    // own colour. Unmapped columns hide the remove icon.
                    if (columnMap.containsKey(column)) {
                        String mappedLabel = (String) columnMap.get(column);
                        setCellTextStyled(labelCell2, mappedLabel, false);
                        usedColumns.add(mappedLabel);
                        if (Objects.equals(mappedLabel, nameColumnLabel) || Objects.equals(mappedLabel, surnameColumnLabel)) {
                            labelCell2.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_column));
                        } else {
                            labelCell2.setBackgroundColor(getResources().getColor(R.color.importpreview_mapped_others));
                        }
                    } else {
                        mapIcon.setVisibility(View.GONE);
                        setCellTextStyled(labelCell2, getString(R.string.ImportActivity_text_mapping_undefined), false);
                        labelCell2.setBackgroundColor(getResources().getColor(R.color.importpreview_unmapped_column));
                    }

                    final int columnIndex = column;
                    // Both listeners capture this column's position and the shared usedColumns
                    // list, so a change made in one popup is seen by every other column's menu.
                    mapIcon.setOnClickListener(v -> unmapColumn(columnIndex, usedColumns, mapIcon, labelCell2, v));
                    labelCell2.setOnClickListener(v -> showColumnMenu(labelCell2, mappingOptions, usedColumns, mapIcon, columnIndex, v));
                    labelRow.addView(labelCell2);
                    View headerCell = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                    if (firstRowCheck.isChecked()) {
                        setCellTextStyled(headerCell, headerValues[column].toUpperCase(Locale.getDefault()), true);
                        headerCell.setBackgroundColor(Color.GRAY);
                    } else {
                        setCellText(headerCell, headerValues[column]);
                    }
                    headerRow.addView(headerCell);
                }
                // The mapping row is placed above the file's first line.
                previewTable.addView(labelRow);
                previewTable.addView(headerRow);
                while (csvReader.readRecord()) {
                    valuesIndex++;
                    TableRow valueRow2 = new TableRow(getActivityContext());
                    View labelCell3 = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                    setCellText(labelCell3, valuesIndex + "");
                    valueRow2.addView(labelCell3);
                    for (int i = 0; i < headerValues.length; i++) {
                        View valueView = inflater.inflate(R.layout.cell_popup_findcontact_column_datarow, null);
                        String cellValue = readCellText(csvReader, headerValues[i], importType1);
                        setCellText(valueView, cellValue);
                        valueRow2.addView(valueView);
                    }
                    previewTable.addView(valueRow2);
                }
                AppUtils.buildInfoDialog(getActivityContext(), popupDialog, R.string.Common_text_import);
            }
        } catch (FileNotFoundException e) {
            AppUtils.showAlert(getActivityContext(), String.format(getActivityContext().getString(R.string.Common_throw_file_not_found), filePath));
        } catch (IOException e) {
            AppUtils.reportError(getActivityContext(), "showPreview IOException error. CSV File=" + filePath + " Separator=" + separator + " Charset=" + charset + " Dateformat=" + dateFormat, e);
        } catch (Exception e) {
            AppUtils.reportError(getActivityContext(), "showPreview error. CSV File=" + filePath + " Separator=" + separator + " Charset=" + charset + " Dateformat=" + dateFormat, e);
        } finally {
            if (csvReader != null) {
                try {
                    csvReader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs on ImportTask's background thread. It settles the final mode from the headers, feeds
     * every line to importRow with shared counters and an error list, and always ends by posting
     * showImportReport with whatever was counted, even after a read error. It always returns true.
     */
    public final boolean doImport(String filePath, String separator, String charset, String dateFormat, long groupId, int importType) {
        Charset charset1 = Charset.forName(charset);
        // The AtomicInteger holders let importRow increase the counts through its parameters.
        // processedRows is the line number used in error messages: with a header line the first
        // record is 1, and without one the header line itself is 1.
        AtomicInteger processedRows = new AtomicInteger(0);
        AtomicInteger insertedRows = new AtomicInteger(0);
        AtomicInteger updatedRows = new AtomicInteger(0);
        ArrayList errors = new ArrayList();
        try {
            CsvReader reader = new CsvReader(filePath, separator.charAt(0), charset1);
            if (reader.readHeaders()) {
                // One ContentValues is shared by all rows; importRow clears it before filling it
                // for a new or updated student.
                ContentValues values = new ContentValues();
                if ((importType == 1 || importType == 2)) {
                    if (hasSurnameHeader(reader) == true) {
                        importType = 2;
                    }
                }
                String[] headerValues = reader.getHeaders();
                // Without a header row the first line holds data and is imported too
                if (!firstRowCheck.isChecked()) {
                    importRow(processedRows, importType, reader, headerValues, true, values, errors, groupId, dateFormat, insertedRows, updatedRows);
                }
                while (reader.readRecord()) {
                    importRow(processedRows, importType, reader, headerValues, false, values, errors, groupId, dateFormat, insertedRows, updatedRows);
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            // Alerts are posted to the UI thread because this code runs in the background.
            runOnUiThread(() -> AppUtils.showAlert(getActivityContext(), String.format(getActivityContext().getString(R.string.Common_throw_file_not_found), filePath)));
        } catch (IOException e) {
            runOnUiThread(() -> AppUtils.reportError(getActivityContext(), "doImport IOException error. CSV File=" + filePath + " Separator=" + separator + " Charset=" + charset + " Dateformat=" + dateFormat, e));
        } catch (Exception e) {
            runOnUiThread(() -> AppUtils.reportError(getActivityContext(), "doImport error. CSV File=" + filePath + " Separator=" + separator + " Charset=" + charset + " Dateformat=" + dateFormat, e));
        }
        runOnUiThread(() -> showImportReport(insertedRows.get(), updatedRows.get(), errors));
        return true;
    }

    /**
     * Imports one line. Name and surname come from column 0 split at the comma in mode 3, and from
     * the mapped columns otherwise. The other fields always come from the mapped columns, and they
     * are taken from headerValues when the line is the header line. A row needs a name plus a
     * surname or second surname; otherwise it is recorded as an error by its row number and
     * skipped.
     */
    public final void importRow(AtomicInteger n, int importType, CsvReader reader, String[] headerValues, boolean firstRow, ContentValues values, ArrayList errors, long groupId, String dateFormat, AtomicInteger insertedRows, AtomicInteger updatedRows) {
        String name;
        String surname;
        n.incrementAndGet();
        if (importType == 3) {
            String labelName = readCell(reader, 0, importType);
            String[] parts = labelName.split(",");
            String surnameValue = parts[0];
            String nameValue = surnameValue;
            if (parts.length > 1) {
                nameValue = parts[1];
            }
            name = nameValue;
            surname = surnameValue;
        } else {
            // For an unmapped field the header line gives "", while data lines call readCell with
            // -1.
            name = firstRow ?
                    nameColumnIndex > -1 ? headerValues[nameColumnIndex] : "" :
                    readCell(reader, nameColumnIndex, importType);
            surname = firstRow ?
                    surnameColumnIndex > -1 ? headerValues[surnameColumnIndex] : "" :
                    readCell(reader, surnameColumnIndex, importType);
        }
        Logger.info("IMPORT inserta=true name=" + name + "  surname=" + surname);
        // Second surname, joined to the surname below
        String surname2 = firstRow ?
                emailColumnIndex > -1 ? headerValues[emailColumnIndex] : "" :
                readCell(reader, emailColumnIndex, importType);
        // Each variable reads the column of the index field paired with the same label in
        // mapColumnFromMenu, and the variable name matches the database column it is written to
        // below.
        String code = firstRow ?
                dobColumnIndex > -1 ? headerValues[dobColumnIndex] : "" :
                readCell(reader, dobColumnIndex, importType);
        String email = firstRow ?
                telColumnIndex > -1 ? headerValues[telColumnIndex] : "" :
                readCell(reader, telColumnIndex, importType);
        String dob = firstRow ?
                codeColumnIndex > -1 ? headerValues[codeColumnIndex] : "" :
                readCell(reader, codeColumnIndex, importType);
        String tel = firstRow ?
                notesColumnIndex > -1 ? headerValues[notesColumnIndex] : "" :
                readCell(reader, notesColumnIndex, importType);
        String contact1Name = firstRow ?
                contact1NameIndex > -1 ? headerValues[contact1NameIndex] : "" :
                readCell(reader, contact1NameIndex, importType);
        String contact1Email = firstRow ?
                contact1EmailIndex > -1 ? headerValues[contact1EmailIndex] : "" :
                readCell(reader, contact1EmailIndex, importType);
        String contact1Tel1 = firstRow ?
                contact1TelIndex > -1 ? headerValues[contact1TelIndex] : "" :
                readCell(reader, contact1TelIndex, importType);
        String contact1Tel2 = firstRow ?
                contact1Tel2Index > -1 ? headerValues[contact1Tel2Index] : "" :
                readCell(reader, contact1Tel2Index, importType);
        String contact2Name = firstRow ?
                contact2NameIndex > -1 ? headerValues[contact2NameIndex] : "" :
                readCell(reader, contact2NameIndex, importType);
        String contact2Email = firstRow ?
                contact2EmailIndex > -1 ? headerValues[contact2EmailIndex] : "" :
                readCell(reader, contact2EmailIndex, importType);
        String contact2Tel1 = firstRow ?
                contact2TelIndex > -1 ? headerValues[contact2TelIndex] : "" :
                readCell(reader, contact2TelIndex, importType);
        String contact2Tel2 = firstRow ?
                contact1RelationIndex > -1 ? headerValues[contact1RelationIndex] : "" :
                readCell(reader, contact1RelationIndex, importType);
        String notes = firstRow ?
                otherIndex > -1 ? headerValues[otherIndex] : "" :
                readCell(reader, otherIndex, importType);
        // Example: name "Ana", surname "" and second surname "Ruiz" gives the surname "Ruiz"; with
        // surname "Gil" as well it becomes "Gil Ruiz". The combined surname is what findStudentId
        // matches and what gets stored.
        if (!StringUtils2.isEmpty(name) && (!StringUtils2.isEmpty(surname) || !StringUtils2.isEmpty(surname2))) {
            if (!StringUtils2.isEmpty(surname) && !StringUtils2.isEmpty(surname2)) {
                surname = surname + " " + surname2;
            } else if (StringUtils2.isEmpty(surname) && !StringUtils2.isEmpty(surname2)) {
                surname = surname2;
            }
            // A student counts as existing when name and surname match case-insensitively, with or
            // without accents, or when the code matches a stored non-empty code.
            long studentId = findStudentId(name, surname, code);
            boolean addToGroup;
            boolean addStudent;
            // For an existing student without updateExisting, the row is listed as a duplicate but
            // is still added to the group if not already there. addStudent stays false, so no
            // insert follows.
            if (studentId != 0) {
                if (updateExisting == false) {
                    String nameSurname = name + " " + surname;
                    String error;
                    if (StringUtils2.isEmpty(code)) {
                        error = String.format(getActivityContext().getString(R.string.ImportActivity_text_format_duplicate_error_name), n + "", nameSurname);
                    } else {
                        error = String.format(getActivityContext().getString(R.string.ImportActivity_text_format_duplicate_error_name_id), n + "", nameSurname, code);
                    }
                    errors.add(error);
                }
                addToGroup = !isStudentInGroup(studentId, groupId);
                addStudent = false;
            } else {
                addStudent = true;
                addToGroup = false;
            }
            // Values are built only for a new student or when updating. A duplicate without update
            // leaves values as they were, and neither insert nor update uses them.
            if (addStudent || updateExisting) {
                String birthDate;
                try {
                    // A date that does not parse is recorded as an error, but the row still
                    // imports without DOB.
                    birthDate = normalizeDate(dob, dateFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                    errors.add("Date error " + dob);
                    birthDate = null;
                }
                values.clear();
                // NAME and SURNAME are trimmed, while the _ASCII columns get
                // AppUtils.removeAccents of the untrimmed text.
                values.put("NAME", name.trim());
                values.put("SURNAME", surname.trim());
                values.put("NAME_ASCII", AppUtils.removeAccents(name));
                values.put("SURNAME_ASCII", AppUtils.removeAccents(surname));
                // Optional fields are added only when non-empty, so an update never overwrites a
                // stored value with an empty cell.
                if (!StringUtils2.isEmpty(email)) {
                    values.put("EMAIL", email);
                }
                if (!StringUtils2.isEmpty(code)) {
                    values.put("CODE", code);
                }
                if (!StringUtils2.isEmpty(birthDate)) {
                    values.put("DOB", birthDate);
                }
                if (!StringUtils2.isEmpty(tel)) {
                    values.put("TEL", tel);
                }
                if (!StringUtils2.isEmpty(contact1Name)) {
                    values.put("CONTACT1_NAME", contact1Name);
                }
                if (!StringUtils2.isEmpty(contact1Tel1)) {
                    values.put("CONTACT1_TEL1", contact1Tel1);
                }
                if (!StringUtils2.isEmpty(contact1Tel2)) {
                    values.put("CONTACT1_TEL2", contact1Tel2);
                }
                if (!StringUtils2.isEmpty(contact1Email)) {
                    values.put("CONTACT1_EMAIL", contact1Email);
                }
                if (!StringUtils2.isEmpty(contact2Name)) {
                    values.put("CONTACT2_NAME", contact2Name);
                }
                if (!StringUtils2.isEmpty(contact2Tel1)) {
                    values.put("CONTACT2_TEL1", contact2Tel1);
                }
                if (!StringUtils2.isEmpty(contact2Tel2)) {
                    values.put("CONTACT2_TEL2", contact2Tel2);
                }
                if (!StringUtils2.isEmpty(contact2Email)) {
                    values.put("CONTACT2_EMAIL", contact2Email);
                }
                if (!StringUtils2.isEmpty(notes)) {
                    values.put("NOTES", notes);
                }
                Logger.debug("DoImport directorio photo=" + this.photoDirectory);
                // A photo is looked up only when a directory was chosen and the row has a code. If
                // none is found, null goes into PHOTO.
                if (this.photoDirectory != null && !StringUtils2.isEmpty(code)) {
                    values.put("PHOTO", findPhotoInTree(this.photoRoot, code));
                }
                // Modes 1 and 2 set the two contact relationships to the first two entries of the
                // relationship array. A missing resource is printed, and the row continues without
                // them.
                if (importType == 1 || importType == 2) {
                    try {
                        values.put("CONTACT1_RELATIONSHIP", getResources().getStringArray(R.array.ContactDBHelper_CONTACT_RELATIONSHIPS)[0]);
                        values.put("CONTACT2_RELATIONSHIP", getResources().getStringArray(R.array.ContactDBHelper_CONTACT_RELATIONSHIPS)[1]);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A student who already exists but is not in the group is linked to the group's
            // activities and terms and counted as inserted, not updated.
            if (addToGroup) {
                Logger.info("doImport - Alumno ya existe. Se inserta en el grupo");
                linkActivitiesToGroup(groupId, studentId);
                addStudentToGroups(studentId, groupId);
                insertedRows.incrementAndGet();
            } else if (addStudent) {
                studentId = DatabaseHelper.getInstance(getActivityContext()).insertRow("STUDENT", values);
                linkActivitiesToGroup(groupId, studentId);
                addStudentToGroups(studentId, groupId);
                insertedRows.incrementAndGet();
            }
            // With updateExisting, every existing student is updated by ID, including one just
            // added to the group above, so one row can count as both inserted and updated.
            if (!addStudent && updateExisting) {
                DatabaseHelper.getInstance(getActivityContext()).updateRow("STUDENT", values,
                        "ID=" + studentId);
                updatedRows.incrementAndGet();
            }
        } else {
            // n is an AtomicInteger, and concatenating it with "" gives its current value for the
            // message.
            errors.add(String.format(getActivityContext().getString(R.string.ImportActivity_text_format_import_error), n + ""));
        }
    }

    /**
     * Adds the student to the group once for every term the terms query returns, each row visible
     * (HIDDEN 0) and given the default height. Three terms give three STUDENT_GROUP rows. With no
     * terms nothing is added and an alert is posted to the UI thread, since this runs during the
     * background import.
     */
    public final void addStudentToGroups(long studentId, long groupId) {
        ContentValues values = new ContentValues();
        SchoolSpinnerHelper schoolHelper = new SchoolSpinnerHelper();
        Cursor c = DatabaseHelper.getInstance(getActivityContext()).query(schoolHelper.getTermsQuery());
        if (c.moveToFirst()) {
            do {
                values.clear();
                values.put("TERMID", c.getLong(c.getColumnIndex("ID")));
                values.put("GROUPID", groupId);
                values.put("STUDENTID", studentId);
                values.put("HIDDEN", 0);
                values.put("HEIGHT", AppUtils.getDefaultStudentHeight(getActivityContext()));
                DatabaseHelper.getInstance(getActivityContext()).insertRow("STUDENT_GROUP", values);
            } while (c.moveToNext());
        } else {
            runOnUiThread(() -> AppUtils.showAlertWithTitle(getActivityContext(), getActivityContext().getString(R.string.ImportActivity_text_need_term), getActivityContext().getString(R.string.ImportActivity_text_alert_nogroup), android.R.drawable.ic_dialog_alert));
        }
        c.close();
    }

    /**
     * Creates an empty CELL with COLOR 0 for the student in every activity of the group, one term
     * at a time, taking the term id from the first column of the terms query. With two terms
     * holding 3 and 4 of the group's activities, seven CELL rows are inserted. Nothing here checks
     * for cells that already exist.
     */
    public final void linkActivitiesToGroup(long groupId, long studentId) {
        SchoolSpinnerHelper schoolHelper = new SchoolSpinnerHelper();
        String query = schoolHelper.getTermsQuery();
        Cursor c = DatabaseHelper.getInstance(getActivityContext()).query(query);
        if (c.moveToFirst()) {
            do {
                query = "SELECT ID FROM ACTIVITY WHERE TERMID=" + c.getLong(0) + "  AND GROUPID=" + groupId;
                Cursor activityCursor = DatabaseHelper.getInstance(getActivityContext()).query(query);
                if (activityCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put("STUDENTID", studentId);
                        values.put("ACTIVITYID", activityCursor.getLong(0));
                        values.put("COLOR", 0);
                        DatabaseHelper.getInstance(getActivityContext()).insertRow("CELL", values);
                    } while (activityCursor.moveToNext());
                }
                activityCursor.close();
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Converts a date from the chosen format to yyyy-MM-dd. Empty input is returned unchanged, and
     * a ParseException goes to the caller.
     */
    public final String normalizeDate(String originalDate, String format1) throws ParseException {
        if (StringUtils2.isEmpty(originalDate)) {
            return originalDate;
        }
        // "dd/mm/aaaa" becomes "dd/mm/yyyy" and then "dd/MM/yyyy", so "25/12/2010" turns into
        // "2010-12-25". Because every "mm" becomes "MM", a format cannot express minutes, and
        // SimpleDateFormat's default lenient parsing rolls an out-of-range day into the next month
        // instead of failing.
        format1 = format1.toLowerCase().replace("aaaa", "yyyy");
        format1 = format1.replace("mm", "MM");
        SimpleDateFormat sdf = new SimpleDateFormat(format1);
        Date date = sdf.parse(originalDate);
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Returns the outer activity, also from anonymous listeners and inner classes, where this
     * would mean the listener.
     */
    public final AppCompatActivity getActivityContext() {
        return ImportActivity.this;
    }

    /**
     * Formats the inserted, updated and error counts into the summary. REFRESH is returned to the
     * caller only when something was inserted; updates alone do not set a result.
     */
    public final void showImportReport(int inserted, int updated, ArrayList errors) {
        String m = String.format(getActivityContext().getString(R.string.ImportActivity_text_format_import_report), inserted + "", updated + "", errors.size() + "");
        if (inserted > 0) {
            Intent data = new Intent();
            data.putExtra("REFRESH", true);
            setResult(Activity.RESULT_OK, data);
        }
        // If the report dialog cannot be built, the summary alone is shown as a plain alert.
        try {
            ImportReportDialog dialog = new ImportReportDialog();
            dialog.show(getActivityContext(), m, errors);
        } catch (Exception e) {
            AppUtils.showAlert(getActivityContext(), m);
        }
    }

    /**
     * True when any STUDENT_GROUP row, in any term, links the student to the group.
     */
    public final boolean isStudentInGroup(long studentId, long groupId) {
        String q = "SELECT ID FROM STUDENT_GROUP WHERE GROUPID=" +
                groupId + " AND STUDENTID=" + studentId;
        Cursor c = DatabaseHelper.getInstance(getActivityContext()).query(q);
        boolean bRet = false;
        if (c.moveToFirst()) {
            bRet = true;
        }
        c.close();
        return bRet;
    }

    /**
     * Returns the ID of the first matching student, or 0 when none matches; importRow treats any
     * nonzero value as an existing student. The code condition requires a stored non-empty CODE,
     * so an empty dni never matches by code.
     */
    public final long findStudentId(String name, String surname, String dni) {
        long studentId = 0;

        String query = "SELECT ID FROM STUDENT " +
                "WHERE (UPPER(NAME)=UPPER('" + AppUtils.escapeSql(name).trim() + "') AND UPPER(SURNAME)=UPPER('" + AppUtils.escapeSql(surname).trim() + "'))" +
                "   OR  " +
                "(UPPER(NAME_ASCII)=UPPER('" + AppUtils.removeAccents(AppUtils.escapeSql(name).trim()) + "') AND UPPER(SURNAME_ASCII)=UPPER('" + AppUtils.removeAccents(AppUtils.escapeSql(surname).trim()) + "'))" +
                "  OR (UPPER(CODE)=UPPER('" + AppUtils.escapeSql(dni).trim() + "') AND CODE<>'' AND CODE IS NOT NULL)";
        Cursor c = DatabaseHelper.getInstance(getActivityContext()).query(query);
        if (c.moveToFirst()) {
            studentId = c.getLong(c.getColumnIndex("ID"));
        }
        c.close();
        return studentId;
    }

    /**
     * True as soon as any header, lowercased, contains "cognom". Null headers are skipped, and a
     * read failure counts as false.
     */
    public final boolean hasSurnameHeader(CsvReader csvReader) {
        try {
            String[] headerValues = csvReader.getHeaders();
            for (int i = 0; i < headerValues.length; i++) {
                if (headerValues[i] == null) {
                    continue;
                }
                if (headerValues[i].toLowerCase().contains("cognom")) {
                    return true;
                } else {
                    continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the summary text above a list of the row error messages; with no errors only the
     * summary has content.
     */
    public class ImportReportDialog {
        public String message = "";
        public ArrayList items = null;

        public ImportReportDialog() {
        }

        /**
         * Keeps the message and list in fields before showDialog reads them; the context parameter
         * is not used, and views come from the outer activity.
         */
        public void show(Activity context, String message, ArrayList items) {
            this.message = message;
            this.items = items;
            showDialog();
        }

        public final void showDialog() {
            LayoutInflater li = getActivityContext().getLayoutInflater();
            View v = li.inflate(R.layout.dialog_import_report, null);
            TextView message = (TextView) v.findViewById(android.R.id.text1);
            ListView listView = (ListView) v.findViewById(android.R.id.list);
            // A null list is replaced with an empty one so the adapter always has data.
            if (items == null) {
                items = new ArrayList();
            }
            ArrayAdapter adapter = new ArrayAdapter(getActivityContext(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, this.items);
            listView.setAdapter(adapter);
            message.setText(this.message);
            AppUtils.buildInfoDialog(getActivityContext(), v, R.string.Common_text_see_details_button);
        }
    }


    /**
     * Runs doImport off the main thread with all parameters passed as strings. onPreExecute shows
     * the progress layout and onPostExecute hides it again.
     */
    public class ImportTask extends AsyncTask<String, Void, Void> {
        public ProgressDialog progressDialog;

        public ImportTask() {
            progressDialog = null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ImportActivity.this.showProgress();
        }

        @Override
        public Void doInBackground(String... args) {
            return runImport(args);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            finishImport(aVoid);
        }

        /**
         * Hides the progress layout. Any failure while doing so is ignored, so the task always
         * ends quietly.
         */
        public void finishImport(Void v) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ImportActivity.this.findViewById(R.id.ImportActivity_layout_progress).setVisibility(View.GONE);
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
        }

        /**
         * args holds the path, the separator and the two spinner strings, followed by the group id
         * and the mode as decimal text, which are parsed with Long.parseLong and Integer.parseInt.
         */
        public Void runImport(final String... args) {
            doImport(args[0], args[1], args[2], args[3], Long.parseLong(args[4]), Integer.parseInt(args[5]));
            return null;
        }
    }

}
