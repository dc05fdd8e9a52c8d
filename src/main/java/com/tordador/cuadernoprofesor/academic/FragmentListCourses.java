/*
 * Lists the user's courses from the CURSO table, ordered by name without regard to case, and lets
 * the user add, rename, activate, delete and copy them through dialogs. onCreate builds a
 * CourseCursorAdapter over queryCourses. Each row tags its delete, edit and options icons with the
 * row position, and the handlers move the shared cursor back to that position before reading from
 * it. Every change is written through DatabaseHelper and then replaces the adapter's cursor with a
 * fresh queryCourses result. Every change except a copy also calls the host's
 * OnCoursesChangedListener. Adding and copying are gated by isCourseLimitReached, which compares
 * the course count with a remotely configured limit unless the user is premium.
 */
package com.tordador.cuadernoprofesor.academic;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;
import com.github.clans.fab.FloatingActionButton;

import unnamed.PreferencesStore;
import unnamed.AppUtils;
import unnamed.BaseListFragment;
import unnamed.ColumnCursorAdapter;
import unnamed.DatabaseHelper;
import unnamed.PremiumInterface;
import unnamed.RemoteConfigHelper;
import unnamed.SchoolSpinnerHelper;

/**
 * Almacena la lista de cursos del usuario
 */
public class FragmentListCourses extends BaseListFragment {
    /**
     * Shared by all dialogs; each refresh swaps its cursor for a new queryCourses result.
     */
    public CourseCursorAdapter adapter;
    /**
     * The host activity, cast in onAttach; it is handed to the paywall when the course limit is
     * reached.
     */
    public PremiumInterface premiumListener;
    // La actividad que contiene el fragment debe implmentar este listener
    public OnCoursesChangedListener listener = null;

    // Métodos a implementar por la actividad
    public interface OnCoursesChangedListener {
        public void onCoursesChanged();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {

    }

    /**
     * Adaptador para la lista de cursos
     */
    public class CourseCursorAdapter extends ColumnCursorAdapter {
        public Context context;
        /**
         * formats[i] is 0 to copy column i as plain text; otherwise it is a string resource id
         * used as the format pattern for that column's value.
         */
        public int[] formats;

        public CourseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int[] formats) {
            super(context, layout, c, from, to, 0);
            this.context = context;
            this.formats = formats;
        }

