/*
 * Holds the views of the scroll_form layout. inflate creates the layout, and the constructor looks
 * up the email field, the confirm button and the image button once, so callers use the public
 * fields instead of searching the tree.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.material.textfield.TextInputEditText;
import com.tordador.cuadernoprofesor.R;

/**
 * The views of scroll_form, the one-field form of the account recovery screen.
 */
public final class ScrollFormBinding {
    private final View root;
    public final TextInputEditText editTextEmail;
    public final Button confirmButton;
    public final ImageButton imageButton;

    private ScrollFormBinding(View root) {
        this.root = root;
        editTextEmail = root.findViewById(R.id.editTextEmail);
        confirmButton = root.findViewById(R.id.confirmButton);
        imageButton = root.findViewById(R.id.imageButton);
    }

    public static ScrollFormBinding inflate(LayoutInflater inflater) {
        // Inflated with a null parent, so the layout_ attributes on the root are ignored until the
        // caller attaches getRoot to a container with its own parameters.
        return new ScrollFormBinding(inflater.inflate(R.layout.scroll_form, null, false));
    }

    public View getRoot() {
        return root;
    }
}
