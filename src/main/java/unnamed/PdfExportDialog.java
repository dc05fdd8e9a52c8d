/*
 * A DialogFragment whose dates, chosen folder and pending date field live in fields, and survive
 * recreation through onSaveInstanceState and onCreate. onCreateDialog builds the view. Tapping a
 * date opens a DatePickerDialog tagged "datePicker", which reports back through onDateSet. Tapping
 * the folder row launches the system folder picker. OK is intercepted so that an empty name keeps
 * the dialog open; otherwise it formats the dates, calls one of the two callback methods depending
 * on whether a folder was picked, and dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

/**
 * Asks how to export a diary to PDF: the file name, the dates (from a month ago to today at
 * first), landscape pages and newest entries first. With a folder picked, the PDF is written to
 * the app's cache and the callback copies it into the folder; with none, the callback writes it to
 * the app's export folder.
 */
public class PdfExportDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Implemented by the target fragment. Both methods receive dates already formatted by
     * DateUtils.formatDate. The boolean from tryExportPdf is ignored here.
     */
    public interface Callback {
        void exportPdf(DocumentFile folder, String tempFolder, String fileName, String startDate, String endDate, boolean landscape, boolean descending);

        boolean tryExportPdf(String folder, String fileName, String startDate, String endDate, boolean landscape, boolean descending);
    }

    /**
     * Both dates start at the moment of creation, time of day included. The constructor then moves
     * startDate back a month.
     */
    private final Calendar startDate = Calendar.getInstance();
    private final Calendar endDate = Calendar.getInstance();
    /**
     * Remembers which field the open picker is for, because onDateSet gives no such hint. It is
     * saved, so it survives recreation.
     */
    private boolean pickingStart;
    private TextView startView;
    private TextView endView;
    private TextView folderView;
    private DocumentFile folder;
    /**
     * Registered in onCreate, before the fragment starts, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Uri> folderPicker;

    /** The system recreates the dialog with this one, then hands it its saved state. */
    public PdfExportDialog() {
        // Calendar.add keeps the day within range: starting from the 31st, a shorter previous
        // month gives its last day.
        startDate.add(Calendar.MONTH, -1);
    }

    /** callback is the diary's page (a fragment), kept as the target so a recreated dialog finds it. */
    public PdfExportDialog(Callback callback) {
        this();
        // The cast throws ClassCastException if callback is not a Fragment.
        setTargetFragment((Fragment) callback, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("START", startDate.getTimeInMillis());
        outState.putLong("END", endDate.getTimeInMillis());
        // Only the folder's URI is saved; onCreate rebuilds the DocumentFile from it with
        // fromTreeUri.
        outState.putParcelable("FOLDER", folder == null ? null : folder.getUri());
        outState.putBoolean("PICKING_START", pickingStart);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before onCreateDialog runs, so the views show the restored dates and folder
        // from the start.
        if (savedInstanceState != null) {
            startDate.setTimeInMillis(savedInstanceState.getLong("START"));
            endDate.setTimeInMillis(savedInstanceState.getLong("END"));
            Uri folderUri = savedInstanceState.getParcelable("FOLDER");
            folder = folderUri == null ? null : DocumentFile.fromTreeUri(requireContext(), folderUri);
            pickingStart = savedInstanceState.getBoolean("PICKING_START");
        }
        // A date picker recreated with the dialog (the device was turned) reports to this one.
        DatePickerDialog picker = (DatePickerDialog) getParentFragmentManager().findFragmentByTag("datePicker");
        if (picker != null) {
            picker.setOnDateSetListener(this);
        }
        // A null uri means the pick was cancelled, so the earlier folder stays. folderView is set
        // in onCreateDialog, which runs before any pick can return.
        folderPicker = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            if (uri != null) {
                folder = DocumentFile.fromTreeUri(requireContext(), uri);
                folderView.setText(folder.getName());
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is given, because the AlertDialog supplies the container once the view is set
        // on it.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_export_diary, null);
        EditText fileName = view.findViewById(R.id.diary_pdf_filename);
        CheckBox landscape = view.findViewById(R.id.diary_pdf_landscape);
        CheckBox descending = view.findViewById(R.id.diary_pdf_descending);
        folderView = view.findViewById(R.id.diary_pdf_folder);
        folderView.setOnClickListener(v -> folderPicker.launch(null));
        if (folder != null) {
            folderView.setText(folder.getName());
        }
        startView = view.findViewById(R.id.diary_pdf_start);
        endView = view.findViewById(R.id.diary_pdf_end);
        showDates();
        startView.setOnClickListener(v -> pickDate(true, startDate));
        endView.setOnClickListener(v -> pickDate(false, endDate));

        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.Exportar_diario)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK listener is set in the OnShowListener, replacing the default that always
        // dismisses, so a missing name leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = fileName.getText().toString().trim();
            if (name.isEmpty()) {
                AppUtils.showToastResId(requireActivity(), R.string.El_fichero_pdf_folder_requerido);
                return;
            }
            name = AppUtils.appendIfMissing(name, ".pdf");
            DateUtils dateUtils = new DateUtils();
            String start = dateUtils.formatDate(startDate.getTime());
            String end = dateUtils.formatDate(endDate.getTime());
            FileStorageHelper storage = new FileStorageHelper();
            // Read from the target fragment on each tap rather than kept in a field, so a
            // recreated dialog still finds it.
            Callback callback = (Callback) getTargetFragment();
            // With a folder, the cache path is where the PDF is first written before being copied.
            // Without one, the app's export folder is the destination.
            if (folder != null) {
                callback.exportPdf(folder, storage.getCacheDirPath(requireActivity()), name, start, end, landscape.isChecked(), descending.isChecked());
            } else {
                callback.tryExportPdf(storage.getExportFolder(requireActivity()), name, start, end, landscape.isChecked(), descending.isChecked());
            }
            dismiss();
        }));
        return dialog;
    }

    private void pickDate(boolean start, Calendar date) {
        pickingStart = start;
        // The picker opens at the field's current date. The month goes in 0-based, as Calendar
        // keeps it, and comes back the same way through onDateSet, so no conversion is needed.
        DatePickerDialog.newInstance(this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
                .show(getParentFragmentManager(), "datePicker");
    }

    private void showDates() {
        DateUtils dateUtils = new DateUtils();
        // The fields show the short format, while the callback receives formatDate's format.
        startView.setText(dateUtils.formatShortDate(startDate.getTime()));
        endView.setText(dateUtils.formatShortDate(endDate.getTime()));
    }

    /**
     * Calendar.set changes only year, month and day, so the time of day already held is kept. The
     * field is chosen by pickingStart.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        (pickingStart ? startDate : endDate).set(year, monthOfYear, dayOfMonth);
        showDates();
    }
}
