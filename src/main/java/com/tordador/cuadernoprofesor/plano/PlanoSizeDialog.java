/*
 * Shows a dialog where the user either taps one of the given preset labels or types a row and
 * column count. The choice is reported through a SizeListener together with the current values of
 * the two seek bars. Either way, exactly one listener method is called and then the dialog is
 * dismissed. The close icon dismisses it without any callback. While the dialog is open, each seek
 * bar mirrors its progress into the text label beside it.
 */
package com.tordador.cuadernoprofesor.plano;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

import unnamed.AppUtils;

public abstract class PlanoSizeDialog {

    /**
     * Callbacks for the two ways of choosing a size; in both, seekRows and seekColumns are the raw
     * progress values of the first and second seek bar at the moment of the choice.
     */
    public interface SizeListener {
        void onPresetSelected(int numberOfItems, int seekRows, int seekColumns);
        void onSizeEntered(int height, int width, int seekRows, int seekColumns);
    }

    /**
     * count is formatted into the help text; presets supply the list rows, and their order decides
     * the positions reported to onPresetSelected.
     */
    public static void show(Context context, int count, List<String> presets, SizeListener onSizeEntered) {

        // Inflate layout
        View sizeDialogView = LayoutInflater.from(context).inflate(R.layout.plano_input_size, null);
        ImageView imageViewClose = sizeDialogView.findViewById(R.id.imageViewClose);
        TextView textViewHelp = sizeDialogView.findViewById(R.id.textViewHelp);
        ListView listViewPresets= sizeDialogView.findViewById(R.id.listViewPresets);
        Button button = sizeDialogView.findViewById(R.id.button);
        TextInputEditText editTextRows = sizeDialogView.findViewById(R.id.editTextRows);
        TextInputEditText editTextColumns = sizeDialogView.findViewById(R.id.editTextColumns);
        SeekBar zoomSeekBar1 = sizeDialogView.findViewById(R.id.zoomSeekBar1);
        TextView zoomLevel1Text = sizeDialogView.findViewById(R.id.zoomLevel1Text);
        SeekBar zoomSeekBar2 = sizeDialogView.findViewById(R.id.zoomSeekBar2);
        TextView zoomLevel2Text = sizeDialogView.findViewById(R.id.zoomLevel2Text);

        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(sizeDialogView);
        // The dialog is created before any listener is set because the click handlers below
        // capture it in order to dismiss it.
        AlertDialog dialog = builder.create();

        textViewHelp.setText(context.getString(R.string.info_plano_dialogo, count));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, presets);
        listViewPresets.setAdapter(adapter);

        listViewPresets.setOnItemClickListener((parent, v, position, id) -> {
            int seekRows = zoomSeekBar1.getProgress();
            int seekColumns = zoomSeekBar2.getProgress();
            // The row index, not its text, is passed as numberOfItems: tapping the third preset
            // sends 2.
            onSizeEntered.onPresetSelected(position, seekRows, seekColumns);
            dialog.dismiss();
        });

        // Listener seek1
        zoomSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mostrar el nivel de zoom en el TextView
                zoomLevel1Text.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Necesario al implementar OnSeekBarChangeListener, pero no se usa
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Necesario al implementar OnSeekBarChangeListener, pero no se usa
            }
        });

        // Listener seek2
        zoomSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mostrar el nivel de zoom en el TextView
                zoomLevel2Text.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Necesario al implementar OnSeekBarChangeListener, pero no se usa
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Necesario al implementar OnSeekBarChangeListener, pero no se usa
            }
        });

        // Closing here calls neither listener method, so the caller gets no notice that the dialog
        // was cancelled.
        imageViewClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Empty fields show a message and keep the dialog open. Input that is not a number, or is
        // out of int range, shows the same message and keeps the dialog open.
        button.setOnClickListener(v -> {
            String rows = editTextRows.getText().toString();
            String columns = editTextColumns.getText().toString();
            if (rows.isEmpty() || columns.isEmpty()) {
                AppUtils.showToastShort(context, context.getString(R.string.mensaje_confirmar_texto));
                return;
            }

            // Seek values are read only after both fields are known to be non-empty, at the moment
            // the button is pressed.
            int seekRows = zoomSeekBar1.getProgress();
            int seekColumns = zoomSeekBar2.getProgress();
            int height;
            int width;
            try {
                // Integer.parseInt accepts a leading sign, so "+4" is read as 4, and zero or
                // negative values reach the listener unchanged.
                height = Integer.parseInt(rows);
                width = Integer.parseInt(columns);
            } catch (NumberFormatException e) {
                AppUtils.showToastShort(context, context.getString(R.string.mensaje_confirmar_texto));
                return;
            }
            onSizeEntered.onSizeEntered(height, width, seekRows, seekColumns);
            dialog.dismiss();
        });

        // Set background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown only after every listener is attached, so no tap can arrive before its handler
        // exists.
        dialog.show();
    }
}
