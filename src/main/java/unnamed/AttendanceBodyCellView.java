/*
 * Cell of the attendance grid for one student and one date; bind fills it from an AttendanceEntry,
 * colours alternate rows, shows the attendance icon and a comment marker, and makes the icon open
 * an edit dialog. The dialog offers a single-choice list of attendance types, a comment box and a
 * spinner of saved comments. Its previous/next buttons save the displayed row through
 * updateCellAt, move the shared position field and reload the dialog from the new row's cell
 * through refreshCellAt and updateEditLayout. Saving writes TYPE and COMENTARIO to ATTENDANCE_LIST
 * and adds new comment texts to COMMENTS as type 7 for the current course.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tordador.cuadernoprofesor.R;
import com.tordador.utilidades.views.CircleImageView;
import com.mikepenz.iconics.view.IconicsImageView;

public class AttendanceBodyCellView extends RelativeLayout {
    /**
     * The fragment's activity; the constructor and bind both set it, and showEditDialog casts it
     * to Activity and AppCompatActivity.
     */
    public Context context;
    /**
     * Entry shown by this cell, assigned in bind; the dialog and update methods dereference it, so
     * bind must run first.
     */
    public AttendanceFragment.AttendanceEntry datos;
    public AttendanceFragment fragment;
    /**
     * Row currently shown in the edit dialog; -1 until showEditDialog runs, then moved by the
     * previous/next buttons.
     */
    public int position = -1;

    // Alterna el color de fondo en las filas pares si la preferencia 11 está activa
    private void setColor(int row) {
        // Example: row 1 gives (1 + 1) % 2 == 0 and turns gray when the preference is on; row 0
        // gives 1 and its background is set to colour 0, fully transparent.
        if (PreferencesStore.getInstance(context).getDefaultBoolean(context, 11)
                && ((row + 1) % 2) == 0) {
            setBackgroundColor(getResources().getColor(R.color.colorGray999));
        }
        else {
            setBackgroundColor(0);
        }
    }

    public AttendanceBodyCellView(AttendanceFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        context = fragment.getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching the layout to this view lets findViewById on the cell itself find
        // asistenciaImage and commentImage.
        inflater.inflate(R.layout.cell_asistencia, this, true);
    }

    public  AttendanceFragment.AttendanceEntry getDatos() {
        return datos;
    }

    public String getNombreEstudiante() {
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        // Reads the student from datos, so it needs bind to have run.
        return AppUtils.formatNameWithVisualization(
                prefs,
                datos.student.name,
                datos.student.surname,
                false);
    }

    /**
     * Opens the editor at the given row; col stays fixed for the whole dialog session while the
     * row changes with navigation.
     */
    public final void showEditDialog(final int row, final int col) {
        position = row;

        try {
            // Nothing is shown when there is no context or the activity is finishing.
            if (context != null && !((Activity) context).isFinishing()) {
                LayoutInflater inflater = LayoutInflater.from(context);
                final View asistenciaView = inflater.inflate(R.layout.dialog_asistencia_cell, null);

                Button nextButton = (Button) asistenciaView.findViewById(R.id.next_button);
                Button prevButton = (Button) asistenciaView.findViewById(R.id.previous_button);

                final Spinner spinner = (Spinner) asistenciaView.findViewById(R.id.spComentario);
                final EditText edtComentario = (EditText) asistenciaView.findViewById(R.id.edtComentario);

                final SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                // Fills the spinner with type-7 comments.
                helper.fillCommentsSpinnerType7(context, spinner);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        long spinnerId = helper.getSelectedSpinnerItemId(parent, position);
                        // Only items with an id above 0 copy their text into the comment box;
                        // other selections leave the typed text unchanged.
                        if (spinnerId > 0) {
                            String text = helper.getItemText(parent, position);
                            edtComentario.setText(text);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                        // The dialog lists COMMENTS rows of type 7 for the current course, reading
                        // ID and TEXTO as NAME.
                        DialogFragment dialogo =
                                CommentDialogs.CommentDialogFactory.newInstance(getResources().getString(R.string.DeleteCommentDialogTitle),
                                        "COMMENTS",
                                        "ID, TEXTO AS NAME",
                                        "TYPE=7 AND CURSOID=" + helper.getCurrentCourseId(context));
                        FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                        // The dialog is shown only when the factory returned one.
                        if (dialogo != null) {
                            dialogo.show(fragmentManager, "delete_comments");
                        }
                    }
                };

                IconicsImageView iconItem = (IconicsImageView) asistenciaView.findViewById(R.id.search_icon);
                iconItem.setOnClickListener(onClickListener);

                // Hides the previous button on the first row and the next button on the last; a
                // grid with one row hides both.
                if (position == 0) {
                    prevButton.setVisibility(ImageView.INVISIBLE);
                }
                if (position == fragment.getRowCount() - 1) {
                    nextButton.setVisibility(ImageView.INVISIBLE);
                }

                final ListView listView = (ListView) asistenciaView.findViewById(android.R.id.list);
                // Single choice, so getCheckedItemPosition yields one index or a negative value
                // when nothing is checked.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                final AttendanceChoiceAdapter adapter = new AttendanceChoiceAdapter(context, false);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, final View v, final int position, final long id) {
                        listView.setItemChecked(position, true);
                    }
                });
                // Loads this row's data into the dialog before it appears.
                updateEditLayout(row, asistenciaView);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {

                        //Realiza la actualización en la tabla de Attendance del registro actual
                        int position = listView.getCheckedItemPosition();
                        // With nothing checked the id falls back to 0.
                        int attendanceId = position < 0 ? 0 : ((ChoiceItem) adapter.getItem(position)).id;
                        // The displayed row is saved before moving, so leaving a row never loses
                        // its edits.
                        updateCellAt(AttendanceBodyCellView.this.position, col, position, attendanceId, asistenciaView);

                        //avanza y actualiza la asistencia del registro siguiente
                        AttendanceBodyCellView.this.position++;
                        if (AttendanceBodyCellView.this.position == fragment.getRowCount() - 1) {
                            nextButton.setVisibility(ImageView.INVISIBLE);
                        }
                        if (AttendanceBodyCellView.this.position > 0) {
                            prevButton.setVisibility(ImageView.VISIBLE);
                        }
                        //muestra el registro siguiente en el diálogo
                        refreshCellAt(AttendanceBodyCellView.this.position, col, asistenciaView);
                    }
                });

                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Realiza la actualización en la tabla de Attendance del registro actual
                        int position = listView.getCheckedItemPosition();
                        int attendanceId = position < 0 ? 0 : ((ChoiceItem) adapter.getItem(position)).id;
                        updateCellAt(AttendanceBodyCellView.this.position, col, position, attendanceId, asistenciaView);

                        //retrocede y actualiza la asistencia del registro anterior
                        AttendanceBodyCellView.this.position--;
                        if (AttendanceBodyCellView.this.position == 0) {
                            prevButton.setVisibility(ImageView.INVISIBLE);
                        }
                        if (AttendanceBodyCellView.this.position < fragment.getRowCount() - 1) {
                            nextButton.setVisibility(ImageView.VISIBLE);
                        }
                        refreshCellAt(AttendanceBodyCellView.this.position, col, asistenciaView);
                    }
                });

                // Saves the row shown at that moment, which after navigation can differ from the
                // row that opened the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = listView.getCheckedItemPosition();
                        int attendanceId = position < 0 ? 0 : ((ChoiceItem) adapter.getItem(position)).id;
                        updateCellAt(AttendanceBodyCellView.this.position, col, position, attendanceId, asistenciaView);
                    }
                };
                // Checked again just before showing, as the activity may have started finishing
                // meanwhile.
                if (context != null && !((Activity) context).isFinishing()) {
                    // The subtitle is the date followed by its time; a null time becomes an
                    // empty string.
                    String subTitle =  datos.dateRecord.formattedDate + " " + (datos.dateRecord.formattedTime != null ? datos.dateRecord.formattedTime : "");
                    AppUtils.showDialogWithTitle(context, asistenciaView, listener, subTitle);
                }
            }
        }
        catch (Exception e) {
            // Any failure while building the dialog is logged and reported with the
            // errorSavingData toast.
            AppUtils.logError(Log.ERROR, "AsistenciaBodyCellView.DialogEditAsistencia() ", e);
            AppUtils.showToastResId(context, R.string.errorSavingData);
        }
    }

    /**
     * Sends the save to the cell at (row, col) from the fragment, so each row's own entry and icon
     * get updated; a null fragment or cell saves nothing.
     */
    public final void updateCellAt(int row, int col, int position, int attendanceId, View dialogView) {
        if (fragment != null) {
            AttendanceBodyCellView cell = fragment.getCellAt(row, col);
            if (cell != null) {
                cell.updateAttendance(position, attendanceId, dialogView);
            }
        }
    }

    /**
     * Adds comentario as a type-7 comment of the current course only when no identical text
     * exists, so repeated saves of the same text add one row.
     */
    public final void updateCommentsTable(final Context context, final String comentario) {
        String query;

        SchoolSpinnerHelper helper = new SchoolSpinnerHelper();

        // The text is escaped for the counting query, while the insert below passes it through
        // ContentValues.
        query = "SELECT COUNT(*) AS NUM FROM COMMENTS" +
                " WHERE TYPE=7" +
                " AND CURSOID=" + helper.getCurrentCourseId(context) +
                " AND TEXTO='" + AppUtils.escapeSql(comentario) +  "'";

        Cursor cursor = DatabaseHelper.getInstance(context).query(query);

        // With no result row nothing is inserted; the cursor is closed in either case.
        if (cursor.moveToFirst()) {
            int numReg = cursor.getInt(cursor.getColumnIndex("NUM"));
            if (numReg == 0) {
                Logger.log("updateCommentsTable añadiendo comentario en COMMENTS");
                ContentValues newValues = new ContentValues();
                newValues.put("CURSOID", helper.getCurrentCourseId(context));
                newValues.put("TEXTO", comentario);
                newValues.put("TYPE", 7);
                newValues.put("FECHA", new DateUtils().getCurrentDate());
                DatabaseHelper.getInstance(context).insertRow("COMMENTS", newValues);
            }
        }
        cursor.close();
    }

    /**
     * Refresca el layout de edición de la asistencia con los datos de la celda de la fila indicada
     */
    public final void refreshCellAt(int row, int column, View asistenciaView) {
        // Fills the shared dialog from the cell for that row; any exception, including a null cell
        // from getCellAt, is printed and leaves the dialog showing its previous content.
        try {
            final AttendanceBodyCellView cell = fragment.getCellAt(row, column);
            cell.updateEditLayout(row, asistenciaView);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Actualiza el valor del registro de asistencia en los datos de la celda y en la Base de Datos
     */
    public void updateAttendance(int position, int type, View asistenciaView) {
        // No checked item forces type 0 whatever attendanceId was passed.
        if (position < 0) {
            type = 0;
        }
        try {
            // The entry and icons are updated before the database write, so a failing write leaves
            // them changed while the exception is only logged.
            datos.type = type;

            // The comment is read from the dialog, while the icons below are found in this cell's
            // own layout.
            final EditText edtComentario = (EditText) asistenciaView.findViewById(R.id.edtComentario);
            datos.comment = edtComentario.getText().toString();

            ImageView asistenciaImage = (ImageView) findViewById(R.id.asistenciaImage);
            ImageView commentImage = (ImageView) findViewById(R.id.commentImage);

            if (!StringUtils2.isEmpty(datos.comment)) {
                commentImage.setVisibility(View.VISIBLE);
            } else {
                commentImage.setVisibility(View.GONE);
            }

            AppUtils.AttendanceIcon item = fragment.getIconItem(datos.type);

            // Clearing first makes the ImageView apply the icon even when getIconItem returns the
            // same drawable instance it already holds.
            asistenciaImage.setImageDrawable(null);
            asistenciaImage.setImageDrawable(item.iconDrawable);

            asistenciaImage.requestLayout();
            asistenciaView.requestLayout();

            ContentValues values = new ContentValues();
            values.put("TYPE", type);
            values.put("COMENTARIO", datos.comment);

            // Updates only the ATTENDANCE_LIST row whose ID matches this entry.
            DatabaseHelper.getInstance(context).updateRow("ATTENDANCE_LIST", values,
                    "ID=" + datos.id);

            // Empty comments are not added to COMMENTS.
            if (datos != null && !StringUtils2.isEmpty(datos.comment)) {
                updateCommentsTable(context, datos.comment);
            }
        } catch (Exception ex) {
            AppUtils.logError(Log.ERROR, "Error AsistenciaBodyCellView.updateAsistencia()", ex);
        }
    }

    /**
     * Actualiza el layout de edición de la asistencia con los datos de esta celda
     */
    public void updateEditLayout(int fila, View asistenciaView) {
        try {
            final TextView nombreEstudiante = (TextView) asistenciaView.findViewById(R.id.txtEstudiante);
            final CircleImageView photoImage = (CircleImageView) asistenciaView.findViewById(R.id.imgViewContact);
            bindNameAndPhoto(fila, datos.student.photo, nombreEstudiante, photoImage);

            ListView listView = (ListView) asistenciaView.findViewById(android.R.id.list);
            EditText edtComentario = (EditText) asistenciaView.findViewById(R.id.edtComentario);
            if (datos.comment != null) {
                edtComentario.setText(datos.comment);
            } else {
                edtComentario.setText("");
            }
            // Checks the item whose id equals the attendance type. If none matches, no item
            // stays checked.
            int checked = listView.getCheckedItemPosition();
            // The dialog view is reused across rows, so the previous row's check is cleared first.
            if (checked >= 0) {
                listView.setItemChecked(checked, false);
            }
            for (int i = 0; i < listView.getCount(); i++) {
                if (datos.type == listView.getItemIdAtPosition(i)) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
        catch (Exception e) {
            // Errors are logged with the row and the dialog keeps whatever it had filled so far.
            AppUtils.logError(Log.ERROR, "Error AsistenciaBodyCellView.updateEditAsistenciaLayout() row="+fila, e);
        }
    }

    /**
     * Muestra el nombre y la foto del estudiante en el diálogo de edición
     */
    public final void bindNameAndPhoto(int fila, String photoPath, TextView nombreEstudiante, ImageView photoImage) {
        // Example: fila 2 shows "3. " followed by the formatted name.
        nombreEstudiante.setText((fila + 1) + ". " + getNombreEstudiante());
        if (!StringUtils2.isEmpty(photoPath)) {
            try {
                // An OutOfMemoryError while loading is ignored and the image view keeps its
                // current content.
                fragment.loadImageByPath(photoPath, photoImage);
            }
            catch(OutOfMemoryError error) {
            }
        } else {
                // Without a photo path a black generic contact icon sized to default_image_size is
                // shown.
                photoImage.setImageDrawable(new IconBuilder(getContext()).icon(AppUtils.getContactIcon()).color(Color.BLACK)
                    .sizePx((int)getResources().getDimension(R.dimen.default_image_size)));
        }
    }

    /**
     * Rebinds the cell to new data; row and col are captured by the click listener, so a tap opens
     * the editor at this cell's position.
     */
    public void bind(AttendanceFragment fragment, AttendanceFragment.AttendanceEntry fila, final int row, final int col) {
        this.fragment = fragment;
        this.context = fragment.getActivity();

        setColor(row);

        ImageView asistenciaImage = (ImageView) findViewById(R.id.asistenciaImage);
        ImageView commentImage = (ImageView) findViewById(R.id.commentImage);
        datos = fila;

        if (!StringUtils2.isEmpty(datos.comment)) {
            commentImage.setVisibility(View.VISIBLE);
        } else {
            commentImage.setVisibility(View.GONE);
        }

        // The attendance icon is chosen by the entry's type.
        AppUtils.AttendanceIcon item = fragment.getIconItem(datos.type);

        asistenciaImage.setImageDrawable(null);
        asistenciaImage.setImageDrawable(item.iconDrawable);

        asistenciaImage.requestLayout();
        requestLayout();

        asistenciaImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(row, col);
            }
        });
    }

    /**
     * Choice with an id and a name; the dialog stores id as the attendance type, and toString
     * returns only the name.
     */
    public static class ChoiceItem {
        public int id;
        public String name;

        public ChoiceItem(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored: width comes from celda_columna_ancho_asistencia_portrait
        // and height from celda_adicional_ancho_icono, both as EXACTLY specs.
        int diffWidth = getContext().getResources().getDimensionPixelSize(R.dimen.celda_adicional_ancho_icono);
        int notaWidth = getContext().getResources().getDimensionPixelSize(R.dimen.celda_columna_ancho_asistencia_portrait);

        int finalWidth = notaWidth;

        int w = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(diffWidth, View.MeasureSpec.EXACTLY);
        super.onMeasure(w, h);

        setMeasuredDimension(w, h);
    }

}
