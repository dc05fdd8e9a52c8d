/*
 * Edits or creates a diary entry in a dialog fragment and hands the result to the fragment set as
 * its target. The name, id and date survive recreation through the saved state, and a date picker
 * still open across recreation is reattached to the new dialog. The OK button is rewired after the
 * dialog shows so that empty text keeps it open; a valid entry is packed into a bundle and passed
 * to saveDiaryEntry before the dialog closes.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Writes a diary entry: its date (today for a new one) and its text, for the group or student
 * named in the title. OK hands ID (0 for a new entry), FECHA and TEXTO to the callback; an entry
 * without text is not saved.
 */
public class DiaryEntryDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /** Stores the entry the dialog hands over. */
    public interface Callback {
        void saveDiaryEntry(Bundle bundle);
    }

    private String name;
    private long id;
    private Date date;
    private String text;
    private TextView dateView;

    /** The system recreates the dialog with this one, then hands it its saved state. */
    public DiaryEntryDialog() {
    }

    public DiaryEntryDialog(Callback callback, String name) {
        // A new entry gets id 0, the current moment as its date and no text.
        this(callback, name, 0, new Date(), null);
    }

    /** callback is the diary's page (a fragment), kept as the target so a recreated dialog finds it. */
    public DiaryEntryDialog(Callback callback, String name, long id, Date date, String text) {
        setTargetFragment((Fragment) callback, 0);
        this.name = name;
        this.id = id;
        this.date = date;
        this.text = text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("NAME", name);
        outState.putLong("ID", id);
        // The date is stored as milliseconds and rebuilt as a Date in onCreateDialog; the text is
        // not saved here.
        outState.putLong("FECHA", date.getTime());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a recreated dialog has saved state; otherwise the values the constructor set are
        // used.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("NAME");
            id = savedInstanceState.getLong("ID");
            date = new Date(savedInstanceState.getLong("FECHA"));
        }
        // A date picker recreated with the dialog (the device was turned) reports to this one.
        DatePickerDialog picker = (DatePickerDialog) getParentFragmentManager().findFragmentByTag("datePicker");
        if (picker != null) {
            // Points the surviving picker at this instance, so a date chosen after recreation
            // updates this dialog's date and label.
            picker.setOnDateSetListener(this);
        }
        View view = requireActivity().getLayoutInflater().inflate(R.layout.diary_entry, null);
        dateView = view.findViewById(R.id.TextView01);
        dateView.setText(new DateUtils().formatLongDate(date));
        dateView.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The picker opens on the entry's current date and reports back through onDateSet; its
            // tag is the one looked up above.
            DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                    .show(getParentFragmentManager(), "datePicker");
        });
        EditText textView = view.findViewById(R.id.entryText);
        textView.setText(text);

        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // OK is handled here so that the dialog stays open when the text is missing.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String entry = textView.getText().toString();
            if (entry.trim().isEmpty()) {
                AppUtils.showToastResId(requireActivity(), R.string.diary_entry_empty);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putLong("ID", id);
            // The date goes out with its time in the database pattern, so an entry whose date came
            // from the picker carries 00:00:00.
            bundle.putString("FECHA", new DateUtils().formatDateOptionalTime(date, true));
            bundle.putString("TEXTO", entry);
            ((Callback) getTargetFragment()).saveDiaryEntry(bundle);
            dismiss();
        }));
        return dialog;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // createDate gives the start of the picked day, so the entry's earlier time of day is
        // dropped.
        date = new DateUtils().createDate(year, monthOfYear, dayOfMonth);
        dateView.setText(new DateUtils().formatLongDate(date));
    }
}
