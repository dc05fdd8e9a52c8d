/*
 * Inflates the updater layout with no parent and looks up its progress bar, two buttons, four text
 * views and toolbar once, in the constructor. Callers then reach those views through the public
 * final fields and add getRoot() to their own screen. The layout's root must be a LinearLayout, or
 * the cast in inflate throws.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tordador.cuadernoprofesor.R;

/**
 * The views of the update screen (layout updater).
 */
public final class UpdaterBinding {
    /**
     * Kept private and exposed only through getRoot(), so callers cannot swap the root the other
     * fields were found under.
     */
    private final LinearLayout rootView;
    public final ProgressBar progressBar;
    public final Button installButton;
    public final TextView statusText;
    public final TextView versionText;
    public final TextView dateText;
    public final TextView notesText;
    public final Button updateButton;
    public final Toolbar toolbar;

    /**
     * Each lookup runs once, against this root only. An id that the layout lacks leaves its field
     * null, with no error at this point.
     */
    private UpdaterBinding(LinearLayout rootView) {
        this.rootView = rootView;
        progressBar = rootView.findViewById(R.id.updater_progress_bar);
        installButton = rootView.findViewById(R.id.updater_install_button);
        statusText = rootView.findViewById(R.id.updater_status_text);
        versionText = rootView.findViewById(R.id.updater_version_text);
        dateText = rootView.findViewById(R.id.updater_date_text);
        notesText = rootView.findViewById(R.id.updater_notes_text);
        updateButton = rootView.findViewById(R.id.updater_update_button);
        toolbar = rootView.findViewById(R.id.updater_toolbar);
    }

    public static UpdaterBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach set to false, the inflated root is not added to any
        // container, so the caller must attach getRoot() itself.
        return new UpdaterBinding((LinearLayout) inflater.inflate(R.layout.updater, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
