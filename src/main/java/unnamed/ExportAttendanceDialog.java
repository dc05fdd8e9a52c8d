/*
 * Shows a form for exporting a group's attendance as PDF or CSV, then writes the file through
 * GradeReportExporter when OK is pressed. The form covers students, term, an optional date range,
 * format options, font size, file name, a destination folder or cloud sharing, and a logo image.
 * Child pickers report back through callbacks. StudentPickerDialog calls onStudentsSelected, the
 * date picker calls onDateSet (pickerTarget tells it which field to fill), and folder selection
 * comes back through onActivityResult. Form state is written in onSaveInstanceState and read back
 * in onCreateDialog. With URI storage or cloud sharing, the file goes to the cache directory first
 * and is then copied into the chosen tree or shared.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tordador.cuadernoprofesor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog to export the list of student's absences.
 */
public class ExportAttendanceDialog extends DialogFragment implements StudentPickerDialog.StudentPickerListener, DatePickerDialog.OnDateSetListener {

    /**
     * The inflated layout, set in onCreateDialog. The listeners, buildFileName and
     * onSaveInstanceState all look views up through it, so none of them can work before the dialog
     * is created.
     */
    public View contentView;
    /**
     * Shows the logo saved in preferences, a newly picked image, or the camera placeholder after
     * the logo is deleted.
     */
    public ImageView logoView;
    /**
     * Read from the arguments in onCreate and overridden by saved state in onCreateDialog.
     */
    public int groupId;
    /**
     * Starts from the arguments; the term spinner changes it later, where 0 means all terms.
     */
    public int termId;
    /**
     * Kept across recreation. buildFileName and onSaveInstanceState update it, and onCreateDialog
     * puts it back into the text field.
     */
    public String fileName;
    /**
     * Plain path from the folder picker when URI storage is off; it is also restored into the
     * folder field.
     */
    public String folder;
    // Export to the cache and share the file instead of saving it to a folder
    public boolean saveToCloud = false;
    // Start date used to filter absences
    public Date startDate = null;
    // End date used to filter absences
    public Date endDate = null;

    // 1: start date being picked, 2: end date being picked
    public int pickerTarget = 0;
    /**
     * The host activity, cast in onAttach. It is passed to the paywall when a non-premium user
     * taps the logo.
     */
    public PremiumInterface premiumListener;
    /**
     * PDF font size: 8 until the font spinner parses a selected entry.
     */
    public float fontSize = 8;
    
    /**
     * Holds the destination tree picked in onActivityResult under URI storage, or restored from
     * LOGO_URI. The OK handler copies the cached export into it.
     */
    public DocumentFile selectedLogo = null;

    // Selected students
    public ArrayList selectedStudents = null;

