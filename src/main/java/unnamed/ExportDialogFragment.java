/*
 * Collects export options in a dialog (students, activity columns, PDF or CSV, file name,
 * destination, display flags) and, on OK, writes a grade report through GradeReportExporter. The
 * ids arrive through the argument bundle built by newInstance and read in onCreate. View listeners
 * copy user choices into fields, and onSaveInstanceState / onCreateDialog carry a subset of those
 * fields across recreation. The student and column pickers report back through onStudentsSelected
 * and onItemsSelected. The finished file is left in a folder, copied into a picked document tree,
 * or shared with a send intent whose result comes back to onActivityResult.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ExportDialogFragment extends DialogFragment implements StudentPickerDialog.StudentPickerListener, ActivitySelector.ActivitySelectionListener {
    /**
     * Set in onAttach from the host activity and passed to the paywall when a non-premium user
     * taps the logo.
     */
    private PremiumInterface premiumListener;

    private int groupId;
    private int termId;
    private int tabId;
    private int studentId;

    private boolean showHidden = true;
    private boolean saveToCloud = false;
    private boolean showGrades = true;
    private boolean showAverages = true;
    private boolean showAbsences = false;
    private boolean showComments = false;
    private boolean compactLayout = false;

    /**
     * 1 selects PDF and 2 selects CSV; every branch in this class tests only these two values.
     */
    private int exportType = 1;

    /**
     * Holds the spinner position, not the separator character. The character is read from the
     * spinner's selected item at export time.
     */
    private int separator = 0;
    /**
     * Stays 8 until the font-scale spinner reports a selection, which then replaces it with a
     * parsed value.
     */
    private float fontScale = 8f;
    private String folderPath;

    private String fileName;

    /**
     * Holds the document tree chosen in the folder picker when AppUtils.isEnabledByDefault() is
     * true. Its URI is the output target for the final copy and is saved as LOGO_URI.
     */
    private DocumentFile logo = null;
    /**
     * null means nothing is selected. Both lists must be non-null and non-empty before OK will
     * export.
     */
    private ArrayList<Integer> selectedStudents = null;
    private ArrayList<Integer> selectedColumns = null;

    private EditText fileNameEdit;
    private LinearLayout csvOptions;
    private EditText folderEdit;
    private ImageView logoView;

    /**
     * Request code of the share intent. When that intent returns RESULT_OK, onActivityResult shows
     * the success toast.
     */
    private final int requestCode = 10;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private ActivityResultLauncher<Intent> imagePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() == null) return;
                    Uri uri = result.getData().getData();
                    FileStorageHelper fileStorageHelper = new FileStorageHelper();
                    // The picked image is copied to a fixed name, "logo", in the export folder, so
                    // each new pick overwrites the previous copy.
                    String filePath = fileStorageHelper.getExportFolder(getActivity()) + File.separator + "logo";
                    // copyUriToFile returns an Object. Only a result equal to Boolean.TRUE counts
                    // as success, so null or any other value goes to the error branch.
                    Object file = fileStorageHelper.copyUriToFile(getActivity(), uri, filePath);
                    // The path is only decoded and saved when the copy succeeded; on failure
                    // the preference keeps whatever logo path it held before.
                    if (Boolean.TRUE.equals(file)) {
                        Bitmap logoBitmap = BitmapFactory.decodeFile(filePath);
                        logoView.setImageBitmap(logoBitmap);
                        PreferencesStore.getInstance(getActivity()).edit().putString("export_pdf_logo_path", filePath).apply();

                    } else {
                        Logger.error("someActivityResultLauncher fichero de URI ERROR");
                    }
                }
            });

    public static ExportDialogFragment newInstance(String title, int groupId, int termId, int tabId) {
        // A studentId of 0 means no student is preselected.
        return newInstance(title, groupId, termId, tabId, 0);
    }

    public static ExportDialogFragment newInstance(String title, int groupId, int termId, int tabId, int studentId) {
        ExportDialogFragment fragment = new ExportDialogFragment();
        Bundle args = new Bundle();
        args.putInt("GROUPID", groupId);
        args.putInt("TERMID", termId);
        args.putInt("TABID", tabId);
        args.putInt("STUDENTID", studentId);
        args.putString("title", title);
        fragment.setArguments(args);

        if (fragment.selectedStudents != null) {
            fragment.selectedStudents.clear();
        }
        fragment.selectedStudents = null;

        if (fragment.selectedColumns != null) {
            fragment.selectedColumns.clear();
        }
        fragment.selectedColumns = null;

        // A positive id preselects exactly that one student, so OK can export without opening the
        // student picker; columns must still be chosen.
        if (studentId > 0) {
            // Set student already selected
            fragment.selectedStudents = new ArrayList();
            fragment.selectedStudents.add(studentId);
        }

        return fragment;
    }

    @Override
    public void onStudentsSelected(ArrayList studentIds) {
        // A null or empty selection is stored as null, which the OK validation treats as "no
        // students chosen".
        if (studentIds != null && studentIds.size() > 0) {
            selectedStudents = studentIds;
        } else {
            if (selectedStudents != null) {
                selectedStudents.clear();
            }
            selectedStudents = null;
        }
    }

    private String buildDefaultFileName() {
        DateUtils dateUtils = new DateUtils();
        // The name is the reports string plus "_" plus the formatted date with spaces turned into
        // underscores and colons removed; a formatted value "a b:c" would become "a_bc". The
        // extension then follows exportType.
        String fileName = getString(R.string.reports) + "_" + dateUtils.formatDate(new Date(), true).replaceAll(" ", "_").
                replaceAll(":", "");
        if (exportType == 1) {
            fileName += ".pdf";
        } else {
            fileName += ".csv";
        }
        // Stored in the field as well, so onCreateDialog can put it back into the name box after
        // recreation.
        this.fileName = fileName;
        return fileName;
    }

    private String buildFileName(String name, String surname) {
        DateUtils dateUtils = new DateUtils();
        // Set user display name
        name = (name + "_" + surname).replaceAll("[+.^:,'`/%!&=*;¿?\"]", "").replaceAll(" ", "_").replaceAll(":", "") + "_";
        // Set DATE
        name += dateUtils.formatDate(new Date(), false).replaceAll(" ", "_").replaceAll(":", "");
        if (exportType == 1) {
            name += ".pdf";
        } else {
            name += ".csv";
        }
        // In per-student export this overwrites the field on every iteration, leaving the last
        // student's name in it.
        this.fileName = name;
        return name;
    }

    /**
     * Only a checked button changes the type: csv_rb gives 2, and any other checked button (pdf_rb
     * or pdf_rb2) gives 1. The CSV options are hidden with INVISIBLE, which keeps their space,
     * while the PDF options use GONE.
     */
    public void onExportTypeChanged(View view, View radioButton) {
        boolean checked = ((RadioButton) radioButton).isChecked();
        if (radioButton.getId() == R.id.csv_rb && checked) {
            this.exportType = 2;
        } else if (checked) {
            this.exportType = 1;
        }

        if (this.exportType == 1) {
            csvOptions.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.export_pdf_options).setVisibility(View.VISIBLE);
        } else {
            csvOptions.setVisibility(View.VISIBLE);
            view.findViewById(R.id.export_pdf_options).setVisibility(View.GONE);
        }
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction, so only one such
     * dialog stays shown. The back-stack entry lets Back dismiss it.
     */
    public void showIn(AppCompatActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        ExportDialogFragment.this.show(ft, "dialog");
    }

    @Override
    public void onItemsSelected(ArrayList columns) {
        if (columns != null && columns.size() > 0) {
            selectedColumns = columns;
        } else {
            selectedColumns = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the share intent started with this.requestCode is reported with
        // a toast.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                AppUtils.showToastResId(getActivity(), R.string.fichero_exportado_ok);
            }
        }

        // Result of the folder picker
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // With isEnabledByDefault, the result is taken as a document-tree URI and its name is
            // shown. Otherwise the helper resolves a folder path, which is both shown and kept in
            // folderPath.
            if (AppUtils.isEnabledByDefault()) {
                Uri uri = data.getData();
                if (uri != null) {
                    logo = DocumentFile.fromTreeUri(getActivity(), uri);
                    // View.findViewById returns the view itself when its own id matches, so div
                    // refers to folderEdit.
                    TextView div = (EditText) folderEdit.findViewById(R.id.export_folder);

                    if (logo != null) {
                        if (div != null) {
                            div.setText(logo.getName());
                        }
                    }
                }
            } else {
                String folderName = new FileStorageHelper().getFolderFromResult(getActivity(), data);
                if (folderName != null) {
                    folderEdit.setText(folderName);
                    folderPath = folderName;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        super.onAttach(context);
        try {
            // The host activity must implement PremiumInterface; if it does not, attaching fails
            // with a ClassCastException naming the context.
            premiumListener = (PremiumInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PremiumInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing argument keys default to 0, the same value newInstance passes for "no student".
        termId = getArguments().getInt("TERMID", 0);
        groupId = getArguments().getInt("GROUPID", 0);
        tabId = getArguments().getInt("TABID", 0);
        studentId = getArguments().getInt("STUDENTID", 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_export, null, false);

        // Saved state overrides the argument values read in onCreate. showGrades, showAverages,
        // showAbsences, showComments, compactLayout and fontScale are not saved, so they return to
        // their field defaults after recreation.
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getInt("GROUPID");
            termId = savedInstanceState.getInt("TERMID");
            tabId = savedInstanceState.getInt("TABID");
            studentId = savedInstanceState.getInt("STUDENTID");

            separator = savedInstanceState.getInt("CSVSeparator");
            showHidden = savedInstanceState.getBoolean("MOSTRAR_OCULTOS", true);
            saveToCloud = savedInstanceState.getBoolean("SAVE_CLOUD", false);

            exportType = savedInstanceState.getInt("TIPOEXPORT");
            this.selectedColumns = savedInstanceState.getIntegerArrayList("SELECTEDCOLUMNS");
            this.selectedStudents = savedInstanceState.getIntegerArrayList("SELECTEDSTUDENTS");

            this.fileName = savedInstanceState.getString("FILENAME");

            folderPath = savedInstanceState.getString("FOLDER");

            String logoUri = savedInstanceState.getString("LOGO_URI");
            if (logoUri != null) {
                // Rebuilds the picked document tree from its saved URI string.
                logo = DocumentFile.fromTreeUri(getActivity(), Uri.parse(logoUri));
            }
        }

        csvOptions = (LinearLayout) dialogView.findViewById(R.id.export_csv_options);

        folderEdit = (EditText) dialogView.findViewById(R.id.export_folder);
        folderEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                // The picker is opened with this fragment so that its result arrives in
                // onActivityResult.
                fileStorageHelper.openFolderPicker(getActivity(), ExportDialogFragment.this);
            }
        });
        if (this.folderPath != null) {
            folderEdit.setText(this.folderPath);
        }

        CheckBox save_cloud = ((CheckBox) dialogView.findViewById(R.id.export_save_cloud));
        // Checking the cloud box hides the folder field and sets saveToCloud, which lets OK accept
        // an empty folder path.
        save_cloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // checked
                    folderEdit.setVisibility(View.INVISIBLE);
                    saveToCloud = true;
                } else {
                    folderEdit.setVisibility(View.VISIBLE);
                    saveToCloud = false;
                }
            }
        });
        // Called after the listener is attached, so a restored value also updates the folder
        // field's visibility.
        save_cloud.setChecked(saveToCloud);

        // The three radio buttons share onExportTypeChanged. pdf_rb2 also selects PDF, and its
        // checked state is passed to the PDF exporter as a separate flag.
        RadioButton rbCsv = (RadioButton) dialogView.findViewById(R.id.csv_rb);
        rbCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExportTypeChanged(dialogView, view);
            }
        });
        RadioButton rbPdf = (RadioButton) dialogView.findViewById(R.id.pdf_rb);
        rbPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExportTypeChanged(dialogView, view);
            }
        });
        RadioButton rb3 = (RadioButton) dialogView.findViewById(R.id.pdf_rb2);
        rb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExportTypeChanged(dialogView, view);
            }
        });
        // Applies the current type to the controls. A restored PDF type checks pdf_rb, not
        // pdf_rb2.
        if (exportType == 1) { //PDF
            rbPdf.setChecked(true);
            csvOptions.setVisibility(View.INVISIBLE);
            dialogView.findViewById(R.id.export_pdf_options).setVisibility(View.VISIBLE);
        } else { //CSV
            rbCsv.setChecked(true);
            csvOptions.setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.export_pdf_options).setVisibility(View.GONE);
        }

        fileNameEdit = (EditText) dialogView.findViewById(R.id.export_filename);

        final Spinner csvSeparatorSpinner = (Spinner) dialogView.findViewById(R.id.csvSeparator_spinner);
        csvSeparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parentView, View selectedItemView, int position, long id) {
                separator = position;
            }

            @Override
            public void onNothingSelected(AdapterView parentView) {
            }

        });
        // setSelection restores the saved position; the listener above keeps separator in step
        // with later changes.
        csvSeparatorSpinner.setSelection(separator);

        Spinner fontScaleSpinner = (Spinner) dialogView.findViewById(R.id.scale_font_spinner);
        fontScaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    FontScaleParser parser = new FontScaleParser();
                    // The spinner position indexes scale_font_values, so the spinner entries must
                    // be in the same order as that array. If the resource is missing, fontScale
                    // keeps its previous value.
                    fontScale = parser.parse(getResources().getStringArray(R.array.scale_font_values)[position]);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Default filename
        Button generator = (Button) dialogView.findViewById(R.id.export_generate_filename);
        generator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites whatever the user typed with a fresh default name that carries the
                // current extension.
                fileNameEdit.setText(buildDefaultFileName());
            }
        });
        // Puts back a name that was saved or built before recreation.
        if (this.fileName != null) {
            fileNameEdit.setText(this.fileName);
        }
        // Students selection
        Button studentSelection = (Button) dialogView.findViewById(R.id.export_selectestudent_button);
        studentSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection so the picker can show it; the new choice comes
                // back through onStudentsSelected.
                StudentPickerDialog dialog = StudentPickerDialog.newInstance(ExportDialogFragment.this, selectedStudents, groupId, termId);
                dialog.showIn(getActivity());
            }
        });
        // Columns selection
        Button selectColumns = (Button) dialogView.findViewById(R.id.export_select_field);
        selectColumns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for columns; the result comes back through onItemsSelected.
                ActivitySelector dialog = ActivitySelector.obtainWithSelection(ExportDialogFragment.this, selectedColumns, groupId, termId, tabId);
                dialog.show(getActivity());
            }
        });

        CheckBox includeHiddenCheckBox = (CheckBox) dialogView.findViewById(R.id.export_ocultas);
        includeHiddenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // checked
                    showHidden = true;
                } else {
                    showHidden = false;
                }
            }
        });
        // Restores the flag, although OK reads this checkbox's state directly rather than the
        // showHidden field.
        includeHiddenCheckBox.setChecked(showHidden);

        CheckBox showPct = (CheckBox) dialogView.findViewById(R.id.export_mostrar_notas);
        showPct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // checked
                    showGrades = true;
                } else {
                    showGrades = false;
                }
            }
        });

        CheckBox showAvrsCb = (CheckBox) dialogView.findViewById(R.id.export_mostrar_medias);
        showAvrsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // checked
                    showAverages = true;
                } else {
                    showAverages = false;
                }
            }
        });

        CheckBox showAbsencesCb = (CheckBox) dialogView.findViewById(R.id.export_mostrar_asistencia);
        showAbsencesCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // checked
                    showAbsences = true;
                    // Showing attendance disables the averages box. showAverages keeps its value
                    // and is still passed to the exporter.
                    showAvrsCb.setEnabled(false);
                } else {
                    showAbsences = false;
                    showAvrsCb.setEnabled(true);
                }
            }
        });

        CheckBox showGradesIfAbsences = (CheckBox) dialogView.findViewById(R.id.export_asistencia_mostrar_calificaciones);
        showGradesIfAbsences.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking this box forces attendance off and disables its box.
                // setChecked(false) also fires the attendance listener, which re-enables the
                // averages box. Checking this box enables both again.
                if (!isChecked) {
                    showAbsences = false;
                    showAbsencesCb.setChecked(false);
                    showAvrsCb.setEnabled(true);
                    showAbsencesCb.setEnabled(false);
                } else {
                    showAvrsCb.setEnabled(true);
                    showAbsencesCb.setEnabled(true);
                }
            }
        });

        CheckBox showComments = (CheckBox) dialogView.findViewById(R.id.export_mostrar_comentarios);
        showComments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A local checkbox named showComments hides the field, so the qualified
                // ExportDialogFragment.this is needed to reach the field; compactLayout below has
                // the same shadowing.
                ExportDialogFragment.this.showComments = isChecked;
            }
        });

        CheckBox compactLayout = (CheckBox) dialogView.findViewById(R.id.compact_layout);
        compactLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ExportDialogFragment.this.compactLayout = isChecked;
            }
        });

        logoView = (ImageView) dialogView.findViewById(R.id.logo_image);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing a logo needs premium; non-premium users get the paywall and no picker
                // opens.
                if (!AppUtils.isPremium(requireContext())) {
                    // Show Paywall
                    AppUtils.showPaywall(getActivity(), premiumListener);
                    return;
                }
                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                fileStorageHelper.launchFilePicker(ExportDialogFragment.this, imagePicker, "image/*");
            }
        });
        SharedPreferences prefs = PreferencesStore.getInstance(getActivity());
        String logoPath = prefs.getString("export_pdf_logo_path", null);
        // The stored logo is shown only if its file still exists; otherwise the view keeps its
        // layout image.
        if (logoPath != null) {
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                Bitmap logoBitmap = BitmapFactory.decodeFile(logoPath);
                logoView.setImageBitmap(logoBitmap);
            }
        }

        Button removeLogo = (Button) dialogView.findViewById(R.id.remove_logo_button);
        removeLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = PreferencesStore.getInstance(getActivity());
                // Clears only the preference and resets the image; the copied logo file is not
                // deleted here.
                prefs.edit().remove("export_pdf_logo_path").apply();
                logoView.setImageResource(R.drawable.logo_inverso);
            }
        });

        final SwitchCompat perStudentSwitch = (SwitchCompat) dialogView.findViewById(R.id.per_student_switch);
        perStudentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In per-student mode every file name is built from the student's name, so the
                // typed name is ignored and the field is disabled.
                fileNameEdit.setEnabled(!isChecked);
            }
        });

        String title = getArguments().getString("title");
        return new AlertDialogBuilder(getActivity()).
                setTitle(title).
                setView(dialogView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Non-premium users get the paywall and nothing is validated or
                            // exported.
                            if (!AppUtils.isPremium(requireContext())) {
                                // Show Paywall
                                AppUtils.showPaywall(getActivity(), (PremiumInterface) getActivity());
                                return;
                            }
                            String fileName = fileNameEdit.getText().toString();
                            String path = folderEdit.getText().toString();
                            // Read from the checkbox at click time, not from the showHidden field.
                            boolean includeHidden = includeHiddenCheckBox.isChecked();

                            // Check fields
                            if (!StringUtils2.isEmpty(fileName) &&
                                    (!StringUtils2.isEmpty(path) || saveToCloud) &&
                                    selectedStudents != null &&
                                    selectedColumns != null &&
                                    selectedStudents.size() != 0 &&
                                    selectedColumns.size() != 0) {

                                // Validation has passed: a file name is given, a folder is given
                                // unless saving to the cloud, and both selections hold at least
                                // one id. Any failure falls to the "fill in fields" toast.
                                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                                // In this mode the exporter writes into the app's export folder,
                                // and the file is copied into the picked tree afterwards.
                                if (AppUtils.isEnabledByDefault()) {
                                    path = fileStorageHelper.getExportFolder(getActivity());
                                }

                                String extension = "";
                                String finalFilePath = "";

                                // A dot at index 0 does not count as an extension. "report.PDF"
                                // with type PDF keeps its name because the comparison ignores
                                // case; "report" becomes "report.pdf"; and "a.csv" with type PDF
                                // becomes "a.csv.pdf".
                                int i = fileName.lastIndexOf('.');
                                if (i > 0) {
                                    extension = fileName.substring(i + 1);
                                }

                                if (exportType == 1 && !extension.equalsIgnoreCase("pdf")) {
                                    fileName += ".pdf";
                                } else if (exportType == 2 && !extension.equalsIgnoreCase("csv")) {
                                    fileName += ".csv";
                                }

                                // Runs after the extension is fixed; "my file:1.pdf" becomes
                                // "my_file1.pdf".
                                fileName = fileName.replaceAll(":", "").replaceAll(" ", "_");

                                if (!saveToCloud) {
                                    finalFilePath = path + File.separator + fileName;
                                } else {
                                    // Path to save on cloud
                                    path = getActivity().getFilesDir().getAbsolutePath();
                                    finalFilePath = getActivity().getFilesDir() + File.separator + fileName;
                                }

                                String message = "";
                                try {
                                    GradeReportExporter exporter = new GradeReportExporter(getActivity());
                                    boolean fileGenerated = false;
                                    // In combined mode the first iteration already exports every
                                    // selected student and the break at the end of the loop stops
                                    // it, so one file results. In per-student mode each pass
                                    // writes one file.
                                    for (Integer studentId : selectedStudents) {
                                        if (exportType == 1) { // Exportar informe de PDF
                                            if (!perStudentSwitch.isChecked()) {
                                                fileGenerated = exporter.exportGradesPdf(path, fileName, includeHidden, selectedStudents, selectedColumns, groupId, termId, tabId,
                                                        rb3.isChecked(), showGrades, showAverages, showAbsences, showGradesIfAbsences.isChecked(), fontScale,
                                                        ExportDialogFragment.this.showComments, ExportDialogFragment.this.compactLayout);
                                            } else {
                                                ArrayList ids = new ArrayList();
                                                SchoolSpinnerHelper hlp = new SchoolSpinnerHelper();
                                                // The typed name is replaced by one built from this
                                                // student's name and surname with the current
                                                // extension.
                                                fileName = buildFileName(hlp.getStudentName(getActivity(), studentId), hlp.getStudentSurname(getActivity(), studentId));
                                                ids.add(studentId);
                                                fileGenerated = exporter.exportGradesPdf(path, fileName, includeHidden, ids, selectedColumns, groupId, termId, tabId,
                                                        rb3.isChecked(), showGrades, showAverages, showAbsences, showGradesIfAbsences.isChecked(), fontScale,
                                                        ExportDialogFragment.this.showComments, ExportDialogFragment.this.compactLayout);
                                            }
                                        } else {
                                            // Exportar informe de CSV
                                            char separatorChar = ((String) csvSeparatorSpinner.getSelectedItem()).charAt(0);
                                            if (!perStudentSwitch.isChecked()) {
                                                fileGenerated = exporter.exportGradesCsv(path, fileName, separatorChar, includeHidden, selectedStudents, selectedColumns, groupId, termId, tabId,
                                                        ExportDialogFragment.this.showComments, ExportDialogFragment.this.compactLayout);
                                            } else {
                                                ArrayList ids = new ArrayList();
                                                SchoolSpinnerHelper hlp = new SchoolSpinnerHelper();
                                                fileName = buildFileName(hlp.getStudentName(getActivity(), studentId), hlp.getStudentSurname(getActivity(), studentId));
                                                ids.add(studentId);
                                                fileGenerated = exporter.exportGradesCsv(path, fileName, separatorChar, includeHidden, ids, selectedColumns, groupId, termId, tabId,
                                                        ExportDialogFragment.this.showComments, ExportDialogFragment.this.compactLayout);
                                            }
                                        }

                                        if (fileGenerated) {
                                            String mime;
                                            if (exportType == 1) {
                                                mime = "application/pdf";
                                            } else {
                                                mime = "text/csv";
                                            }

                                            if (!saveToCloud) {
                                                if (AppUtils.isEnabledByDefault()) {
                                                    // Copies the file the exporter wrote in the export
                                                    // folder into a new document of the given MIME type
                                                    // in the picked tree.
                                                    ExportResult result = fileStorageHelper.openUriOutputStream(getActivity(), logo.getUri(), fileName, mime);
                                                    boolean copied = fileStorageHelper.copyFileToStream(path + File.separator + fileName, result.stream);
                                                    if (copied) {
                                                        message = getString(R.string.fichero_exportado_ok);
                                                    } else {
                                                        message = getString(R.string.fichero_exportado_error);
                                                        Logger.error("Error exportando fichero PDF/CSV en folder=" + path + "  filename=" + fileName);
                                                    }
                                                } else {
                                                    message = getString(R.string.fichero_exportado_ok);
                                                }
                                            } else {
                                                File file = new File(path, fileName);
                                                Intent sharingIntent = new Intent();
                                                sharingIntent.setAction(Intent.ACTION_SEND);
                                                if (exportType == 1) {
                                                    sharingIntent.setType(mime);
                                                } else {
                                                    sharingIntent.setType(mime);
                                                }
                                                // Grants read access on the FileProvider URI so the
                                                // receiving app can open the file. In per-student
                                                // cloud mode one share intent starts per student.
                                                Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.tordador.cuadernoprofesor.fileprovider", file);
                                                getActivity().grantUriPermission("com.tordador.cuadernoprofesor.fileprovider", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                sharingIntent.setDataAndType(fileUri, mime);
                                                sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivityForResult(sharingIntent, requestCode);
                                            }
                                        } else {
                                            // On failure the user also gets a notification, and
                                            // the file for the current fileName is deleted.
                                            message = getString(R.string.fichero_exportado_error);
                                            AppUtils.insertNotification(getActivity(), message);
                                            // Deletes the file at the same path and name the
                                            // exporter was given.
                                            File file = new File(path, fileName);
                                            file.delete();
                                        }

                                        // Without per-student mode the loop ends after its first
                                        // pass.
                                        if (!perStudentSwitch.isChecked()) {
                                            break;
                                        }
                                    }
                                } catch (IOException e) {
                                    // An IOException only shows an alert, so message can still be
                                    // empty when the finally block shows its toast.
                                    AppUtils.logError(Log.ERROR, "ERROR exportando PDF IOException.", e);
                                    AppUtils.showAlert(getActivity(), getString(R.string.fichero_exportado_error) + ". " + e.getMessage());
                                } catch (Exception e) {
                                    AppUtils.showAlert(getActivity(), getString(R.string.fichero_exportado_error) + ". " + e.getMessage());
                                    message = getString(R.string.fichero_exportado_error);
                                    AppUtils.insertNotification(getActivity(), "" + message + " " + e.getMessage());
                                    AppUtils.logError(Log.ERROR, "ERROR exportando PDF.", e);
                                } finally {
                                    // Cloud exports show no toast here; their result is reported
                                    // when the share intent returns to onActivityResult.
                                    if (!saveToCloud) {
                                        AppUtils.showToastShort(getActivity(), message);
                                    }
                                }
                            } else {
                                AppUtils.showToastResId(getActivity(), R.string.informe_rellenar_campos);
                            }
                        } catch (Throwable throwable) {
                            throw throwable;
                        }
                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel operation
                    }
                }).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current fields
        try {
            if (fileNameEdit != null) {
                // Copies the current text into the field so a typed but unsaved name survives
                // recreation.
                fileName = fileNameEdit.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        outState.putInt("GROUPID", groupId);
        outState.putInt("TERMID", termId);
        outState.putInt("TABID", tabId);
        outState.putInt("STUDENTID", studentId);

        outState.putInt("CSVSeparator", separator);
        outState.putBoolean("MOSTRAR_OCULTOS", showHidden);
        outState.putBoolean("SAVE_CLOUD", saveToCloud);

        outState.putInt("TIPOEXPORT", exportType);
        outState.putIntegerArrayList("SELECTEDSTUDENTS", selectedStudents);
        outState.putIntegerArrayList("SELECTEDCOLUMNS", selectedColumns);
        outState.putString("FILENAME", fileName);
        outState.putString("FOLDER", this.folderPath);
        // The tree URI is saved only when a folder tree was picked.
        if (logo != null) {
            outState.putString("LOGO_URI", logo.getUri().toString());
        }
    }
}