        /**
         * Binds the row at position by moving the shared cursor there. For each mapped column,
         * mFrom[i] is used as the cursor column index and mTo[i] as the target view id. Example:
         * with from NAME and formats {0}, the name string is copied unchanged into course_name.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //get current row
            View view = convertView;
            if (view == null) {
                //inflate your customlayout
                view = LayoutInflater.from(context).inflate(R.layout.course_list_item, null);
            }
            Resources res = context.getResources();

            //move cursor to current position
            mCursor.moveToPosition(position);

            String txt;

            // Copiar todos los valores de las columnas
            for (int i = 0; i < mFrom.length; i++) {
                if (formats[i] == 0) {
                    // Copia normal
                    txt = mCursor.getString(mFrom[i]);
                } else {
                    // String columns are passed to the pattern as a String and all other columns
                    // as an int, so the format resource has to match the column's type.
                    if (mCursor.getType(mFrom[i]) == Cursor.FIELD_TYPE_STRING) {

                        txt = String.format(res.getString(formats[i]), mCursor.getString(mFrom[i]));

                    } else {
                        txt = String.format(res.getString(formats[i]), mCursor.getInt(mFrom[i]));
                    }
                }
                TextView titleTextView = view.findViewById(mTo[i]);
                titleTextView.setText(txt);


                ImageView removeImageView = view.findViewById(R.id.course_remove);
                // The position tag lets the click handlers find their row later, since all rows
                // share one cursor.
                removeImageView.setTag(position);
                removeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete(v);
                    }
                });
                ImageView editImageView = view.findViewById(R.id.course_edit);
                editImageView.setTag(position);
                editImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editCourse(v);
                    }
                });
                ImageView optionsImageView = view.findViewById(R.id.course_options);
                optionsImageView.setTag(position);
                optionsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Options leads to the copy dialog, which creates another course, so it is
                        // gated by the same limit as the add button.
                        if (isCourseLimitReached()) {
                            AppUtils.showPaywallWithDate(getActivity(), premiumListener, getCourseLimit());
                        } else {
                            showOptionsDialog(getItemId(position));
                        }
                    }
                });
                ImageView imgCheck = view.findViewById(R.id.image_check);
                // ACTIVO 1 marks the active course. Its row shows a check and hides the delete
                // icon, so the active course cannot be deleted from this list.
                int activo = mCursor.getInt(mCursor.getColumnIndex("ACTIVO"));
                if (activo == 1) {
                    // mostrar check
                    imgCheck.setVisibility(View.VISIBLE);
                    removeImageView.setVisibility(View.INVISIBLE);
                } else {
                    imgCheck.setVisibility(View.GONE);
                    removeImageView.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        /**
         * Borrar curso -> alerta de confirmación
         */
        public final void confirmDelete(View v) {
            // Mostrar dialogo sobre si realmente se quiere borrar el evento
            int position = (int) v.getTag();
            final long id = getItemId(position);
            // Formatear mensaje
            DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The deletes run in this order: the course row first, then its GROUPS and
                    // TERM rows keyed by CURSOID. Afterwards the list is requeried, the host is
                    // notified and a toast confirms the deletion.
                    String query = "DELETE FROM CURSO WHERE ID=" + id;
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(query);
                    // Borrar entradas de las otras tablas
                    query = "DELETE FROM GROUPS WHERE CURSOID=" + id;
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(query);
                    query = "DELETE FROM TERM WHERE CURSOID=" + id;
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(query);
                    changeCursor(queryCourses());
                    listener.onCoursesChanged();
                    dialog.dismiss();
                    AppUtils.showToastResId(getActivity(), R.string.course_deleted_message);
                }
            };
            // The cursor is moved back to the tagged row because it may point elsewhere since the
            // last bind; mFrom[0] is the NAME column.
            mCursor.moveToPosition(position);
            String msg = String.format(context.getResources().getString(R.string.message_delete_course), mCursor.getString(mFrom[0]));
            AppUtils.showConfirm(getActivity(), msg, posListener);
        }

        /**
         * Editar contenido de celda
         */
        public final void editCourse(View v) {
            int position = (int) v.getTag();
            final long id = getItemId(position);
            // The same dialog layout as for adding, prefilled with this row's name. The activation
            // switch is shown only for an inactive course, so an active course cannot be switched
            // off here.
            View content = View.inflate(getActivity(), R.layout.course_alert_layout, null);
            final TextView nameField = content.findViewById(R.id.editText1);
            final ImageView imgCheck = content.findViewById(R.id.edit_image_check);
            final Switch swActivo = content.findViewById(R.id.switch_activo);
            // The cursor is moved to the tagged row, as the other handlers do.
            mCursor.moveToPosition(position);
            int activo = mCursor.getInt(mCursor.getColumnIndex("ACTIVO"));
            if (activo == 1) {
                // mostrar check
                imgCheck.setVisibility(View.VISIBLE);
                swActivo.setVisibility(View.GONE);
            } else {
                imgCheck.setVisibility(View.GONE);
                swActivo.setVisibility(View.VISIBLE);
            }
            nameField.setText(mCursor.getString(mFrom[0]));

            DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    String inputName = nameField.getText().toString();
                    // An empty name is rejected with a toast, and nothing is written.
                    if (inputName.isEmpty()) {
                        AppUtils.showToastResId(getActivity(), R.string.invalid_course_name);
                        return;
                    }
                    ContentValues newValue = new ContentValues();
                    newValue.put("NAME", nameField.getText().toString());
                    // Campo activo
                    if (swActivo.isChecked()) {
                        // borrar el resto
                        DatabaseHelper.getInstance(getActivity()).executeWriteSql("UPDATE CURSO SET ACTIVO=0");
                        // Together with the reset of every row just before, this leaves the edited
                        // course as the only one with ACTIVO 1. When the switch is off, ACTIVO is
                        // not put, so the stored value is kept.
                        newValue.put("ACTIVO", 1);
                    }
                    DatabaseHelper.getInstance(getActivity()).updateRow("CURSO", newValue, "ID=" + id);
                    // The HORARIONOMBREID preference is removed synchronously, with commit, after
                    // every save from this dialog.
                    PreferencesStore.getInstance(getActivity()).edit().remove("HORARIONOMBREID").commit();
                    adapter.changeCursor(queryCourses());
                    listener.onCoursesChanged();
                }
            };
            AppUtils.buildDialogWithListener(getActivity(), content, posListener, R.string.alert_edit_course);
        }
    }

    /**
     * Add course via dialog
     */
    public void showAddCourseDialog() {
        // Only NAME is inserted. The field is prefilled with SchoolSpinnerHelper's default course
        // name, and an empty name is rejected with a toast.
        final View content = View.inflate(getActivity(), R.layout.course_alert_layout, null);
        final SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
        final EditText nameField = content.findViewById(R.id.editText1);
        nameField.setText(schoolSpinnerHelper.getDefaultCourseName(getActivity()));
        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (nameField.getText().toString().isEmpty()) {
                    AppUtils.showToastResId(getActivity(), R.string.invalid_course_name);
                    return;
                }
                ContentValues newValue = new ContentValues();
                newValue.clear();
                newValue.put("NAME", nameField.getText().toString());
                DatabaseHelper.getInstance(getActivity()).insertRow("CURSO", newValue);
                // Refrescar lista
                try {
                    // Errors during the refresh are printed and swallowed, so the inserted row
                    // stays in the database even if the list or host update fails.
                    adapter.changeCursor(queryCourses());
                    listener.onCoursesChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        AppUtils.showDialogWithTitle(getActivity(), content, posListener, null);
    }

    /**
     * Mostrar diálogo con opciones
     */
    public final void showOptionsDialog(final long courseId) {
        // La vista se rellena con los datos de las opciones
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_settings_copy_course, null);

        // Five checkboxes choose what copyCourse carries over from the course courseId into the
        // new copy. Their states are read only when the positive button is pressed.
        final CheckBox logoscheck = view.findViewById(R.id.checkBoxLogos);
        final CheckBox optionstabscheck = view.findViewById(R.id.checkBoxOptionsTabs);
        final CheckBox termscheck = view.findViewById(R.id.checkBoxTerms);
        final CheckBox activitiescheck = view.findViewById(R.id.checkBoxActivities);
        final CheckBox gradescheck = view.findViewById(R.id.checkBoxGrades);
        // Checking grades (checkBoxTerms) also checks students (checkBoxGrades), whose cells hold
        // the grades. Unchecking grades leaves students unchanged.
        termscheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gradescheck.setChecked(true);
                }

            }
        });

        // Crear el diálogo y mostrar
        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Only the positive button copies, and afterwards the list is requeried so the new
                // course appears. The negative button does nothing.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Aceptar
                        AppUtils.showToastResId(getActivity(), R.string.creating_course);
                        // Realizar la copia dle curso
                        SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                        helper.copyCourse(getActivity(), courseId, termscheck.isChecked(), optionstabscheck.isChecked(), logoscheck.isChecked(), activitiescheck.isChecked(), gradescheck.isChecked());
                        adapter.changeCursor(queryCourses());
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancelar
                        break;
                }
            }
        };
        AppUtils.buildDialogWithListener(getActivity(), view, posListener, R.string.alert_copy_settings);
    }

    // Query for course information and format results for cursor
    public final Cursor queryCourses() {
        // ID is aliased as _id, the row-id column name that Android cursor adapters read. The
        // cursor is placed on its first row whenever the query returns one.
        String sql = "SELECT ID as _id, NAME, ACTIVO  FROM CURSO ORDER BY NAME COLLATE NOCASE";
        Cursor c = DatabaseHelper.getInstance(getActivity()).query(sql);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Devuelve el número máximo de cursos
     */
    public final long getCourseLimit() {
        // Read from the remote config key max_cursos on every call, so the limit can change
        // between checks.
        return RemoteConfigHelper.getInstance().getLong("max_cursos");
    }

    /**
     * Comprobar si se ha alcanzado el límite de cursos permitidos
     */
    public final boolean isCourseLimitReached() {
        // No aplicar límite para premium
        if (AppUtils.isPremium(requireContext())) {
            return false;
        }
        Cursor countCourse = queryCourses();
        // Example: with a limit of 3 and three saved courses, 3 >= 3 makes the limit reached, so a
        // fourth course can be neither added nor copied. The temporary cursor is closed before
        // returning.
        int countEvaluation = countCourse.getCount();
        boolean res = false;
        if (countEvaluation >= getCourseLimit()) {
            res = true;
        }
        countCourse.close();
        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement both PremiumInterface and OnCoursesChangedListener. If it
            // does not, attaching fails with a ClassCastException that names the context.
            premiumListener = (PremiumInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PremiumInterface");
        }
        try {
            listener = (OnCoursesChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmenEvaluacionesListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and its first cursor are created once here, before the view exists, and then
        // installed with setListAdapter.
        Cursor c = queryCourses();
        c.getCount();
        String[] from = new String[]{"NAME"};
        int[] to = new int[]{R.id.course_name};
        int[] formats = new int[]{0}; // Optional formatters for columns
        adapter = new CourseCursorAdapter(getActivity(), R.layout.course_list_item, c, from, to, formats);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = (View) inflater.inflate(R.layout.fragment_courses, container, false);

        // The add button checks the course limit first and shows the paywall instead of the dialog
        // when the limit is reached.
        FloatingActionButton addfab = view.findViewById(R.id.addcoursefab);
        addfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCourseLimitReached()) {
                    AppUtils.showPaywallWithDate(getActivity(), premiumListener, getCourseLimit());
                } else {
                    showAddCourseDialog();
                }
            }
        });
        Button helpButton = (Button) view.findViewById(R.id.coursesTutorialButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed tutorial address through AppUtils.openUrl.
                String url = "https://www.youtube.com/watch?v=6IYXfBilq2I&list=PL048wtQmD7yeGW-8RtpXjnQNKvWIhxBIu&index=17&ab_channel=Cuadernodelprofesoryprofesora";
                AppUtils.openUrl(getActivity(), url);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the adapter's current cursor when the fragment is destroyed; any error is
            // printed and ignored.
            adapter.getCursor().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}// Fragment