    /**
     * Registered as a field initializer, because registering after the fragment is created throws
     * IllegalStateException. On success the picked image is copied to a fixed file named logo in
     * the cache, overwriting any earlier one. The image is then shown, and its path is stored in
     * preferences so later dialogs can load it.
     */
    public ActivityResultLauncher logoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // An OK result without an Intent means nothing was picked, so the current
                        // logo stays.
                        if(result.getData() == null){
                            return;
                        }
                        final Uri fileUri = result.getData().getData();
                        FileStorageHelper fileStorageHelper = new FileStorageHelper();
                        String newFile = fileStorageHelper.getCacheDirPath(getActivity()) + File.separator + "logo";
                        String fileCopied = fileStorageHelper.copyUriToPathStream(getActivity(), fileUri, newFile);
                        // A null return from the copy means it failed; the preference keeps its
                        // previous path.
                        if (fileCopied != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(newFile);
                            logoView.setImageBitmap(bitmap);
                            // guardado de la ruta del logo en preferencia
                            PreferencesStore prefs = PreferencesStore.getInstance(getActivity());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("export_pdf_logo_path", newFile);
                            edit.apply();
                        } else {
                            Logger.warn("someActivityResultLauncher fichero de URI ERROR");
                        }

                    }
                }
    });


    /**
     * A non-empty list replaces the selection. A null or empty list clears it and sets it to null,
     * which the OK handler rejects as missing students.
     */
    @Override
    public void onStudentsSelected(ArrayList studentIds) {
        if (studentIds != null && studentIds.size() > 0) {
            selectedStudents = studentIds;
        }else{
            if(selectedStudents != null){
                selectedStudents.clear();
            }
            selectedStudents = null;
        }
    }

    /**
     * Stores groupId, termId and title as arguments so they survive recreation. onCreate and
     * onCreateDialog read them back, so the dialog needs to be created through this method.
     */
    public static ExportAttendanceDialog newInstance(String title, int groupId, int termId) {
        ExportAttendanceDialog frag = new ExportAttendanceDialog();
        Bundle args = new Bundle();
        args.putInt("GROUPID", groupId);
        args.putInt("TERMID", termId);
        args.putString("title", title);
        frag.setArguments(args);

        if (frag.selectedStudents != null) {
            frag.selectedStudents.clear();
        }
        frag.selectedStudents = null;
        return frag;
    }

    /**
     * Para versiones AppCompatActivity.
     * @param activity
     */
    public void showFromAppCompat(AppCompatActivity activity) {
        // Removes any fragment already tagged "dialog" in the same transaction before showing this
        // one under that tag, so repeated calls don't stack dialogs. Adding to the back stack lets
        // Back pop the dialog.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // si existe relamente dialog
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
            transaction.addToBackStack(null);
            this.show(transaction, "dialog");
    }

    /**
     * Same steps as showFromAppCompat, for a plain FragmentActivity host.
     */
    public void showFromFragmentActivity(FragmentActivity activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // si existe relamente dialog
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        this.show(transaction, "dialog");
    }

    /**
     * Fills the start or end field according to pickerTarget, which the button that opened the
     * picker set. It then resets pickerTarget to 0, so a later callback without a button press
     * changes nothing. The month stays in the zero-based form the picker was opened with from
     * Calendar.MONTH.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        DateUtils dateU = new DateUtils();
        String dateStr = dateU.formatDate(year, monthOfYear, dayOfMonth);
        EditText editText = null;
        if (pickerTarget == 2) {
            editText = contentView.findViewById(R.id.end_date_editText);
            editText.setText(dateStr);
            endDate = dateU.createDate(year, monthOfYear, dayOfMonth);
        } else if (pickerTarget == 1) {
            editText = contentView.findViewById(R.id.start_date_editText);
            editText.setText(dateStr);
            startDate = dateU.createDate(year, monthOfYear, dayOfMonth);
        }
        pickerTarget = 0;
    }

    /**
     * Only RESULT_OK results do anything here; a canceled share or folder pick leaves the form as
     * it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10: vuelta del envío del fichero compartido
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                AppUtils.showToastResId(getActivity(), R.string.data_exported_successfully);
            }
        }

        // 100: selección de la carpeta de destino
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // With URI storage, the result is a tree URI kept as a DocumentFile in selectedLogo,
            // and the field shows only its display name. The folder text is not used in this mode,
            // because the OK handler writes to the cache and copies into this tree.
            if (AppUtils.isEnabledByDefault()) {
                Uri uri = data.getData();
                if (uri != null) {
                    selectedLogo = DocumentFile.fromTreeUri(getActivity(), uri);
                    EditText folderView = contentView.findViewById(R.id.folder_editText);
                    if (selectedLogo != null && folderView != null) {
                        folderView.setText(selectedLogo.getName());
                    }
                }
            } else {
                // Without URI storage, the helper turns the result into a path. The path is stored
                // and shown only when both it and the field are non-null.
                String folder = new FileStorageHelper().getFolderFromResult(getActivity(), data);
                EditText folderView = contentView.findViewById(R.id.folder_editText);
                if (folder != null && folderView != null) {
                    folderView.setText(folder);
                    this.folder = folder;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host must implement PremiumInterface. Otherwise attaching fails with a
     * ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        super.onAttach(context);
        try {
            premiumListener = (PremiumInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PremiumInterface");
        }
    }

    /**
     * Reads the ids set by newInstance, defaulting to 0. onCreateDialog runs after this and may
     * replace them from saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        termId = getArguments().getInt("TERMID", 0);
        groupId = getArguments().getInt("GROUPID", 0);
    }

    /**
     * Builds the whole form, wires each control to the fields above, and returns a dialog whose OK
     * button runs the export.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fragmentView = inflater.inflate(R.layout.export_attendance, null, false);
        // Kept in a field because the listeners and later callbacks reach views through it after
        // this method returns.
        contentView = fragmentView;
        // Saved state takes precedence over the arguments; its keys match those written in
        // onSaveInstanceState. LOGO_URI is turned back into a tree DocumentFile.
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getInt("GROUPID");
            termId = savedInstanceState.getInt("TERMID");
            saveToCloud = savedInstanceState.getBoolean("SAVE_CLOUD", false);
            selectedStudents = savedInstanceState.getIntegerArrayList("SELECTEDSTUDENTS");
            fileName = savedInstanceState.getString("FILENAME");
            folder = savedInstanceState.getString("FOLDER");
            String logoUri = savedInstanceState.getString("LOGO_URI");
            if (logoUri != null) {
                selectedLogo = DocumentFile.fromTreeUri(getActivity(), Uri.parse(logoUri));
            }
        }
        final EditText folderText = fragmentView.findViewById(R.id.folder_editText);
        // Tapping the folder field opens the picker; its result is handled in onActivityResult.
        folderText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FileStorageHelper().startFilePickerFromFragment(getActivity(), ExportAttendanceDialog.this);
            }
        });
        if (folder != null) {
            folderText.setText(folder);
        }
        // Options to export only to cloud
        CheckBox onlyToCloud = fragmentView.findViewById(R.id.checkBoxCloud);
        // Choosing cloud hides the folder field and lifts the folder requirement in the OK check.
        onlyToCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    folderText.setVisibility(View.INVISIBLE);
                    saveToCloud = true;
                } else {
                    folderText.setVisibility(View.VISIBLE);
                    saveToCloud = false;
                }
            }
        });
        // Set after the listener is attached, so a restored true also hides the folder field.
        onlyToCloud.setChecked(saveToCloud);

        final EditText fileNameText = fragmentView.findViewById(R.id.filename_editText);
        Button nameButton = fragmentView.findViewById(R.id.suggest_button);
        // Fills in a timestamped name from buildFileName, which also stores it in fileName.
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameText.setText(buildFileName());
            }
        });
        if (fileName != null) {
            fileNameText.setText(fileName);
        }
        // Launch student selection
        Button studentSelectionButton = fragmentView.findViewById(R.id.student_picker_button);
        // Opens the student picker with the current selection; the answer comes back through
        // onStudentsSelected.
        studentSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudentPickerDialog.newInstance(ExportAttendanceDialog.this, selectedStudents, groupId, termId).show(getActivity());
            }
        });

        // Selector de trimestres
        SchoolSpinnerHelper spinnerHelper = new SchoolSpinnerHelper();
        Spinner termsSpinner = fragmentView.findViewById(R.id.term_spinner);

        // cursor de los términos/trimestres
        DatabaseHelper dh = DatabaseHelper.getInstance(getActivity());
        Cursor cursor = dh.query(spinnerHelper.buildTermsQuery(true));
        spinnerHelper.fillSpinnerWithTitle(getActivity(), termsSpinner, cursor, getString(R.string.all_terms_title), this.termId, null);
        termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // recupera de los items del spinner el id del trimestre seleccionado
                long termId = spinnerHelper.getSelectedSpinnerItemId(parent, position);
                // Position 0 is treated as all terms, so its item id is ignored and termId becomes
                // 0.
                if (position == 0) {
                    ExportAttendanceDialog.this.termId = 0;
                } else {
                    ExportAttendanceDialog.this.termId = (int) termId;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Date filter
        final CheckBox useDatesCheck = fragmentView.findViewById(R.id.useDatesCheck);
        final LinearLayout datesBox = fragmentView.findViewById(R.id.datesBox);
        // Unchecking only hides the date box. The OK handler clears the dates when the box is
        // unchecked.
        useDatesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    datesBox.setVisibility(View.VISIBLE);
                } else {
                    datesBox.setVisibility(View.INVISIBLE);
                }
            }
        });
        ImageView button = fragmentView.findViewById(R.id.start_date_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 routes the picked date to the start field in onDateSet; the picker opens on
                // today's date.
                pickerTarget = 1;
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(ExportAttendanceDialog.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "datepicker");
            }
        });


        ImageView button2 = fragmentView.findViewById(R.id.end_date_button);
        button2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 routes the picked date to the end field in onDateSet.
                pickerTarget = 2;
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(ExportAttendanceDialog.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "datepicker");
            }
        });
        Spinner fontSpinner = fragmentView.findViewById(R.id.font_spinner);
        // Uses the selected position to index the font_sizes array and parses that entry into
        // fontSize. A missing resource is only logged, and the previous size stays.
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    FontScaleParser helper = new FontScaleParser();
                    fontSize = helper.parse(getResources().getStringArray(R.array.font_sizes)[position]);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        RadioButton radioJustifiedFront = fragmentView.findViewById(R.id.justified_front_radio);
        // Justified-front shows the justified and PDF panels, hides CSV, and disables the dates
        // option.
        radioJustifiedFront.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    contentView.findViewById(R.id.justified_options).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.pdf_options).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.checkDates).setEnabled(false);
                    contentView.findViewById(R.id.csv_options).setVisibility(View.GONE);
                }
            }
        });

        ((CheckBox) contentView.findViewById(R.id.checkDates)).setEnabled(false);

        RadioButton radioJustifiedBack = fragmentView.findViewById(R.id.justified_back_radio);
        // Justified-back hides the justified panel, shows PDF options, and enables the dates
        // option.
        radioJustifiedBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    contentView.findViewById(R.id.justified_options).setVisibility(View.GONE);
                    contentView.findViewById(R.id.pdf_options).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.checkDates).setEnabled(true);
                    contentView.findViewById(R.id.csv_options).setVisibility(View.GONE);
                }
            }
        });

        RadioButton radioCsv = fragmentView.findViewById(R.id.csv_radio);
        // Checking CSV shows only the CSV panel and disables radio_pdf and radio_justified_back.
        // Unchecking re-enables them; this is the only format listener that reacts to being
        // unchecked.
        radioCsv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    contentView.findViewById(R.id.justified_options).setVisibility(View.GONE);
                    contentView.findViewById(R.id.pdf_options).setVisibility(View.GONE);
                    contentView.findViewById(R.id.csv_options).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.radio_pdf).setEnabled(false);
                    contentView.findViewById(R.id.radio_justified_back).setEnabled(false);

                } else {
                    contentView.findViewById(R.id.radio_pdf).setEnabled(true);
                    contentView.findViewById(R.id.radio_justified_back).setEnabled(true);
                }
            }
        });

        logoView = fragmentView.findViewById(R.id.logo_imgView);
        // Non-premium users get the paywall instead of the picker. For others, the picked image is
        // handled by logoPickerLauncher.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Premium
                if (!AppUtils.isPremium(requireContext())) {
                    AppUtils.showPaywall(getActivity(), premiumListener);
                    return;
                }
                FileStorageHelper fileStorageHelper = new FileStorageHelper();
                fileStorageHelper.pickFileFromFragment(ExportAttendanceDialog.this, logoPickerLauncher, "image/*");
            }
        });
        // Carga del logo guardado si existe
        PreferencesStore prefs = PreferencesStore.getInstance(getActivity());
        // Loads a logo saved by an earlier pick, but only if the cached file still exists.
        String logoPath = prefs.getString("export_pdf_logo_path", null);
        if (logoPath != null && new File(logoPath).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
            logoView.setImageBitmap(bitmap);
        }
        // Borrar logo
        Button deleteLogoBtn = fragmentView.findViewById(R.id.delete_logo_btn);
        // Removes the preference and shows the placeholder. The cached file stays but is no longer
        // loaded, since loading needs the preference.
        deleteLogoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesStore prefs = PreferencesStore.getInstance(getActivity());
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("export_pdf_logo_path");
                edit.apply();
                logoView.setImageResource(R.drawable.ic_camera);
            }
        });

        // Title set by newInstance.
        String title = getArguments().getString("title");
        // Build the dialog
        return new AlertDialogBuilder(getActivity())
                .setTitle(title)
                .setView(fragmentView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    // Reads the form at click time, validates it, writes the
                                    // export, then leaves it in the folder, copies it into the
                                    // chosen tree, or shares it.
                                    String filename = fileNameText.getText().toString();
                                    String folder = folderText.getText().toString();
                                    FileStorageHelper fileStorageHelper = new FileStorageHelper();
                                    // Fechas sin son válidas
                                    if (useDatesCheck.isChecked()) {
                                        // A picked date is kept only while its field still has
                                        // text; if the text was cleared, the value set by
                                        // onDateSet is dropped.
                                        String dateStr = ((EditText) contentView.findViewById(R.id.start_date_editText)).getText().toString();
                                        if (StringUtils2.isEmpty(dateStr)) {
                                            startDate = null;
                                        }
                                        dateStr = ((EditText) contentView.findViewById(R.id.end_date_editText)).getText().toString();
                                        if (StringUtils2.isEmpty(dateStr)) {
                                            endDate = null;
                                        }
                                    } else {
                                        startDate = null;
                                        endDate = null;
                                    }
                                    // A file name, a folder unless sharing to cloud, and at least
                                    // one student are required. Otherwise the handler stops with a
                                    // toast and nothing is written.
                                    if (StringUtils2.isEmpty(filename)
                                            || (StringUtils2.isEmpty(folder) && !saveToCloud)
                                            || selectedStudents == null
                                            || selectedStudents.size() == 0) {
                                        AppUtils.showToastShort(getActivity(), getString(R.string.msg_required_parameters));
                                        return;
                                    }
                                    // con almacenamiento por URI se exporta primero a la CACHE
                                    if (AppUtils.isEnabledByDefault()) {
                                        // With URI storage the export is written to the cache
                                        // first and later copied into the tree in selectedLogo, so
                                        // the typed folder text is ignored.
                                        folder = fileStorageHelper.getCacheDirPath(getActivity());
                                    }
                                    final String DOT = ".";
                                    // Recopila todos los datos para generar el pdf
                                    RadioButton radioCsv = (RadioButton) contentView.findViewById(R.id.csv_radio);
                                    // An extension counts only when a dot appears after the first
                                    // character. For example, "faltas.PDF" with PDF chosen keeps
                                    // its name. "faltas.csv" with PDF chosen becomes
                                    // "faltas.csv.pdf". ".pdf" has no extension and becomes
                                    // ".pdf.pdf".
                                    boolean filenameExtension = filename.lastIndexOf(DOT) > 0;
                                    String ext;
                                    if (filenameExtension) {
                                        ext = filename.substring(filename.lastIndexOf(DOT) + 1);
                                    } else {
                                        ext = "";
                                    }
                                    // añade la extensión según el formato elegido
                                    if (!radioCsv.isChecked() && !ext.equalsIgnoreCase("pdf")) {
                                        filename += ".pdf";
                                    } else if (radioCsv.isChecked() && !ext.equalsIgnoreCase("csv")) {
                                        filename += ".csv";
                                    }
                                    String fullpath = null;
                                    boolean result = false;
                                    // Colons are removed and spaces become underscores, so "Faltas
                                    // 10:30.pdf" becomes "Faltas_1030.pdf". Only this name is used
                                    // for the file on disk.
                                    String filePdf = filename.replaceAll(":", "").replaceAll(" ", "_");
                                    // The exporters take folder and name separately. fullpath is
                                    // used only for sharing and for deleting a failed file.
                                    if (!saveToCloud) {
                                        fullpath = folder + File.separator + filePdf;
                                    } else {
                                        // caso de exportar a la nube
                                        // Siempre se exporta primero a un archivo temporal
                                        folder = fileStorageHelper.getCacheDirPath(getActivity());
                                        fullpath = folder + File.separator + filePdf;
                                    }
                                    String finalMsg = "";
                                    try {
                                        GradeReportExporter pdfExporter = new GradeReportExporter(getActivity());
                                        if (radioCsv.isChecked()) {
                                            Spinner formatSpinner = (Spinner) contentView.findViewById(R.id.justified_format_spinner);
                                            // The CSV separator is the first character of the
                                            // selected format entry.
                                            char separator = ((String) formatSpinner.getSelectedItem()).charAt(0);
                                            result = pdfExporter.exportAttendanceCsv(folder, filePdf, selectedStudents, groupId, termId, startDate, endDate, separator);
                                        } else {
                                            CheckBox careProfileCheck = (CheckBox) contentView.findViewById(R.id.check_care_profile);
                                            CheckBox bySubjectCheck = (CheckBox) contentView.findViewById(R.id.check_by_subject);
                                            CheckBox datesCheck = (CheckBox) contentView.findViewById(R.id.checkDates);
                                            RadioButton radioJustifiedBack = (RadioButton) contentView.findViewById(R.id.radio_justified_back);
                                            RadioButton radioJustifiedFront = (RadioButton) contentView.findViewById(R.id.justified_front_radio);
                                            CheckBox justifiedSubjectCheck = (CheckBox) contentView.findViewById(R.id.justified_by_subject);
                                            CheckBox justifiedByStudentCheck = (CheckBox) contentView.findViewById(R.id.justified_by_student);
                                            CheckBox byDateCheck = (CheckBox) contentView.findViewById(R.id.checkByDate);
                                            // Every option checkbox is read at click time,
                                            // including those in panels that are currently hidden.
                                            result = pdfExporter.exportAttendancePdf(folder, filePdf, selectedStudents,
                                                    groupId, termId, startDate, endDate,
                                                    careProfileCheck.isChecked(), bySubjectCheck.isChecked(),
                                                    datesCheck.isChecked(), radioJustifiedFront.isChecked(),
                                                    radioJustifiedBack.isChecked(), justifiedSubjectCheck.isChecked(),
                                                    justifiedByStudentCheck.isChecked(), byDateCheck.isChecked(), fontSize);
                                        }
                                        // Comparte el fichero con otras aplicaciones
                                        String mime = "application/pdf";
                                        if (radioCsv.isChecked()) {
                                            mime = "text/csv";
                                        }
                                        // A true result means the exporter wrote the file at
                                        // folder plus filePdf; what follows depends on the storage
                                        // mode.
                                        if (result == true) {
                                            if (!saveToCloud) {
                                                if (AppUtils.isEnabledByDefault()) {
                                                    // Opens a stream for a document named filePdf inside
                                                    // the selected tree, then copies the cached file
                                                    // into it. A false copy result reports an error.
                                                    ExportResult r = fileStorageHelper.openUriOutputStream(getActivity(), selectedLogo.getUri(), filePdf, mime);
                                                    boolean copiedToSd = fileStorageHelper.copyFileToStream(folder + File.separator + filePdf, r.stream);
                                                    if (copiedToSd == false) {
                                                        finalMsg = getString(R.string.error_exporting_pdf);
                                                        Logger.warn("Error exportando fichero PDF/CSV en folder=" + folder + "  filename=" + filePdf);
                                                    } else {
                                                        finalMsg = (getString(R.string.data_exported_successfully));
                                                    }
                                                } else {
                                                    finalMsg = (getString(R.string.data_exported_successfully));
                                                }
                                            } else {
                                                // is export to cloud selected
                                                File fileOut = new File(fullpath);
                                                // Shares the cached file through the FileProvider
                                                // with read permission. The result returns as
                                                // request 10, where onActivityResult shows the
                                                // success toast.
                                                Intent i = new Intent();
                                                i.setAction(Intent.ACTION_SEND);
                                                Uri url = FileProvider.getUriForFile(getActivity(), "com.tordador.cuadernoprofesor.fileprovider", fileOut);
                                                getActivity().grantUriPermission("com.tordador.cuadernoprofesor.fileprovider", url,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                i.setDataAndType(url, mime);
                                                i.putExtra(Intent.EXTRA_STREAM, url);
                                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivityForResult(i, 10);
                                            }
                                        } else {
                                            // A false result deletes whatever was written at
                                            // fullpath and adds a notification, along with the
                                            // error message.
                                            finalMsg = getString(R.string.error_exporting_pdf);
                                            Logger.error("Error exportando PDF. fullpath=" + fullpath);
                                            AppUtils.insertNotification(getActivity(), getString(R.string.error_exporting_pdf));
                                            File file = new File(fullpath);
                                            file.delete();
                                        }
                                    } catch (Exception e) {
                                        // Any exception shows an alert, is logged, adds a
                                        // notification, and triggers an attempt to delete the
                                        // partial file. A failure during that delete is ignored.
                                        e.printStackTrace();
                                        AppUtils.showAlert(getActivity(), getString(R.string.error_exporting_pdf) + ". " + e.getCause() + " " + e.toString());
                                        AppUtils.logError(Log.ERROR, "ExportFaltasDialog ", e);
                                        finalMsg = getString(R.string.error_exporting_pdf);
                                        AppUtils.insertNotification(getActivity(), finalMsg + " " + e.getMessage());
                                        try {
                                            File file = new File(fullpath);
                                            file.delete();
                                        } catch (Exception e2) {
                                            // the partial file may not exist
                                        }
                                    } finally {
                                        // Cloud export skips this toast because the share result
                                        // reports success in onActivityResult.
                                        if (!saveToCloud) {
                                            AppUtils.showToastShort(getActivity(), finalMsg);
                                        }
                                    }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }


    /**
     * Builds the export title, an underscore, and the current date-time, plus .csv or .pdf for the
     * chosen format. Spaces become underscores and colons are dropped, so a time part "10:30"
     * becomes "1030". It also stores the name in fileName and needs contentView, so it only works
     * after onCreateDialog.
     */
    public final String buildFileName() {
        DateUtils dateUtils = new DateUtils();
        StringBuilder fileName = new StringBuilder(getString(R.string.export_attendance_file_title));
        fileName.append("_").append(dateUtils.formatDateOptionalTime(new Date(), true).replaceAll(" ", "_").replaceAll(":", ""));
        RadioButton radioCsv = (RadioButton) contentView.findViewById(R.id.csv_radio);
        if (radioCsv.isChecked()) {
            fileName.append(".csv");
        } else {
            fileName.append(".pdf");
        }
        this.fileName = fileName.toString();
        return fileName.toString();
    }

    /**
     * Takes the file name from the text field, falling back to "default" if the lookup throws, for
     * example when contentView is not set yet. It then writes the keys that onCreateDialog reads
     * back, with selectedStudents stored as an Integer list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            EditText fileNameText = (EditText) contentView.findViewById(R.id.filename_editText);
            fileName = fileNameText.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
            fileName = "default";
        }
        outState.putInt("GROUPID", groupId);
        outState.putInt("TERMID", termId);
        outState.putBoolean("SAVE_CLOUD", saveToCloud);
        outState.putIntegerArrayList("SELECTEDSTUDENTS", selectedStudents);
        outState.putString("FILENAME", fileName);
        outState.putString("FOLDER", folder);
        if (selectedLogo != null) {
            outState.putString("LOGO_URI", selectedLogo.getUri().toString());
        }
    }

}
