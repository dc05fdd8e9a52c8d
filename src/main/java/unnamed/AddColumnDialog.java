/*
 * Creates a new gradebook column, which is an ACTIVITY row, or edits an existing one: a zero
 * activityId means add and a positive one means edit. onCreateDialog inflates one form and fills
 * its spinners from the database. It wires listeners that show, hide or force fields according to
 * the selected grade type's order. On OK the dialog takes one of three paths: it inserts a fresh
 * row, inserts a linked copy of another activity together with its cells, or updates the row and
 * the ActivityDataObject taken from the table. Results go to the ColumnListener when one is set,
 * and otherwise to the target fragment through onActivityResult. The selections captured when the
 * form opens are compared on OK to build the change flags, and onSaveInstanceState carries them
 * across recreation.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tordador.cuadernoprofesor.academic.GradeTypeFragment;
import com.tordador.tablefixheaders.adapters.ActivityDataObject;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class AddColumnDialog extends DialogFragment implements ColorPicker.CellEditListener, DatePickerDialog.OnDateSetListener {
    /**
     * Zero means a column is being added. A positive id switches onCreateDialog and the OK handler
     * to edit mode, shows the delete button, and removes this row from the recovery spinner's list
     * through ID<>activityId.
     */
    public long activityId;
    /**
     * Colour chosen for the column, with 0 meaning none. It is written to COLOR on insert and
     * copied into activityData.color on update.
     */
    public int color;
    public ImageView colorView;
    /**
     * Narrowest column width in pixels, read once from a dimension resource in edit mode. The seek
     * bar's progress is the width minus this value, so progress 0 is the narrowest column.
     */
    public int minWidth;
    /**
     * Width picked in the dialog. It is -1 when the form opens and is set by the seek bar, the
     * plus and minus buttons or the number dialog. The update writes WIDTH only when this value is
     * above zero, and then resets it to 0.
     */
    public int currentWidth;
    public TextView subtitleView;
    public TextView titleView;
    /**
     * Tells onDateSet which view receives the picked date. The end button sets it to true, and the
     * date then goes into titleView. The start button sets it to false, and the date goes into
     * subtitleView.
     */
    public boolean pickingEnd;
    /**
     * Colour-grade id selected when the form was first filled. On OK it is compared with the
     * current selection, and a difference makes the update re-read the colour grade's value type.
     */
    public int colorGradeId;
    /**
     * Grade-type id captured when the form opens, or -1 until a selection exists. A different id
     * on OK sets recalculaMinMax and passes the new id on.
     */
    public long gradeTypeId;
    public int groupId;
    /**
     * Becomes true when the colour is picked or cleared, and is passed on as the colorChanged
     * flag. clearColor during setup also sets it, so a fresh open resets it afterwards.
     */
    public boolean colorChanged;
    /**
     * Grouping id captured when the form opens. A different selection on OK reports
     * changeAgrupacion.
     */
    public int groupingId;
    /**
     * Set by any selection in the rounding or decimals spinner. On update it is ORed into the
     * symbol-grade change flag, so touching either spinner forces that refresh.
     */
    public boolean gradeChanged;
    public int termId;
    public int tabId;
    /**
     * Symbol-grade id captured when the form opens. A different selection on OK sets
     * changeSymbolGrade.
     */
    public int symbolGradeId;
    /**
     * Preferred receiver of results. Neither this field nor tableFragment is written to the
     * instance state, so after recreation both are null and results go through the target fragment
     * instead.
     */
    public AddColumnDialog.ColumnListener listener;
    /**
     * Table that opened the dialog for an edit. It supplies activityData, the number-column
     * refresh and the delete confirmation. It is null when adding.
     */
    public CellWrapper tableFragment;
    /**
     * Data of the column being edited, or null when adding. It is restored from the "ADO"
     * parcelable. The update path writes the form's values into it before passing it on.
     */
    public ActivityDataObject activityData;
    public float minPass;


    /**
     * Recreation by the framework goes through this no-argument constructor, so whatever
     * newInstance set and onSaveInstanceState does not store is lost at that point. gradeTypeId
     * starts at -1 so that no real id matches it before a selection is captured.
     */
    public AddColumnDialog() {
        this.minWidth = 0;
        this.currentWidth = 0;
        this.subtitleView = null;
        this.titleView = null;
        this.colorView = null;
        this.color = 0;
        this.activityId = 0L;
        this.colorChanged = false;
        this.gradeChanged = false;
        this.gradeTypeId = -1L;
        this.activityData = null;
        this.minPass = 0.0F;
        this.pickingEnd = false;
    }

    /**
     * Add-mode shortcut. It passes activityId 0 and no table fragment, so activityData stays null
     * and the form opens empty with the "insert" title.
     */
    public static AddColumnDialog newInstance(AddColumnDialog.ColumnListener listener, int groupId, int termId, int tabId) {
        return newInstance(listener, groupId, termId, tabId, 0L, null);
    }

    /**
     * Values are set straight on the fields instead of through fragment arguments, which is why
     * onSaveInstanceState has to store them itself. activityData is taken from
     * tableFragment.getData() only when a table fragment is given.
     */
    public static AddColumnDialog newInstance(AddColumnDialog.ColumnListener listener, int groupId, int termId, int tabId, long activityId, CellWrapper tableFragment) {
        AddColumnDialog f = new AddColumnDialog();
        f.listener = listener;
        f.activityId = activityId;
        f.termId = termId;
        f.groupId = groupId;
        f.tabId = tabId;
        if(tableFragment != null) {
        f.activityData = tableFragment.getData();
        }

        f.tableFragment = tableFragment;
        return f;
    }

    /**
     * Adds step to the POSITION of every column in the same group, term and tab, issuing one
     * UPDATE per row. With step 2, positions 1, 2 and 3 become 3, 4 and 5, which frees position 1
     * for a column inserted at the start.
     */
    public final void updatePositions(int termId, int groupId, int tabId, int step) {
        String sql = "SELECT * FROM ACTIVITY WHERE GROUPID=" + groupId + " AND TERMID=" + termId + " AND TABID=" + tabId;
        Cursor c = DatabaseHelper.getInstance(this.getActivity()).query(sql);
        int position;
        long id;
        // When the tab has no columns, nothing is updated and the cursor is still closed below.
        if(c.moveToFirst()) {
            ContentValues values = new ContentValues();

            do {
                position = c.getInt(c.getColumnIndex("POSITION")) + step;
                id = c.getLong(c.getColumnIndex("ID"));
                // One ContentValues object is reused for every row, so it is cleared first to hold
                // only the new POSITION.
                values.clear();
                values.put("POSITION", Integer.valueOf(position));
                DatabaseHelper.getInstance(this.getActivity()).updateRow("ACTIVITY", values, "ID=" + id);
            } while(c.moveToNext());
        }

        c.close();
    }

    /**
     * Returns the highest POSITION among the tab's columns. Callers add 1 to place a new column at
     * the end. p keeps its starting 0 only when the cursor has no row.
     */
    public final int queryMaxPosition(int termId, int groupId, int tabId) {
        String sql = "SELECT MAX(POSITION) FROM ACTIVITY WHERE GROUPID=" + groupId + " AND TERMID=" + termId + " AND TABID=" + tabId;
        Cursor c = DatabaseHelper.getInstance(this.getActivity()).query(sql);
        int p = 0;
        if(c.moveToFirst()) {
            p = c.getInt(0);
        }

        c.close();
        return p;
    }

    /**
     * Applies a width typed into the number dialog. Progress is the width minus minWidth, and the
     * label shows the width over the largest width. With minWidth 100 the max is 900, so a width
     * of 250 gives progress 150 and the label "250/1000".
     */
    private void applyWidth(SeekBar sb, TextView widthLabel, int width) {
        sb.setProgress(width - this.minWidth);
        this.currentWidth = width;
        widthLabel.setText(width + "/" + (sb.getMax() + this.minWidth));
    }

    /**
     * Resets the colour to none, marks it as changed, and shows the no-colour drawable with a
     * delete icon. setBackgroundResource replaces the plain background set just before it. Any
     * exception is printed and ignored.
     */
    public final void clearColor() {
        try {
            this.color = 0;
            this.colorChanged = true;
            if(this.colorView != null) {
                this.colorView.setBackgroundColor(0);
                this.colorView.setBackgroundResource(R.drawable.color_none_diagonal);
                this.colorView.setImageResource(android.R.drawable.ic_delete);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the colour as the view's plain background, drops the no-colour icon and stores the
     * value. It does not set colorChanged, so a caller that means a user change sets that flag
     * itself, as onColorChanged does.
     */
    public final void setColor(int selectedColor) {
        try {
            if(this.colorView != null) {
                this.colorView.setBackgroundColor(selectedColor);
                this.colorView.setImageDrawable(null);
            }

            this.color = selectedColor;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onColorChanged(ColorPicker colorPicker) {
        // The picker's colour goes through setColor, and only this path and clearColor mark the
        // colour as changed.
        this.setColor(colorPicker.getColor());
        this.colorChanged = true;
    }

    @Override
    public void onDateSet(DatePickerDialog materialCalendarDialog, int year, int monthOfYear, int dayOfMonth) {
        DateUtils dateutils = new DateUtils();
        if(this.pickingEnd) {
            this.titleView.setText(dateutils.formatDateFromParts(year, monthOfYear, dayOfMonth));
        } else {
            this.subtitleView.setText(dateutils.formatDateFromParts(year, monthOfYear, dayOfMonth));
        }

    }


    /**
     * Shows the dialog under the tag "dialogAddColumn". Any exception thrown by show is logged
     * through AppUtils.logError and not rethrown.
     */
    public void showDialog(FragmentManager fm) {
        try {
            this.show(fm, "dialogAddColumn");
        } catch (Exception e) {
            AppUtils.logError(6, "DialogAddColumn.show()", e);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh open starts with no colour and no chosen width. The restore block below
        // overwrites both when a saved state exists.
        this.color = 0;
        this.currentWidth = -1;
        // Reads the bundle written by onSaveInstanceState, so the key names must stay the same in
        // both methods. The listener and tableFragment are not restored.
        if(savedInstanceState != null) {
            this.activityId = savedInstanceState.getLong("ID");
            this.color = savedInstanceState.getInt("COLOR");
            this.groupId = savedInstanceState.getInt("GROUPID");
            this.termId = savedInstanceState.getInt("TERMID");
            this.tabId = savedInstanceState.getInt("TABID");
            this.activityData = (ActivityDataObject)savedInstanceState.getParcelable("ADO");
            this.currentWidth = savedInstanceState.getInt("mPreviewWidth");
            this.minPass = savedInstanceState.getFloat("mMinPass");
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(this.getActivity());
        View view = View.inflate(this.getActivity(), R.layout.dialog_add_column_1, null);
        builder.setView(view);
        // The views are held in final locals so that the anonymous listeners and the OK handler
        // created below can use them after onCreateDialog returns.
        final SwitchCompat linkSwitch = (SwitchCompat)view.findViewById(R.id.switchLink);
        final Spinner termSpinner = (Spinner)view.findViewById(R.id.spinnerTerm);
        final Spinner tabSpinner = (Spinner)view.findViewById(R.id.spinnerTabs);
        final Spinner activitySpinner = (Spinner)view.findViewById(R.id.spinnerActivity);
        final LinearLayout linkedLayout = (LinearLayout)view.findViewById(R.id.linkedLayout);
        this.titleView = (TextView)view.findViewById(R.id.editTitle);
        this.subtitleView = (TextView)view.findViewById(R.id.editSubtitle);
        Spinner gradeTypeSpinner = (Spinner)view.findViewById(R.id.spinnerGradeType);
        Spinner symbolGradeSpinner = (Spinner)view.findViewById(R.id.spinnerSymbol);
        Spinner colorGradeSpinner = (Spinner)view.findViewById(R.id.spinnerColor);
        CheckBox checkBoxHidden = (CheckBox)view.findViewById(R.id.checkboxHiddenColumn);
        Spinner agrupacionSpinner = (Spinner)view.findViewById(R.id.spinnerAgrupacion);
        ImageView button = (ImageView)view.findViewById(R.id.buttonMinusWidthAdd);
        ImageView buttonAdd = (ImageView)view.findViewById(R.id.buttonAddWidthAdd);
        final SwitchCompat percentageSwitch = (SwitchCompat)view.findViewById(R.id.swPercentage);
        final SwitchCompat evaluateZeroSwitch = (SwitchCompat)view.findViewById(R.id.swEvaluateZero);
        final SwitchCompat checkSwitch = (SwitchCompat)view.findViewById(R.id.swConvertir);
        final SwitchCompat saveRoundedSwitch = (SwitchCompat)view.findViewById(R.id.swRounded);
        SwitchCompat lockedSwitch = (SwitchCompat)view.findViewById(R.id.swLock);
        final EditText editNotes = (EditText)view.findViewById(R.id.editTextNotes);
        final Spinner spinnerNotes = (Spinner)view.findViewById(R.id.spinnerNotes);
        final EditText minpassEdit = (EditText)view.findViewById(R.id.editMinPass);
        final EditText defaultminpassEdit = (EditText)view.findViewById(R.id.editDefaultMinPass);
        final TextView defaultminpassText = (TextView)view.findViewById(R.id.textDefaultMinPass);

        // A single helper instance fills and reads every spinner in this form and is shared by all
        // the listeners below.
        final SchoolSpinnerHelper ssh = new SchoolSpinnerHelper();
        // A change to either the term spinner or the tab spinner refills the list of activities to
        // link. The local named groupId holds the tab spinner's selected id, and the dialog's own
        // groupId is passed as the last argument.
        termSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                long termId = ssh.getSelectedId(termSpinner);
                long groupId = ssh.getSelectedId(tabSpinner);
                ssh.fillActivitySpinner(arg0.getContext(), activitySpinner, termId, groupId, AddColumnDialog.this.groupId);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        tabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                long termId = ssh.getSelectedId(termSpinner);
                long groupId = ssh.getSelectedId(tabSpinner);
                ssh.fillActivitySpinner(arg0.getContext(), activitySpinner, termId, groupId, AddColumnDialog.this.groupId);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Initial fill. Terms and tabs are filled first, and the activity list is then built from
        // whatever they select, before any selection callback runs.
        ssh.fillTermsSpinnerWithHint(AddColumnDialog.this.getActivity(), termSpinner);
        ssh.fillTabsSpinnerWithHint(AddColumnDialog.this.getActivity(), tabSpinner, this.groupId);
        long selectedTermId = ssh.getSelectedId(termSpinner);
        long selectedTabId = ssh.getSelectedId(tabSpinner);
        ssh.fillActivitySpinner(this.getActivity(), activitySpinner, selectedTermId, selectedTabId, this.groupId);
        // The link switch is made visible only when adding, because only the insert has a linked
        // path.
        if(activityId == 0L) {
            linkSwitch.setVisibility(View.VISIBLE);
        }

        // For a column that is already linked, the block with its own settings is hidden and the
        // link pickers are shown, the same layout the switch gives when checked.
        if(activityData != null && activityData.linked) {
            linkedLayout.setVisibility(View.GONE);
            termSpinner.setVisibility(View.VISIBLE);
            tabSpinner.setVisibility(View.VISIBLE);
            activitySpinner.setVisibility(View.VISIBLE);
        }
        // Toggles between the column's own settings and the term, tab and activity pickers. The OK
        // handler reads isChecked to choose the linked-insert path.
        linkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    linkedLayout.setVisibility(View.GONE);
                    termSpinner.setVisibility(View.VISIBLE);
                    tabSpinner.setVisibility(View.VISIBLE);
                    activitySpinner.setVisibility(View.VISIBLE);
                } else {
                    linkedLayout.setVisibility(View.VISIBLE);
                    termSpinner.setVisibility(View.GONE);
                    tabSpinner.setVisibility(View.GONE);
                    activitySpinner.setVisibility(View.GONE);
                }

            }
        });
        // The rounding spinner's values are the label indexes 0..n-1, so a stored ROUND_TYPE of 2
        // selects labels_round[2]. roundType is used directly as an index, so it has to be below
        // labels_round.length.
        String[] labels_round = getResources().getStringArray(R.array.grade_round_labels);
        int[] values_round = new int[labels_round.length];

        for(int spRound = 0; spRound < labels_round.length; ++spRound) {
            values_round[spRound] = spRound;
        }

        Spinner spRound = GradeTypeFragment.createSpinner(this.getActivity(), view, R.id.spinnerRound, labels_round, values_round);
        Spinner spDecimales = (Spinner)view.findViewById(R.id.spinnerDecimales);
        // When editing, the stored rounding and decimals are preselected. Decimals are matched by
        // label text, so a value of 2 selects the item "2".
        if(this.activityData != null) {
            GradeTypeFragment.selectSpinnerItem(spRound, labels_round[this.activityData.roundType]);
            GradeTypeFragment.selectSpinnerItem(spDecimales, "" + this.activityData.decimals);
        }
        // Selections in either spinner mark gradeChanged, which the update turns into a
        // symbol-grade refresh.
        spDecimales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                gradeChanged = true;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spRound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                gradeChanged = true;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Puts the stored notes back into the text field when editing.
        if(this.activityData != null && this.activityData.notes != null) {
            editNotes.setText(this.activityData.notes);
        }

        // The notes spinner lists type-3 comments. Picking an item whose id is above 0 copies its
        // text into the notes field. An item with id 0 or less leaves the typed notes as they are.
        ssh.fillCommentsSpinnerType3(this.getActivity(), spinnerNotes);
        spinnerNotes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {
                if(ssh.getSelectedSpinnerItemId(arg0, arg2) > 0L) {
                    String text = ssh.getItemText(arg0, arg2);
                    if(editNotes != null) {
                        editNotes.setText(text);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        IconicsImageView icon = (IconicsImageView)view.findViewById(R.id.ButtonDeleteNotes);
        // Opens a deletion dialog over COMMENTS rows of TYPE 3 for the current course, listing ID
        // and TEXTO as NAME, which are the same comments the notes spinner offers.
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SchoolSpinnerHelper ssh = new SchoolSpinnerHelper();
                DialogFragment newFragment = CommentDialogs.CommentDialogFactory.newInstance(getResources().getString(R.string.delete_comment_title), "COMMENTS", "ID, TEXTO AS NAME", "TYPE=3 AND CURSOID=" + ssh.getCurrentCourseId(getActivity()));
                FragmentManager fm = AddColumnDialog.this.requireActivity().getSupportFragmentManager();
                if(newFragment != null) {
                    newFragment.show(fm, "delete_comments");
                }
            }
        });
        // Shows a toast about whether the column counts toward the average. The text depends on
        // the lock state together with whether the grade type's order is 1. Checked with order 1,
        // or unchecked with any other order, shows the "contribute" text, and the other two cases
        // show the "don't contribute" text. For example, order 3 while locking shows "don't
        // contribute". Any exception is printed and ignored.
        CompoundButton.OnCheckedChangeListener lockedInfoListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    String tipo;
                    int orden = ((AppUtils.LabeledValue)gradeTypeSpinner.getSelectedItem()).order;
                    if(isChecked) {
                        if(orden == 1) {
                            tipo = getString(R.string.info_number_contribute_to_average);
                        } else {
                            tipo = getString(R.string.info_number_dont_contribute_to_average);
                        }
                    } else if(orden == 1) {
                        tipo = getString(R.string.info_number_dont_contribute_to_average);
                    } else {
                        tipo = getString(R.string.info_number_contribute_to_average);
                    }

                    AppUtils.showToastShort(getActivity(), tipo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        lockedSwitch.setOnCheckedChangeListener(lockedInfoListener);
        // Applies the rules of the selected grade type's order to the form: final row, percentage,
        // symbol and colour grades, default minimum, rounding, and the minimum-pass values when
        // adding.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int orden = ((AppUtils.LabeledValue)gradeTypeSpinner.getSelectedItem()).order;
                long tipoNotaId = ((AppUtils.LabeledValue)gradeTypeSpinner.getSelectedItem()).id;
                // Order 1 shows rowFinal. Any other order hides it and forces evaluate-as-zero on
                // and save-rounded and conversion off, so those switches hold fixed values for
                // every order except 1.
                if(orden == 1) {
                    view.findViewById(R.id.rowFinal).setVisibility(View.VISIBLE);
                } else {
                    evaluateZeroSwitch.setChecked(true);
                    saveRoundedSwitch.setChecked(false);
                    checkSwitch.setChecked(false);
                    view.findViewById(R.id.rowFinal).setVisibility(View.GONE);
                }

                // Order 5 turns the percentage switch off and disables it, and also clears
                // activityData.showPercentage so the update saves it as off.
                if(orden == 5) {
                    percentageSwitch.setChecked(false);
                    percentageSwitch.setEnabled(false);
                    if(activityData != null) {
                        activityData.showPercentage = false;
                    }
                } else {
                    percentageSwitch.setEnabled(true);
                }

                // The symbol and colour grade spinners stay available only for orders outside 2 to
                // 5. For those four orders the symbol spinner is reset to its first item and
                // hidden. The colour spinner is handled the same way except for order 3, which
                // keeps it.
                if(orden != 3 && orden != 4 && orden != 5 && orden != 2) {
                    symbolGradeSpinner.setEnabled(true);
                    colorGradeSpinner.setEnabled(true);
                    colorGradeSpinner.setVisibility(View.VISIBLE);
                    symbolGradeSpinner.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textSymbol).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textColor).setVisibility(View.VISIBLE);
                } else {
                    symbolGradeSpinner.setSelection(0);
                    symbolGradeSpinner.setEnabled(false);
                    symbolGradeSpinner.setVisibility(View.GONE);
                    view.findViewById(R.id.textSymbol).setVisibility(View.GONE);
                    if(orden != 3) {
                        colorGradeSpinner.setSelection(0);
                        colorGradeSpinner.setEnabled(false);
                        colorGradeSpinner.setVisibility(View.GONE);
                        view.findViewById(R.id.textColor).setVisibility(View.GONE);
                    }
                }

                // The default minimum-pass field and its label are shown only for order 1.
                if(orden == 1) {
                    defaultminpassEdit.setVisibility(View.VISIBLE);
                    defaultminpassText.setVisibility(View.VISIBLE);
                } else {
                    defaultminpassEdit.setVisibility(View.GONE);
                    defaultminpassText.setVisibility(View.GONE);
                }

                // Rounding and decimals are shown only for orders 0, 1, 6 and 7. When adding
                // (activityData is null), they are preloaded from the GRADE_TYPE row's ROUND_TYPE
                // and DECIMALS. When editing, the column's own values chosen earlier are kept.
                if(orden != 1 && orden != 0 && orden != 7 && orden != 6) {
                    view.findViewById(R.id.linearLayoutRoundDec).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.linearLayoutRoundDec).setVisibility(View.VISIBLE);
                    if(activityData == null) {
                        String sql = "SELECT GT.* FROM GRADE_TYPE GT WHERE GT.ID=" + tipoNotaId;
                        Cursor c = DatabaseHelper.getInstance(getActivity()).query(sql);
                        if(c.moveToFirst()) {
                            GradeTypeFragment.selectSpinnerItem(spRound, labels_round[c.getInt(c.getColumnIndex("ROUND_TYPE"))]);
                            GradeTypeFragment.selectSpinnerItem(spDecimales, "" + c.getInt(c.getColumnIndex("DECIMALS")));
                        }

                        c.close();
                    }
                }

                // When adding, both minimum-pass fields are filled from the grade type's MIN_CALC
                // and MIN_CALC_DEFAULT. The text comes from joining a double to a string, so a
                // stored 5 shows as "5.0". When editing, the stored column values are set further
                // down instead.
                if(activityId == 0L) {
                    String sql = "SELECT MIN_CALC, MIN_CALC_DEFAULT FROM GRADE_TYPE WHERE ID=" + tipoNotaId;
                    Cursor clRound = DatabaseHelper.getInstance(getActivity()).query(sql);
                    if(clRound.moveToFirst()) {
                        String minCalc = "" + clRound.getDouble(clRound.getColumnIndex("MIN_CALC"));
                        String minCalcDef = "" + clRound.getDouble(clRound.getColumnIndex("MIN_CALC_DEFAULT"));
                        minpassEdit.setText(minCalc);
                        defaultminpassEdit.setText(minCalcDef);
                    }

                    clRound.close();
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // The listener is attached before the grade-type spinner is filled, so the selection made
        // by filling also goes through the rules above.
        gradeTypeSpinner.setOnItemSelectedListener(onItemSelectedListener);
        this.colorView = view.findViewById(R.id.BEColor);
        // Shows the no-colour state first. When editing, a non-zero stored colour replaces it
        // further down.
        this.clearColor();
        ssh.fillGradeTypeSpinner(this.getActivity(), gradeTypeSpinner);
        // The symbol-grade, colour-grade and grouping spinners get a leading dash item and are
        // preselected by the column's ids, or by 0 when adding. clGrade and clGradeColor stay open
        // for the dialog's lifetime and are closed by the OK or Cancel handler.
        Cursor clGrade = DatabaseHelper.getInstance(this.getActivity()).query("SELECT ID, NAME FROM SYMBOL_GRADE ORDER BY NAME");
        ssh.fillSpinnerWithDashes(this.getActivity(), symbolGradeSpinner, clGrade, this.activityData == null ? 0L : this.activityData.symbolGradeId);
        Cursor clGradeColor = DatabaseHelper.getInstance(this.getActivity()).query("SELECT ID, NAME FROM COLOR_GRADE ORDER BY NAME");
        ssh.fillSpinnerWithDashes(this.getActivity(), colorGradeSpinner, clGradeColor, this.activityData == null ? 0L : this.activityData.colorGradeId);
        String sql = "SELECT ID, NAME FROM AGRUPACIONES WHERE GROUPID=" + this.groupId + " ORDER BY NAME";
        Cursor clAgrupacion = DatabaseHelper.getInstance(this.getActivity()).query(sql);
        ssh.fillSpinnerWithDashes(this.getActivity(), agrupacionSpinner, clAgrupacion, this.activityData == null ? 0L : this.activityData.agrupacionId);
        // The recovery spinner lists the other columns of the same group, term and tab.
        // ID<>activityId leaves out the column being edited. When adding, no row has ID 0, so none
        // is left out.
        sql = "SELECT ID, TITLE AS NAME FROM ACTIVITY WHERE GROUPID=" + this.groupId + " AND TERMID=" + this.termId + " AND TABID=" + this.tabId + " AND ID<>" + activityId + " ORDER BY TITLE ";
        Cursor cl = DatabaseHelper.getInstance(this.getActivity()).query(sql);
        final Spinner spinnerRecupera = (Spinner)view.findViewById(R.id.spinnerActivityRecupera);
        final RadioGroup radioRecuperaGroup = (RadioGroup)view.findViewById(R.id.rgRecupera);
        ssh.fillSpinnerWithDashes(this.getActivity(), spinnerRecupera, cl, this.activityData == null ? 0L : this.activityData.recuperaDe);
        // When a recovery source is preselected, the choice group is shown. A stored option of 0
        // checks rbMedia and any other value checks rbMaxima. When adding, rbMedia is the default.
        if(spinnerRecupera.getSelectedItemPosition() != 0) {
            radioRecuperaGroup.setVisibility(View.VISIBLE);
            if(this.activityData != null) {
                radioRecuperaGroup.check(this.activityData.option == 0 ? R.id.rbMedia : R.id.rbMaxima);
            } else {
                radioRecuperaGroup.check(R.id.rbMedia);
            }
        }

        // Position 0 is the dash item and hides the choice group. Picking the column's stored
        // source again brings back its stored option, and any other source starts at rbMedia.
        spinnerRecupera.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                long ol = ssh.getSelectedId(spinnerRecupera);
                if(position != 0) {
                    radioRecuperaGroup.setVisibility(View.VISIBLE);
                    if(activityData != null && ol == activityData.recuperaDe) {
                        radioRecuperaGroup.check(activityData.option == 0 ? R.id.rbMedia : R.id.rbMaxima);
                    } else {
                        radioRecuperaGroup.check(R.id.rbMedia);
                    }
                } else {
                    radioRecuperaGroup.setVisibility(View.GONE);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        radioRecuperaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
        // Edit preload. Selecting the grade type by id fires the grade-type listener with the
        // column's type. The colour is applied only when non-zero, so a colourless column keeps
        // the cleared look.
        if(activityId > 0L && this.activityData != null) {
            this.titleView.setText(this.activityData.title);
            this.subtitleView.setText(this.activityData.subtitle);
            this.color = this.activityData.color;
            ssh.selectSpinnerItemById(gradeTypeSpinner, this.activityData.gradeTypeId);
            if(this.color != 0) {
                this.setColor(this.color);
            }
        }

        // Opens the colour picker with the current colour, or empty when there is none. The choice
        // comes back through onColorChanged.
        this.colorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPicker picker = color != 0 ? ColorPicker.newInstanceWithColor(AddColumnDialog.this, color) : ColorPicker.newInstance(AddColumnDialog.this);
                picker.show(getActivity());
            }
        });
        ImageView buttonStart = (ImageView)view.findViewById(R.id.buttonStart);
        // The start button clears pickingEnd and opens the date picker at today's date, using
        // Calendar.YEAR (1), MONTH (2) and DAY_OF_MONTH (5).
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickingEnd = false;
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(AddColumnDialog.this, calendar.get(1), calendar.get(2), calendar.get(5));
                datePickerDialog.show(AddColumnDialog.this.getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        ImageView buttonEnd = (ImageView)view.findViewById(R.id.buttonEnd);
        // Same picker as the start button, but with pickingEnd set so that onDateSet writes the
        // date into titleView.
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddColumnDialog.this.pickingEnd = true;
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(AddColumnDialog.this, calendar.get(1), calendar.get(2), calendar.get(5));
                datePickerDialog.show(AddColumnDialog.this.getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        ImageView buttonFindCategory = (ImageView)view.findViewById(R.id.buttonFindCategoria);
        // The category picker writes its choice into subtitleView.
        buttonFindCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.showCategoryPicker(getActivity(), subtitleView);
            }
        });
        Button buttonDeleteColor = (Button)view.findViewById(R.id.buttonDeleteColor);
        // Removes the colour through clearColor, which also marks colorChanged so the update
        // passes it on.
        buttonDeleteColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearColor();
            }
        });
        // Fresh open: the selections after filling become the baseline that OK compares against.
        // colorChanged is cleared because clearColor above already set it to true.
        if (savedInstanceState == null) {
            this.symbolGradeId = (int)ssh.getSelectedId(symbolGradeSpinner);
            this.gradeChanged = false;
            this.colorGradeId = (int)ssh.getSelectedId(colorGradeSpinner);
            this.groupingId = (int)ssh.getSelectedId(agrupacionSpinner);
            if(gradeTypeSpinner.getSelectedItem() != null) {
                this.gradeTypeId = ((AppUtils.LabeledValue)gradeTypeSpinner.getSelectedItem()).id;
            }

            this.colorChanged = false;
        } else {
            this.symbolGradeId = savedInstanceState.getInt("mCurrent_simbolonota_id");
            this.gradeChanged = savedInstanceState.getBoolean("mChangedRedondeo");
            this.colorGradeId = savedInstanceState.getInt("mCurrent_colornota_id");
            this.groupingId = savedInstanceState.getInt("mCurrent_agrupacion_id");
            this.gradeTypeId = savedInstanceState.getLong("mCurrent_tipo_nota_id");
            this.colorChanged = savedInstanceState.getBoolean("mCambiaColor");
        }

        // The OK handler has three paths: a linked insert when the link switch is on, a plain
        // insert when activityId is 0, and otherwise an update of the edited column.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(linkSwitch.isChecked()) {
                    long linkedId = ssh.getSelectedId(activitySpinner);
                    // -1 means no activity is selected to link, so only a toast is shown and
                    // nothing is written.
                    if(linkedId == -1L) {
                        AppUtils.showToastShort(AddColumnDialog.this.getActivity(), getString(R.string.column_not_linked));
                    } else {
                        // All writes of the linked copy share one transaction. It is committed
                        // only when setTransactionSuccessful is reached, and endTransaction in the
                        // finally block rolls back otherwise.
                        SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getDatabase();
                        db.beginTransaction();
                        // This local shadows the field. It stays -1 until the new row's id is read
                        // from last_insert_rowid.
                        int activityId = -1;

                        try {

                            // The linked copy is placed after the last column of the current tab.
                            int pos = queryMaxPosition(termId, groupId, tabId) + 1;
                            // Copies the source activity's row under this dialog's term, group,
                            // tab and new position, with LOCKED 1, LINKED 1 and LINKED_PARENT set
                            // to the source id, and every other column taken from the source. The
                            // next statement copies each source cell to the new column with LINKED
                            // 1 and LINKED_PARENT holding that cell's ROWID.
                            db.execSQL("INSERT INTO ACTIVITY " +
                                    "(TERMID, GROUPID, TABID, POSITION, LOCKED, LINKED, LINKED_PARENT, SYMBOLGRADEID, GRADETYPEID, " +
                                    "COLORGRADEID, AGRUPACIONID, TITLE, SUBTITLE, NOTES, ICON1, ICON2, ICON1_COLOR, " +
                                    "ICON2_COLOR, HIDDEN, WIDTH, DECIMALS, ROUND_TYPE, COLOR, " +
                                    "RECUPERA_DE, OPTION, SHOW_PERCENTAGE, MIN_CALC, MIN_CALC_DEFAULT, SAMPLE, CONVERTIR_RANGOS, SAVE_ROUNDED, COMPUTE_AS_ZERO) " +
                                    "SELECT ?, ?, ?, ?, ?, ?, ?, SYMBOLGRADEID, GRADETYPEID, " +
                                    "COLORGRADEID, AGRUPACIONID, TITLE, SUBTITLE, NOTES, ICON1, ICON2, ICON1_COLOR, ICON2_COLOR, HIDDEN, " +
                                    "WIDTH, DECIMALS, ROUND_TYPE, COLOR, RECUPERA_DE, " +
                                    "OPTION, SHOW_PERCENTAGE, MIN_CALC, MIN_CALC_DEFAULT, SAMPLE, CONVERTIR_RANGOS, SAVE_ROUNDED, COMPUTE_AS_ZERO FROM ACTIVITY WHERE ID = ?",
                                    new Object[] { termId, groupId, tabId, pos, 1, 1, linkedId, linkedId }
                            );
                            // Obtener el ID de la actividad recién insertada
                            activityId = (int) DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
                            // Insert into CELL
                            db.execSQL(
                                    "INSERT INTO CELL "
                                            + "(STUDENTID, ACTIVITYID, LINKED, LINKED_PARENT, COLOR, "
                                            + "GRADE, GRADETEXT, ICON_COLOR, NOTES, ICON1, ICON2, "
                                            + "FECHA_CREACION, FECHA_MODIFICACION, ICON1_COLOR, ICON2_COLOR, MIN_REQUIRED) "
                                            + "SELECT STUDENTID, ?, ?, ROWID, COLOR, "
                                            + "GRADE, GRADETEXT, ICON_COLOR, NOTES, ICON1, ICON2, "
                                            + "FECHA_CREACION, FECHA_MODIFICACION, ICON1_COLOR, ICON2_COLOR, MIN_REQUIRED "
                                            + "FROM CELL "
                                            + "WHERE ACTIVITYID = ?",
                                    new Object[] { activityId, 1, linkedId }
                            );



                            // ver si hay que insertar celdas en esta actividad
                            // ¿Tiene celdas?
                            String sql = "SELECT STUDENTID FROM STUDENT_GROUP WHERE GROUPID=" + AddColumnDialog.this.groupId + " AND TERMID=" + termId;
                            // Fills gaps for every student of the group in this term and every
                            // column of the tab. Where a student has no CELL row for a column, a
                            // row with only STUDENTID and ACTIVITYID is inserted. For example, 3
                            // students and 4 columns give 12 checks. This covers the new column
                            // for students the source had no cells for.
                            String sqlActivity = "SELECT ID FROM ACTIVITY WHERE TERMID=" + termId + " AND GROUPID=" + AddColumnDialog.this.groupId + "  AND TABID=" + tabId;
                            Cursor cl = DatabaseHelper.getInstance(getActivity()).query(sql);
                            Cursor clActivity = DatabaseHelper.getInstance(getActivity()).query(sqlActivity);
                            long studentId;
                            long cellActivityId;
                            if(cl.moveToFirst()) {
                                ContentValues values = new ContentValues();
                                do {
                                    studentId = cl.getLong(cl.getColumnIndex("STUDENTID"));
                                    if (clActivity.moveToFirst()) {
                                        do {
                                            cellActivityId = clActivity.getLong(clActivity.getColumnIndex("ID"));
                                            sql = "SELECT ID FROM CELL WHERE STUDENTID=" + studentId + " AND ACTIVITYID=" + cellActivityId;
                                            Cursor clCell = DatabaseHelper.getInstance(getActivity()).query(sql);
                                            if (!clCell.moveToFirst()) {
                                                values.clear();
                                                values.put("STUDENTID", Long.valueOf(studentId));
                                                values.put("ACTIVITYID", Long.valueOf(cellActivityId));
                                                db.insert("CELL", null, values);
                                            }
                                            clCell.close();
                                        }
                                        while (clActivity.moveToNext());
                                    }
                                } while (cl.moveToNext());
                            }
                            cl.close();
                            clActivity.close();
                            // Verificamos si el TRIGGER ya existe
                            String checkTriggerSQL = "SELECT name FROM sqlite_master WHERE type = 'trigger' AND name = 'update_duplicate_activity_trigger'";
                            Cursor cursor = db.rawQuery(checkTriggerSQL, null);
                            // Si el TRIGGER no existe (el cursor está vacío), lo creamos
                            if (cursor.getCount() == 0) {
                                String sqlTrigger = "CREATE TRIGGER update_duplicate_activity_trigger "
                                        + "AFTER UPDATE ON ACTIVITY "
                                        + "BEGIN"
                                        + "    UPDATE ACTIVITY"
                                        + "    SET SYMBOLGRADEID = NEW.SYMBOLGRADEID,"
                                        + "        GRADETYPEID = NEW.GRADETYPEID,"
                                        + "        COLORGRADEID = NEW.COLORGRADEID,"
                                        + "        AGRUPACIONID = NEW.AGRUPACIONID,"
                                        + "        TITLE = NEW.TITLE,"
                                        + "        SUBTITLE = NEW.SUBTITLE,"
                                        + "        NOTES = NEW.NOTES,"
                                        + "        ICON1 = NEW.ICON1,"
                                        + "        ICON2 = NEW.ICON2,"
                                        + "        ICON1_COLOR = NEW.ICON1_COLOR,"
                                        + "        ICON2_COLOR = NEW.ICON2_COLOR,"
                                        + "        HIDDEN = NEW.HIDDEN,"
                                        + "        WIDTH = NEW.WIDTH,"
                                        + "        DECIMALS = NEW.DECIMALS,"
                                        + "        ROUND_TYPE = NEW.ROUND_TYPE,"
                                        + "        COLOR = NEW.COLOR,"
                                        + "        RECUPERA_DE = NEW.RECUPERA_DE,"
                                        + "        OPTION = NEW.OPTION,"
                                        + "        SHOW_PERCENTAGE = NEW.SHOW_PERCENTAGE,"
                                        + "        MIN_CALC = NEW.MIN_CALC,"
                                        + "        MIN_CALC_DEFAULT = NEW.MIN_CALC_DEFAULT,"
                                        + "        SAMPLE = NEW.SAMPLE,"
                                        + "        CONVERTIR_RANGOS = NEW.CONVERTIR_RANGOS,"
                                        + "        SAVE_ROUNDED = NEW.SAVE_ROUNDED,"
                                        + "        COMPUTE_AS_ZERO = NEW.COMPUTE_AS_ZERO"
                                        + "    WHERE LINKED_PARENT = OLD.ID; "
                                        + "END;";

                                // Creamos el TRIGGER
                                db.execSQL(sqlTrigger);
                            }

// Cerramos el cursor para el ACTIVITY TRIGGER
                            cursor.close();

// Comprobamos si el CELL TRIGGER existe
                            String checkCellTriggerSQL = "SELECT name FROM sqlite_master WHERE type = 'trigger' AND name = 'update_duplicate_cell_trigger'";
                            // Same pattern for cells. Once the trigger exists, updating a cell
                            // copies its grade, text, icons, notes, dates and minimum onto cells
                            // whose LINKED_PARENT equals the updated cell's ID.
                            Cursor cellTriggerCursor = db.rawQuery(checkCellTriggerSQL, null);

// Si el TRIGGER no existe, lo creamos
                            if (cellTriggerCursor.getCount() == 0) {
                                String sqlCellTrigger = "CREATE TRIGGER update_duplicate_cell_trigger "
                                        + "AFTER UPDATE ON CELL "
                                        + "BEGIN"
                                        + "    UPDATE CELL"
                                        + "    SET COLOR = NEW.COLOR,"
                                        + "        GRADE = NEW.GRADE,"
                                        + "        GRADETEXT = NEW.GRADETEXT,"
                                        + "        ICON_COLOR = NEW.ICON_COLOR,"
                                        + "        NOTES = NEW.NOTES,"
                                        + "        ICON1 = NEW.ICON1,"
                                        + "        ICON2 = NEW.ICON2,"
                                        + "        FECHA_CREACION = NEW.FECHA_CREACION,"
                                        + "        FECHA_MODIFICACION = NEW.FECHA_MODIFICACION,"
                                        + "        ICON1_COLOR = NEW.ICON1_COLOR,"
                                        + "        ICON2_COLOR = NEW.ICON2_COLOR,"
                                        + "        MIN_REQUIRED = NEW.MIN_REQUIRED"
                                        + "   WHERE LINKED_PARENT = OLD.ID; "
                                        + "END;";

                                // Ejecutamos la creación del TRIGGER
                                db.execSQL(sqlCellTrigger);
                            }

// Cerramos el cursor para el CELL TRIGGER
                            cellTriggerCursor.close();

                            // Reached only when every statement above succeeded, so the copy, the
                            // cells and the triggers are kept together.
                            db.setTransactionSuccessful();
                        } finally {
                            // The finally block runs even when an exception escapes. It closes the
                            // grade cursors and reports activityId to the listener, or to the
                            // target fragment as the ACTIVITYID extra.
                            db.endTransaction();
                            if(activityId < 0) {
                                try {
                                    throw new Exception("Error insertando activityid. Name=" + titleView.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (clGrade != null)
                                clGrade.close();
                            if (clGradeColor != null)
                                clGradeColor.close();
                            if (listener == null) {
                                if (getTargetFragment() != null) {
                                    Intent intent = getActivity().getIntent();
                                    intent.putExtra("ACTIVITYID", activityId);
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                }
                            } else {
                                listener.onActivityInserted((long) activityId);
                            }
                        }
                    }

                } else {
                    // Look for errors
                    boolean errorFound = false;
                    // A missing title, or a grade-type spinner with no child views, stops the save
                    // with a toast. Nothing is written on either path.
                    if (titleView.getText().toString().isEmpty()) {
                        errorFound = true;
                    }
                    if (gradeTypeSpinner.getChildCount() == 0) {
                        errorFound = true;
                    }
                    if (errorFound) {
                        AppUtils.showToastResId(getActivity(), R.string.column_groupeditor_insert_col_dialog_error);
                        return;
                    }

                    // No encontramos errores
                    int position = 1;
                    boolean cambiaAncho = false;
                    long value_symbol_grade, value_col_grade, value_agrupacion, value_type_grade;

                    // Plain insert of a new column built from the form.
                    if (activityId == 0) {
                        // A new column always gets the default width. The width seek bar is set up
                        // only for edits.
                        final int newwidth = AppUtils.getDefaultActivityWidth(getActivity());
                        value_symbol_grade = ssh.getSelectedId(symbolGradeSpinner);
                        value_col_grade = ssh.getSelectedId(colorGradeSpinner);
                        value_agrupacion = ssh.getSelectedId(agrupacionSpinner);
                        value_type_grade = ((AppUtils.LabeledValue) gradeTypeSpinner.getSelectedItem()).id;
                        ContentValues values = new ContentValues();
                        values.put("TITLE", titleView.getText().toString());
                        values.put("SUBTITLE", subtitleView.getText().toString());
                        values.put("HIDDEN", Boolean.valueOf(checkBoxHidden.isChecked()));
                        values.put("COLOR", color);
                        values.put("WIDTH", newwidth);
                        // Grade ids and grouping ids are stored only when above 0, so the dash
                        // item leaves those columns unset.
                        if (value_col_grade > 0L)
                            values.put("COLORGRADEID", value_col_grade);
                        if (value_symbol_grade > 0L)
                            values.put("SYMBOLGRADEID", value_symbol_grade);
                        if (value_agrupacion > 0L)
                            values.put("AGRUPACIONID", value_agrupacion);
                        values.put("GRADETYPEID", value_type_grade);
                        values.put("TERMID", termId);
                        values.put("GROUPID", groupId);
                        values.put("TABID", tabId);
                        // With the "insert at beginning" preference, the other columns are shifted
                        // by 2 and the new one takes position 1. Otherwise it goes after the
                        // current maximum, so a tab whose highest position is 5 places it at 6.
                        if (PreferencesStore.getInstance(getActivity()).getBoolean("key_preference_insert_column_beginning", false)) {
                            updatePositions(termId, groupId, tabId, 2);
                            values.put("POSITION", Integer.valueOf(1));
                        } else {
                            position = queryMaxPosition(termId, groupId, tabId) + 1;
                            values.put("POSITION", Integer.valueOf(position));
                        }
                        // OPTION is 0 only when rbMedia is checked. Any other state gives 1,
                        // including no radio checked, where getCheckedRadioButtonId returns -1.
                        long recuperaId = ssh.getSelectedId(spinnerRecupera);
                        values.put("RECUPERA_DE", recuperaId);
                        values.put("OPTION", radioRecuperaGroup.getCheckedRadioButtonId() == R.id.rbMedia ? 0 : 1);
                        values.put("SHOW_PERCENTAGE", percentageSwitch.isChecked());
                        values.put("LOCKED", lockedSwitch.isChecked());
                        values.put("SAVE_ROUNDED", saveRoundedSwitch.isChecked());
                        values.put("CONVERTIR_RANGOS", checkSwitch.isChecked());
                        values.put("COMPUTE_AS_ZERO", evaluateZeroSwitch.isChecked());
                        values.put("NOTES", editNotes.getText().toString());
                        // Both minimum-pass fields are parsed with FontScaleParser.parseDouble. If
                        // getText returns null, the string "0.0" is stored instead.
                        FontScaleParser fontScaleParser = new FontScaleParser();
                        if (minpassEdit.getText() != null) {
                            double minimo = fontScaleParser.parseDouble(minpassEdit.getText().toString());
                            values.put("MIN_CALC", minimo);
                        } else {
                            values.put("MIN_CALC", "0.0");
                        }
                        if (defaultminpassEdit.getText() != null) {
                            double minimo = fontScaleParser.parseDouble(defaultminpassEdit.getText().toString());
                            values.put("MIN_CALC_DEFAULT", minimo);
                        } else {
                            values.put("MIN_CALC_DEFAULT", "0.0");
                        }
                        // Decimals come from the selected label's text parsed as an int. Rounding
                        // comes from the LabeledValue id. When activityData exists, it is updated
                        // with the same values.
                        if (activityData != null) {
                            activityData.decimals = Integer.parseInt(spDecimales.getSelectedItem().toString());
                            activityData.roundType = ((AppUtils.LabeledValue) spRound.getSelectedItem()).id;
                            values.put("DECIMALS", activityData.decimals);
                            values.put("ROUND_TYPE", activityData.roundType);
                        } else {
                            values.put("DECIMALS", Integer.parseInt(spDecimales.getSelectedItem().toString()));
                            values.put("ROUND_TYPE", ((AppUtils.LabeledValue) spRound.getSelectedItem()).id);
                        }
                        // insertRow returns the new row id. A negative result is printed as an
                        // exception, and the value is still passed on.
                        long ret = DatabaseHelper.getInstance(getActivity()).insertRow("ACTIVITY", values);
                        if (ret < 0)
                            try {
                                throw new Exception("Error insertando activityid. Name=" + titleView.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        if (clGrade != null)
                            clGrade.close();
                        if (clGradeColor != null)
                            clGradeColor.close();
                        // A new column has no cells yet: as on the target fragment's path
                        // (request 4), the grid adds it with its cells.
                        if (listener != null) {
                            listener.onActivityInserted(ret);
                        } else {
                            if (getTargetFragment() != null) {
                                Intent intent = getActivity().getIntent();
                                intent.putExtra("ACTIVITYID", ret);
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            }
                        }
                    }
                    else { // MODIFICAR
                        // comprobados errores iniciales
                        boolean recalculateDependencies = false;
                        // Update path. activityData is expected to exist here, because the edit
                        // path is entered with a positive activityId. minimum and oldminimum start
                        // at 0 for the parsing below.
                        double minimum = 0d, oldminimum = 0d;
                        // The form values are copied into activityData first, so the listener or
                        // intent receives the column's new state together with the flags.
                        activityData.title = titleView.getText().toString();
                        activityData.subtitle = subtitleView.getText().toString();
                        activityData.hidden = checkBoxHidden.isChecked();
                        activityData.color = color;
                        activityData.gradeTypeId = ((AppUtils.LabeledValue) gradeTypeSpinner.getSelectedItem()).id;
                        activityData.gradeType = ((AppUtils.LabeledValue) gradeTypeSpinner.getSelectedItem()).order;
                        activityData.symbolGradeId = ssh.getSelectedId(symbolGradeSpinner);
                        activityData.colorGradeId = ssh.getSelectedId(colorGradeSpinner);
                        activityData.agrupacionId = ssh.getSelectedId(agrupacionSpinner);
                        activityData.recuperaDe = ssh.getSelectedId(spinnerRecupera);
                        activityData.option = radioRecuperaGroup.getCheckedRadioButtonId() == R.id.rbMedia ? 0 : 1;
                        activityData.showPercentage = percentageSwitch.isChecked();
                        activityData.locked = lockedSwitch.isChecked();
                        activityData.notes = editNotes.getText().toString();
                        activityData.convertirRangos = checkSwitch.isChecked();
                        activityData.computeAsZero = evaluateZeroSwitch.isChecked();
                        activityData.saveRounded = saveRoundedSwitch.isChecked();
                        FontScaleParser fontScaleParser = new FontScaleParser();
                        // recalculateDependencies becomes true only when the parsed minimum
                        // differs from the stored one, for example 5.0 changing to 4.5.
                        if (minpassEdit.getText() != null) {
                            minimum = fontScaleParser.parseDouble(minpassEdit.getText().toString());
                            recalculateDependencies = activityData.minCalc != minimum;
                            activityData.minCalc = minimum;
                        } else {
                            activityData.minCalc = 0.0d;
                        }
                        // The default minimum is parsed and stored in activityData.minCalcDefault.
                        // If getText returns null, it becomes 0.
                        if (defaultminpassEdit.getText() != null) {
                            oldminimum = activityData.minCalcDefault;
                            double defaultminimum = fontScaleParser.parseDouble(defaultminpassEdit.getText().toString());
                            minimum = fontScaleParser.parseDouble(defaultminpassEdit.getText().toString());
                            activityData.minCalcDefault = minimum;
                        } else {
                            activityData.minCalcDefault = 0.0d;
                        }

                        // HIDDEN is written as 1 or 0. Notes come straight from the field, which
                        // holds the same text as activityData.notes.
                        ContentValues values = new ContentValues();
                        values.put("TITLE", activityData.title);
                        values.put("SUBTITLE", activityData.subtitle);
                        values.put("HIDDEN", activityData.hidden ? 1 : 0);
                        values.put("COLOR", activityData.color);
                        values.put("GRADETYPEID", activityData.gradeTypeId);
                        values.put("RECUPERA_DE", activityData.recuperaDe);
                        values.put("OPTION", activityData.option);
                        values.put("SHOW_PERCENTAGE", activityData.showPercentage);
                        values.put("LOCKED", activityData.locked);
                        values.put("NOTES", editNotes.getText().toString());
                        values.put("MIN_CALC_DEFAULT", activityData.minCalcDefault);
                        values.put("MIN_CALC", activityData.minCalc);
                        // Decimals and rounding are read from their spinners the same way as on
                        // insert and kept in activityData.
                        activityData.decimals = Integer.parseInt(spDecimales.getSelectedItem().toString());
                        activityData.roundType = ((AppUtils.LabeledValue) spRound.getSelectedItem()).id;
                        values.put("DECIMALS", activityData.decimals);
                        values.put("ROUND_TYPE", activityData.roundType);
                        values.put("COMPUTE_AS_ZERO", activityData.computeAsZero);
                        values.put("CONVERTIR_RANGOS", activityData.convertirRangos);
                        values.put("SAVE_ROUNDED", activityData.saveRounded);
                        // An id of 0 or less writes NULL, so choosing the dash item removes an
                        // existing link to a symbol grade, colour grade or grouping.
                        if (activityData.symbolGradeId > 0)
                            values.put("SYMBOLGRADEID", activityData.symbolGradeId);
                        else
                            values.putNull("SYMBOLGRADEID");

                        if (activityData.colorGradeId > 0)
                            values.put("COLORGRADEID", activityData.colorGradeId);
                        else
                            values.putNull("COLORGRADEID");

                        if (activityData.agrupacionId > 0)
                            values.put("AGRUPACIONID", activityData.agrupacionId);
                        else
                            values.putNull("AGRUPACIONID");

                        // WIDTH is written only when a width was picked (currentWidth above 0),
                        // and cambiaAncho reports that change.
                        if (currentWidth > 0) {
                            cambiaAncho = true;
                            activityData.width = currentWidth;
                            values.put("WIDTH", activityData.width);
                        }
                        // The row is located by activityData.activityId.
                        DatabaseHelper.getInstance(getActivity()).updateRow("ACTIVITY", values, "ID=" + activityData.activityId);
                        // A number column refreshes through tableFragment, which is null after a
                        // restore, so the refresh is skipped then.
                        if (activityData.gradeType == 1 /* numero */ && tableFragment != null)
                            tableFragment.refreshColumns();


                        // checkHidden is the checkbox's current state, not a change. checkAsist is
                        // true when the grade type's order is 5 and is passed as the attendance
                        // flag.
                        boolean checkHidden = checkBoxHidden.isChecked();
                        boolean checkAsist = activityData.gradeType == 5;

                        // The symbol grade counts as changed when its selection differs from the
                        // opening one or when the rounding or decimals spinner was touched.
                        boolean changeSymbolGrade = (symbolGradeId != ssh.getSelectedId(symbolGradeSpinner)) || gradeChanged;

                        // changeColorGrade is passed as true in every case. When the colour-grade
                        // selection differs from the opening one, tipoValorColor is re-read for
                        // activityData.colorGradeId, which already holds the new id.
                        boolean changeColorGrade = true;
                        if (colorGradeId != ssh.getSelectedId(colorGradeSpinner)) {
                            // recalcula el type de la nota de color asociada
                            int colornotatype = ssh.getColorGradeValueType(getActivity(), activityData.colorGradeId);
                            activityData.tipoValorColor = colornotatype;
                        }

                        boolean changeAgrupacion = groupingId != ssh.getSelectedId(agrupacionSpinner);
                        boolean recalculaMinMax = false;
                        long tipo_nueva_nota = -1L;
                        boolean resetGrade = false;
                        // A new grade type sets recalculaMinMax and passes the new id. Otherwise
                        // tipo_nueva_nota stays -1. activityData.gradeType already holds the newly
                        // selected order, so GRADETEXT is cleared when the column changes to order
                        // 3 or 4.
                        if (gradeTypeId != ((AppUtils.LabeledValue) gradeTypeSpinner.getSelectedItem()).id) {
                            recalculaMinMax = true;
                            tipo_nueva_nota = ((AppUtils.LabeledValue) gradeTypeSpinner.getSelectedItem()).id;
                            if (activityData.gradeType == 4 || activityData.gradeType == 3) {
                                String sqlUpdateCell = "UPDATE CELL SET GRADETEXT=null WHERE ACTIVITYID=" + activityData.activityId;
                                DatabaseHelper.getInstance(getActivity()).executeWriteSql(sqlUpdateCell);
                                resetGrade = true;
                            }
                        }
                        // Resets the width so the next update writes WIDTH only if the width is
                        // picked again.
                        currentWidth = 0;
                        if (clGrade != null)
                            clGrade.close();
                        if (clGradeColor != null)
                            clGradeColor.close();
                        // The listener gets the flags as arguments. Without a listener, the target
                        // fragment receives the same flags as intent extras, together with
                        // activityData under "ADO".
                        if (listener != null) {
                            listener.onActivityUpdated(activityData, colorChanged, cambiaAncho, checkHidden, checkAsist, changeSymbolGrade, changeColorGrade, recalculaMinMax, resetGrade, (int) tipo_nueva_nota, changeAgrupacion, recalculateDependencies);
                        } else if (getTargetFragment() != null) {
                            Intent intent = getActivity().getIntent();
                            intent.putExtra("cambiar_color", colorChanged);
                            intent.putExtra("cambia_ancho", cambiaAncho);
                            intent.putExtra("ocultar", checkHidden);
                            intent.putExtra("update_asistencia", checkAsist);
                            intent.putExtra("update_symbol_grade", changeSymbolGrade);
                            intent.putExtra("update_color_grade", changeColorGrade);
                            intent.putExtra("update_agrupacion", changeAgrupacion);
                            intent.putExtra("update_max_min", recalculaMinMax);
                            intent.putExtra("reset_grade", resetGrade);
                            intent.putExtra("tipo_nota_id", (int)tipo_nueva_nota);
                            intent.putExtra("recalculate_dependencies", recalculateDependencies);
                            intent.putExtra("ADO", activityData);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                    // store non-empty notes as a reusable comment
                    if (editNotes.getText() != null && !StringUtils2.isEmpty(editNotes.getText().toString()))
                        insertComment(getActivity(), editNotes.getText().toString());
                }
            }
        });

        // Cancel writes nothing and only closes the two cursors kept open for the OK handler.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (clGrade != null)
                    clGrade.close();
                if (clGradeColor != null)
                    clGradeColor.close();
            }
        };
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        final AlertDialog alertDialog = builder.create();
        // The delete button appears only for an existing column. It asks the table to confirm the
        // deletion, when a table is set, and closes this dialog. An exception from dismiss is
        // ignored.
        if(this.activityId > 0L) {
            IconicsImageView btnDelete = (IconicsImageView)view.findViewById(R.id.btnDelete);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if(tableFragment != null) {
                        tableFragment.confirmDeleteActivity();
                    }

                    try {
                        alertDialog.dismiss();
                    } catch (Exception e) {
                        ;
                    }

                }
            });
        }

        // Edit-mode setup of the evaluation block, the lock, the width controls and the stored
        // minimums.
        if(this.activityId > 0L && this.activityData != null) {
            ((LinearLayout)view.findViewById(R.id.evaluationLayout)).setVisibility(View.VISIBLE);
            percentageSwitch.setChecked(this.activityData.showPercentage);
            // For order 5 with tipoAsistencia 1, the percentage is forced off and disabled,
            // overriding the stored showPercentage.
            if(this.activityData.gradeType == 5 && this.activityData.tipoAsistencia == 1) {
                percentageSwitch.setChecked(false);
                percentageSwitch.setEnabled(false);
                this.activityData.showPercentage = false;
            }

            lockedSwitch.setChecked(this.activityData.locked);
            // minWidth is read from the dimension resource only once, when it is still 0.
            if(this.minWidth == 0) {
                this.minWidth = this.getActivity().getResources().getDimensionPixelSize(R.dimen.seekbar_min_width_pixels_groupeditor);
            }

            builder.setTitle(this.activityData.title);
            final TextView widthLabel = (TextView)view.findViewById(R.id.tvWidth);
            final SeekBar sb = (SeekBar)view.findViewById(R.id.seekBarWidth);
            // The seek bar covers widths from minWidth to 1000. With minWidth 100 the max is 900,
            // and a stored width of 300 gives progress 200 and the label "300/1000".
            sb.setMax(1000 - this.minWidth);
            sb.setProgress(this.activityData.width - this.minWidth);
            widthLabel.setText(this.activityData.width + "/" + (sb.getMax() + this.minWidth));
            // Tapping the label opens a number dialog prefilled with the current width and capped
            // at 1000. The entered value is applied through applyWidth.
            widthLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.showNumberInputDialog(getContext(), getContext().getString(R.string.column_width), String.valueOf(sb.getProgress() + minWidth), 1000, number -> applyWidth(sb, widthLabel, number));
                }
            });
            button.setOnClickListener(v -> decrementWidth(view, sb, widthLabel, v));
            buttonAdd.setOnClickListener(v -> incrementWidth(view, sb, widthLabel, v));
            // The listener is attached after the stored width is set, so loading that width leaves
            // currentWidth unchanged. Any later move sets it, and the update then writes the new
            // WIDTH.
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress() + minWidth;
                    currentWidth = progress;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int progress1 = progress + minWidth;
                    currentWidth = progress1;
                    widthLabel.setText(progress1 + "/" + (seekBar.getMax() + minWidth));
                }
            });
            // The stored minimums are shown here because the grade-type listener fills these
            // fields only when adding.
            String minimo = "" + this.activityData.minCalc;
            String minimo2 = "" + this.activityData.minCalcDefault;
            minpassEdit.setText(minimo);
            defaultminpassEdit.setText(minimo2);
            // For order 1 the three switches are set from the stored column. The grade-type
            // listener forces fixed values for the other orders.
            if(this.activityData.gradeType == 1) {
                Logger.e("SET CHECKED UPDATE");
                evaluateZeroSwitch.setChecked(this.activityData.computeAsZero);
                checkSwitch.setChecked(this.activityData.convertirRangos);
                saveRoundedSwitch.setChecked(this.activityData.saveRounded);
            }
        } else {
            // Add mode uses the fixed "insert column" title, while edit mode shows the column's
            // title.
            builder.setTitle(R.string.column_groupeditor_insert_col_dialog_title);
        }

        return alertDialog;
    }

    /**
     * Narrows the column by one pixel and stops at progress 0, where the width equals minWidth.
     * With minWidth 100 and progress 150, the result is progress 149, currentWidth 249 and the
     * label "249/1000".
     */
    private void decrementWidth(View root, SeekBar sb, TextView widthLabel, View v) {
        root.requestFocus();
        int progress = sb.getProgress();
        if(progress <= 0) {
            return;
        }

        progress--;
        sb.setProgress(progress);
        this.currentWidth = this.minWidth + progress;
        widthLabel.setText(progress + this.minWidth + "/" + (sb.getMax() + this.minWidth));
    }

    /**
     * Widens the column by one pixel and stops at the seek bar's max, where the width is 1000.
     * currentWidth and the label follow the same arithmetic as the narrowing step.
     */
    private void incrementWidth(View root, SeekBar sb, TextView widthLabel, View view) {
        root.requestFocus();
        int progress = sb.getProgress();
        if(progress >= sb.getMax()) {
            return;
        }

        progress++;
        sb.setProgress(progress);
        this.currentWidth = this.minWidth + progress;
        widthLabel.setText(progress + this.minWidth + "/" + (sb.getMax() + this.minWidth));
    }

    /**
     * Saves the notes as a type-3 comment for the current course, dated with the current date,
     * only when no comment with exactly the same text already exists there. This keeps the notes
     * spinner free of duplicates.
     */
    public final void insertComment(Context context, String text) {
        SchoolSpinnerHelper ssh = new SchoolSpinnerHelper();
        // The text is passed through AppUtils.escapeSql because it is embedded in the SQL string
        // between quotes.
        String sql = "SELECT COUNT(*) AS NUM FROM COMMENTS WHERE TYPE=3 AND CURSOID=" + ssh.getCurrentCourseId(context) + " AND TEXTO=\'" + AppUtils.escapeSql(text) + "\'";
        Cursor clCom = DatabaseHelper.getInstance(context).query(sql);
        if(clCom.moveToFirst() && clCom.getInt(clCom.getColumnIndex("NUM")) == 0) {
            Logger.debug("updateCommentsTable añadiendo comentario en COMMENTS");
            ContentValues values = new ContentValues();
            values.put("CURSOID", Integer.valueOf(ssh.getCurrentCourseId(context)));
            values.put("TEXTO", text);
            values.put("TYPE", Integer.valueOf(3));
            values.put("FECHA", (new DateUtils()).getCurrentDate());
            DatabaseHelper.getInstance(context).insertRow("COMMENTS", values);
        }

        clCom.close();
    }

    /**
     * Stores everything onCreateDialog reads back, under the same keys: ids, colour, data, width,
     * the opening selections and the change flags. The listener and tableFragment are not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("ID", this.activityId);
        outState.putInt("COLOR", this.color);
        outState.putInt("GROUPID", this.groupId);
        outState.putInt("TERMID", this.termId);
        outState.putInt("TABID", this.tabId);
        outState.putParcelable("ADO", this.activityData);
        outState.putInt("mPreviewWidth", this.currentWidth);
        outState.putFloat("mMinPass", this.minPass);
        outState.putInt("mCurrent_simbolonota_id", this.symbolGradeId);
        outState.putBoolean("mChangedRedondeo", this.gradeChanged);
        outState.putInt("mCurrent_colornota_id", this.colorGradeId);
        outState.putInt("mCurrent_agrupacion_id", this.groupingId);
        outState.putLong("mCurrent_tipo_nota_id", this.gradeTypeId);
        outState.putBoolean("mCambiaColor", this.colorChanged);
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the outcome of the dialog. onActivityInserted gets the new row id.
     * onActivityUpdated gets the updated data followed by the change flags, in the order the OK
     * handler passes them.
     */
    public interface ColumnListener {
        void onActivityCreated2(long activityId);

        void onActivityInserted(long activityId);

        void onActivityUpdated(ActivityDataObject activityData, boolean colorChanged, boolean widthChanged, boolean hiddenChecked, boolean attendance, boolean symbolGradeChanged, boolean colorGradeChanged, boolean updateMaxMin, boolean resetGrade, int newGradeTypeId, boolean groupingChanged, boolean recalculateDependencies);
    }
}
