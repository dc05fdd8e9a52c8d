/*
 * Shows the attendance date filter with its current state, lets the user change the on/off switch,
 * the range type and the start and end dates, and on OK reports everything to the listener in one
 * call. The dialog edits its own copies of the calendars, so Cancel leaves the caller's dates
 * untouched. The range type is kept as an index into TYPE_IDS, which maps it to a radio button and
 * back.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tordador.cuadernoprofesor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

/**
 * Chooses the dates the attendance grid shows: off, or on with one of the ranges 1 (last 30
 * days), 2 (last 7 days), 3 (from a start to an end date, or to today) and 4 (this month).
 */
public class DateFilterDialog {

    public interface DateFilterListener {
        void onDateFilterChanged(boolean enabled, Calendar startDate, Calendar endDate, int dateFilterSelectedIndex, boolean todayChecked);
    }

    private final Activity activity;
    private final DateFilterListener listener;
    private final boolean enabled;
    private final Calendar startDate;
    private final Calendar endDate;
    private final int type;
    private final boolean todayChecked;

    private DateFilterDialog(Activity activity, DateFilterListener listener, boolean enabled, Calendar startDate, Calendar endDate, int type, boolean todayChecked) {
        this.activity = activity;
        this.listener = listener;
        this.enabled = enabled;
        // Cloned so the date pickers change only the dialog's copy; a null date starts at the
        // current moment.
        this.startDate = startDate != null ? (Calendar) startDate.clone() : Calendar.getInstance();
        this.endDate = endDate != null ? (Calendar) endDate.clone() : Calendar.getInstance();
        this.type = type;
        this.todayChecked = todayChecked;
    }

    public static DateFilterDialog newInstance(Activity activity, DateFilterListener listener, boolean enabled, Calendar startDate, Calendar endDate, int type, boolean todayChecked) {
        return new DateFilterDialog(activity, listener, enabled, startDate, endDate, type, todayChecked);
    }

    /**
     * Index 0 is a placeholder so that a range type equals its position in the array, e.g. type 2
     * maps to the last-7-days button.
     */
    private static final int[] TYPE_IDS = {0, R.id.radioLast30Days, R.id.radioLast7Days, R.id.radioDateRange, R.id.radioThisMonth};

    public AlertDialog show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_date_filter, null);
        CheckBox enabledCheck = view.findViewById(R.id.checkFilterEnabled);
        RadioGroup types = view.findViewById(R.id.radioGroupFilterType);
        TextView startView = view.findViewById(R.id.textViewFilterStart);
        TextView endView = view.findViewById(R.id.textViewFilterEnd);
        CheckBox todayCheck = view.findViewById(R.id.checkFilterToday);
        DateUtils u = new DateUtils();

        enabledCheck.setChecked(enabled);
        // A type outside 1 to 4, such as 0, falls back to 4 and checks the this-month button.
        types.check(TYPE_IDS[type >= 1 && type <= 4 ? type : 4]);
        todayCheck.setChecked(todayChecked);
        startView.setText(u.formatLongDate(startDate.getTime()));
        endView.setText(u.formatLongDate(endDate.getTime()));
        startView.setOnClickListener(v -> pickDate(startDate, startView));
        endView.setOnClickListener(v -> pickDate(endDate, endView));

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.attendance_date_filter)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Starts at 4 so that, when no button matches, this month is reported; the
                    // loop skips the placeholder at index 0.
                    int selected = 4;
                    for (int i = 1; i < TYPE_IDS.length; i++) {
                        if (TYPE_IDS[i] == types.getCheckedRadioButtonId()) {
                            selected = i;
                        }
                    }
                    // With today checked the end date sent is the current moment instead of the
                    // picked one; the picked end date stays in the dialog unreported.
                    listener.onDateFilterChanged(enabledCheck.isChecked(), startDate, todayCheck.isChecked() ? Calendar.getInstance() : endDate,
                            selected, todayCheck.isChecked());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens a date picker on the given calendar and, when a day is set, writes it into that same
     * calendar and refreshes its label; the calendar's hour and minute fields are kept. activity
     * must be a FragmentActivity, as the picker is shown through its fragment manager.
     */
    private void pickDate(Calendar date, TextView view) {
        DatePickerDialog.newInstance((picker, year, month, day) -> {
            date.set(year, month, day);
            view.setText(new DateUtils().formatLongDate(date.getTime()));
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
                .show(((FragmentActivity) activity).getSupportFragmentManager(), "datePicker");
    }
}
