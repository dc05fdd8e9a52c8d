/*
 * Wraps a plain AlertDialog around a multi-line EditText. The listener is fixed when the dialog is
 * created. The edited text is stored in notes only when OK is tapped, and then the listener reads
 * it back through getNotes.
 */
package unnamed;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

/**
 * Edits a note (of a column or a group); OK hands the edited text to the listener.
 */
public class NotesDialog {

    /** Told the note after OK; it reads it with getNotes(). */
    public interface NotesListener {
        void onNotesChanged(NotesDialog dialog);
    }

    private final NotesListener listener;
    /**
     * Starts as an empty string, so getNotes before any OK gives no text. Each OK replaces it with
     * the editor's text, which may itself be empty.
     */
    private String notes = "";

    private NotesDialog(NotesListener listener) {
        this.listener = listener;
    }

    public static NotesDialog create(NotesListener listener) {
        return new NotesDialog(listener);
    }

    public String getNotes() {
        return notes;
    }

    /** Shows the editor starting from notes. */
    public void show(Context context, String notes) {
        final EditText editor = new EditText(context);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setMinLines(3);
        editor.setText(notes);
        // Cancel has a null listener, so it only closes the dialog; neither notes nor the listener
        // is touched.
        new AlertDialog.Builder(context).setTitle(R.string.comments).setView(editor)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The text is stored before the listener is called, so getNotes inside
                    // onNotesChanged already returns it.
                    this.notes = editor.getText().toString();
                    listener.onNotesChanged(this);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
