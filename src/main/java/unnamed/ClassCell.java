/*
 * Timetable cell view that shows a class title and room, sizes itself from stored preferences and
 * edits its own row in the HORARIO table. Tapping the cell opens an options dialog, which leads to
 * the edit dialog, the delete confirmation or, for cells linked to a group, activity screens for
 * that group. The edit dialog keeps a pending color in boxColor and the swatch colorBox, and
 * copies it into color only on confirm. Confirming inserts the row when cellId is 0 and updates it
 * otherwise, schedules a weekly alarm if the timetable row rowId has notifications on, then asks
 * the activity to rebuild the grid.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.horario.HorarioActivity;
import com.chinalwb.are.R;

/**
 * Representa una celda del horario
 */
public class ClassCell extends RelativeLayout implements ColorPicker.CellEditListener {

    /**
     * Fixed at construction; day and times are written to the database only when the cell is first
     * inserted, and start time plus day also drive the weekly alarm.
     */
    public final String startTime;
    public final String endTime;
    public final int dayOfWeek;
    public TextView title;
    public TextView subtitle;
    /**
     * Defaults to an empty string so the edit dialog can prefill the room field when no room was
     * given.
     */
    public String room = "";
    /**
     * 0 means no HORARIO row yet: confirming the edit dialog then inserts one and stores the
     * returned id here; otherwise edits and deletes target the row with this ID, and the id also
     * names the scheduled alarm.
     */
    public int cellId;
    /**
     * Committed background color; 0 is treated as no color by the edit dialog and the color
     * picker.
     */
    public int color = 0;
    /**
     * Pending color shown in the edit dialog's swatch; it becomes color only when that dialog is
     * confirmed.
     */
    public int boxColor = 0;
    /**
     * Null until showEditDialog takes it from the dialog's image view, so setColorBox, resetColor
     * and onColorChanged depend on that call having happened.
     */
    public GradientDrawable colorBox = null;
    /**
     * 0 means no linked group, which selects the short option list in showOptionsDialog.
     */
    public int groupId = 0;
    /**
     * Number of column widths a spanning cell takes in onMeasure.
     */
    public int spanCols = 5; // para columnas que abarcan
    public HorarioActivity activity;
    public boolean spanning;
    public boolean notifyEnabled;
    /**
     * ID of the HORARIO_NOMBRE row whose notification settings the edit dialog reads.
     */
    public long rowId;

    /**
     * Updates the swatch and the pending color together so boxColor always matches what the swatch
     * shows.
     */
    private void setColorBox(int color) {
        colorBox.setColor(color);
        boxColor = color;
    }

    public ClassCell(Context context, HorarioActivity activity, String titulo, String aula, String horaStart, String horaEnd, int day, int color, boolean spanCol, boolean notifyEnabled, long rowId) {
        super(context);
        this.startTime = horaStart;
        this.endTime = horaEnd;
        this.dayOfWeek = day;
        this.activity = activity;
        cellId = 0;
        this.spanning = spanCol;
        this.notifyEnabled = notifyEnabled;
        this.rowId = rowId;
        View v;
        // The flag picks the span layout and is also kept in spanning, which widens the measured
        // width.
        if (spanCol) {
            v = LayoutInflater.from(context).inflate(R.layout.horario_cell_span, this, true);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.horario_cell, this, true);
        }
        title = (TextView) v.findViewById(R.id.title);
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        title.setText(titulo);
        // color por defecto
        this.setBackgroundColor(color);
        this.color = color;

        // With an empty room the subtitle keeps the layout's own text and room stays empty.
        if (!StringUtils2.isEmpty(aula)) {
            subtitle.setText(aula);
            room = aula;
        }

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                showOptionsDialog();
            }

        });

        if (title != null) {
            // The default converts the view's current pixel size to sp, e.g. 42 px at
            // scaledDensity 3 gives 14 sp, so with no stored preference the size is unchanged.
            float title_textsize = PreferencesStore.getInstance(getContext()).getFloat("HORARIO_CELL_TITLE_SIZE", (float) (title.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_textsize);
        }
        if (subtitle != null) {
            float subtitle_textsize = PreferencesStore.getInstance(getContext()).getFloat("HORARIO_CELL_SUBTITLE_SIZE", (float) (subtitle.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitle_textsize);
        }
        // Second pass with defaults from dimension resources; since it runs last, these sizes are
        // what the views keep, and when a preference is stored both passes yield the same value.
        float title_textsize = PreferencesStore.getInstance(getContext()).getFloat("HORARIO_CELL_TITLE_SIZE", (float) (getResources().getDimension(R.dimen.cell_title_size) / getResources().getDisplayMetrics().scaledDensity));
        float subtitle_textsize = PreferencesStore.getInstance(getContext()).getFloat("HORARIO_CELL_SUBTITLE_SIZE", (float) (getResources().getDimension(R.dimen.cell_subtitle_size) / getResources().getDisplayMetrics().scaledDensity));
        Logger.log("HorarioBodyCellView title_textsize=" + title_textsize + " subtitle_textsize=" + subtitle_textsize + " escala=" + getResources().getDisplayMetrics().scaledDensity);
        if (title != null) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_textsize);
        }
        if (subtitle != null) {
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitle_textsize);
        }
    }

    public TextView getTitle() {

        return title;
    }

    /**
     * Sets the pending color to 0; needs colorBox to be assigned.
     */
    public final void resetColor() {
        setColorBox(0);
    }

    public final void showEditDialog() {

        View customView = View.inflate(getContext(), R.layout.horario_cell_edit, null);
        final EditText newNameTxt = customView.findViewById(R.id.editName);
        newNameTxt.setText(title.getText());
        final EditText newRoomTxt = customView.findViewById(R.id.editRoom);
        newRoomTxt.setText(room);
        Button button = ((Button) customView.findViewById(R.id.colorBtn));
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setColorBox(0);
            }
        });

        ImageView imageView = customView.findViewById(R.id.colorBox);
        // The swatch must be bound before resetColor and setColorBox touch it; the pending color
        // then starts at 0 and takes the committed color when there is one.
        colorBox = (GradientDrawable) imageView.getDrawable();
        resetColor();
        if (color != 0) {
            setColorBox(color);
        }
        ((ImageView) customView.findViewById(R.id.nameCourseIcon)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showCoursePicker(getContext(), newNameTxt, newRoomTxt, colorBox);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ColorPicker colorPicker;
                if (color != 0) {
                    // The picker opens on the current color when there is one; its result comes
                    // back through onColorChanged.
                    colorPicker = ColorPicker.create(ClassCell.this, color);
                } else {
                    colorPicker = ColorPicker.create(ClassCell.this);
                }
                colorPicker.show(ClassCell.this.getContext());
            }
        });
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogo1, int which) {

                // Cancel only clears the pending color and writes nothing; any other button saves.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    resetColor();
                } else {

                    // primero consulta si la nota está activa
                    boolean sendNotif = false;
                    boolean useOffset = false;
                    int offsetPos = 0;
                    // Reads the notification settings of the timetable row; with no row,
                    // notifications stay off, no offset is used and the position stays 0.
                    Cursor cursor = DatabaseHelper.getInstance(getContext()).query("SELECT * FROM HORARIO_NOMBRE WHERE ID=" + rowId);

                    if (cursor.moveToFirst()) {
                        int indexSendNotif = cursor.getInt(cursor.getColumnIndex("SEND_NOTIFICATIONS"));
                        int indexUseOffset = cursor.getInt(cursor.getColumnIndex("USE_OFFSET"));
                        offsetPos = cursor.getInt(cursor.getColumnIndex("OFFSET_POS"));

                        sendNotif = indexSendNotif == 1;
                        useOffset = indexUseOffset == 1;
                        // The stored position is shifted by one before use, e.g. a stored 0 is
                        // passed to the alarm as 1.
                        offsetPos = offsetPos + 1;
                    }
                    cursor.close();

                    // The pending color is committed before saving so the row stores it; if the
                    // user never picked one it still equals the previous color.
                    setColor(boxColor);
                    String title1 = "";
                    if (newNameTxt.getText() != null) {
                        title1 = newNameTxt.getText().toString();
                    }
                    // A new row gets day and times too, and its id is kept so the alarm below and
                    // later edits refer to it; an existing row only gets the editable columns.
                    if (cellId == 0) {
                        {
                            ContentValues datos = new ContentValues();
                            datos.put("COLOR", color);
                            datos.put("TEXTO", title1);
                            datos.put("DIA", dayOfWeek);
                            datos.put("HORA_INICIO", startTime);
                            datos.put("HORA_FIN", endTime);
                            datos.put("GROUPID", groupId);
                            datos.put("AULA", newRoomTxt.getText().toString());

                            cellId = (int) DatabaseHelper.getInstance(getContext()).insertRow("HORARIO", datos);
                        }

                    } else {
                        ContentValues datos = new ContentValues();
                        datos.put("COLOR", color);
                        datos.put("TEXTO", title1);
                        datos.put("GROUPID", groupId);
                        datos.put("AULA", newRoomTxt.getText().toString());
                        DatabaseHelper.getInstance(getContext()).updateRow("HORARIO", datos, "ID=" + cellId);

                    }
                    if (sendNotif) {
                        String msg = getContext().getString(R.string.notification_will_have_class_in, title1, newRoomTxt.getText().toString());
                        // The alarm uses cellId as its identifier, the same one the delete dialog
                        // cancels.
                        AppUtils.scheduleWeeklyAlarm(getContext(), startTime, cellId, msg, dayOfWeek, notifyEnabled, useOffset, offsetPos);

                    }
                    resetColor();
                    // The grid is rebuilt from the database so the saved values show.
                    activity.refreshGrid();

                }


            }
        };
        AppUtils.buildAlertDialog(getContext(), customView, dialogListener, R.string.schedule_edit, android.R.drawable.ic_menu_edit);
    }

    /**
     * The parameters shadow the title and room fields, so a pick fills the dialog's text boxes,
     * not the cell's views; the list shows the NAME of active groups.
     */
    public final void showCoursePicker(Context context, EditText title, EditText room, GradientDrawable colorBox) {

        AlertDialogBuilder coursePickerBuilder = new AlertDialogBuilder(context);
        coursePickerBuilder.setTitle(R.string.choose_grade);
        SchoolSpinnerHelper spinnerHelper = new SchoolSpinnerHelper();
        // Shared with the adapter and closed either after a pick or on cancel.
        final Cursor cursor = DatabaseHelper.getInstance(context).query(spinnerHelper.buildGroupsQueryActive(true));

        String[] fromColumns = new String[]{"NAME"};
        int[] toViews = new int[]{android.R.id.text1};

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.select_dialog_singlechoice, cursor, fromColumns, toViews, 0);

        coursePickerBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                Cursor item1 = (Cursor) adapter.getItem(item);

                title.setText(item1.getString(item1.getColumnIndex("NAME")));
                room.setText(item1.getString(item1.getColumnIndex("AULA")));
                // groupId is stored on the cell right away, while name, room and color wait for
                // the edit dialog's confirm.
                groupId = item1.getInt(cursor.getColumnIndex("ID"));
                int color1 = item1.getInt(item1.getColumnIndex("COLOR"));
                colorBox.setColor(color1);
                boxColor = color1;
                cursor.close();
            }
        });
        coursePickerBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cursor.close();
            }
        });


        coursePickerBuilder.create().show();
    }

    /**
     * Reapplies text sizes and a single-column TableRow size from preferences; onMeasure adds the
     * spanning width.
     */
    public void refreshLayout() {

        int cellWidth = PreferencesStore.getInstance(getContext()).getInt("HORARIO_COL_W", (int) getResources().getDimension(R.dimen.col_default_width));
        int cellHeight = PreferencesStore.getInstance(getContext()).getInt("HORARIO_ROW_H", (int) getResources().getDimension(R.dimen.row_default_height));

        float title_textsize = PreferencesStore.getInstance(getContext()).getFloat("HORARIO_CELL_TITLE_SIZE", (float) (getResources().getDimension(R.dimen.cell_title_size) / getResources().getDisplayMetrics().scaledDensity));
        float subtitle_textsize = PreferencesStore.getInstance(getContext()).getFloat("HORARIO_CELL_SUBTITLE_SIZE", (float) (getResources().getDimension(R.dimen.cell_subtitle_size) / getResources().getDisplayMetrics().scaledDensity));
        if (title != null) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_textsize);
        }
        if (subtitle != null) {
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitle_textsize);
        }
        TableRow.LayoutParams params = new TableRow.LayoutParams(cellWidth, cellHeight);
        setLayoutParams(params);
        requestLayout();
    }

    /**
     * Picker callback; it only changes the pending color, and colorBox must already be bound by
     * the edit dialog.
     */
    @Override
    public void onColorChanged(ColorPicker picker) {

        int newColor = picker.getColor();
        colorBox.setColor(newColor);
        boxColor = newColor;
    }

    /**
     * Null becomes empty; a room such as B12 is shown as "(B12)", and an empty room hides the
     * subtitle.
     */
    public void setAula(String aula) {
        if (aula == null) {
            aula = "";
        }
        room = aula;
        TextView subtxt = (TextView) findViewById(R.id.subtitle);
        if (subtxt != null) {
            if (!StringUtils2.isEmpty(aula)) {
                subtxt.setText("(" + aula + ")");
            } else {
                subtxt.setVisibility(GONE);
            }
        }
    }

    /**
     * Type "5" marks the menu info as coming from a class cell.
     */
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        CellContextMenuInfo ccmi = new CellContextMenuInfo(this);
        ccmi.setType("5"); // 5 tipo celda classcell
        return ccmi;
    }

    /**
     * Parent constraints are ignored: the size always comes from preferences, e.g. a 120 px column
     * with spanCols 5 measures 600 px wide when spanning.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int cellWidth = PreferencesStore.getInstance(getContext()).getInt("HORARIO_COL_W", (int) getContext().getResources().getDimension(R.dimen.col_default_width));
        int cellHeight = PreferencesStore.getInstance(getContext()).getInt("HORARIO_ROW_H", (int) getContext().getResources().getDimension(R.dimen.row_default_height));

        int finalSize = cellWidth;

        if (spanning) {
            finalSize = finalSize * spanCols;
        }

        int desiredWidth = MeasureSpec.makeMeasureSpec(finalSize, MeasureSpec.EXACTLY);
        int desiredHeight = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        super.onMeasure(desiredWidth, desiredHeight);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public void setColor(int newColor) {
        this.color = newColor;
        this.setBackgroundColor(newColor);
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setSpanCols(int spanCols) {
        this.spanCols = spanCols;
    }

    /**
     * Looks up the title view if it is not bound yet.
     */
    public void setText(String title) {
        if (this.title == null) {
            this.title = (TextView) findViewById(R.id.title);
        }
        this.title.setText(title);
    }

    /**
     * Without a group the list is Edit, plus Delete when the title is not empty; with a group,
     * indexes 0 to 4 open grades, diary, attendance, edit and delete.
     */
    public final void showOptionsDialog() {

        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        String arrEntries[] = null;
        if (groupId == 0) {
            if (!StringUtils2.isEmpty(title.getText().toString())) {
                arrEntries = new String[]{getContext().getString(R.string.schedule_edit), getContext().getString(R.string.schedule_delete)};
            } else {
                arrEntries = new String[]{getContext().getString(R.string.schedule_edit)};
            }
            builder.setItems(arrEntries, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        showEditDialog();

                    } else if (which == 1) {
                        showDeleteDialog();
                    }
                }
            });
        } else {
            builder.setItems(R.array.class_cell_options, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // With no activity the selection is ignored; exceptions from the screens are
                    // only printed.
                    if (activity == null) {
                        return;
                    }

                    try {

                        if (which == 0) {
                            activity.returnGradesDisplay(groupId);

                        } else if (which == 1) {
                            activity.returnDiaryDisplay(groupId);

                        } else if (which == 2) {
                            Logger.log("Se va a lista asistencia ");
                            activity.returnAttendanceDisplay(groupId);
                        } else if (which == 3) {
                            showEditDialog();

                        } else if (which == 4) {
                            showDeleteDialog();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        builder.create().show();
    }

    /**
     * Confirming blanks color, text, group and room in the existing row rather than removing it,
     * cancels the cell's alarm and rebuilds the grid.
     */
    public final void showDeleteDialog() {

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ContentValues datos = new ContentValues();
                // Fields are reset before the values are built so the in-memory cell matches the
                // stored row.
                groupId = 0;
                color = 0;
                room = "";
                datos.put("COLOR", color);
                datos.put("TEXTO", "");
                datos.put("GROUPID", groupId);
                datos.put("AULA", room);
                DatabaseHelper.getInstance(getContext()).updateRow("HORARIO", datos, "ID=" + cellId);

                AppUtils.cancelScheduledAlarm(getContext(), cellId);
                activity.refreshGrid();
                dialog.dismiss();

            }

        };
        // The context is cast to Activity, so the cell must live in one; the message includes the
        // current title.
        AppUtils.showConfirm((Activity) getContext(), String.format(getContext().getString(R.string.delete_confirm), title.getText().toString()), dialogListener);
    }

}
