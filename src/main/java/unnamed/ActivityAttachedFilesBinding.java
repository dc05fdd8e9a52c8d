/*
 * Inflates activity_attached_files and keeps its root and four views found by id, so they are
 * reached as fields instead of by lookup.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;

/**
 * The views of activity_attached_files.
 */
public final class ActivityAttachedFilesBinding {
    private final View root;
    public final TextView titleText;
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;
    public final View addFileButton;

    private ActivityAttachedFilesBinding(View root) {
        this.root = root;
        // Each field is null if the layout lacks that id.
        titleText = root.findViewById(R.id.titleText);
        toolbar = root.findViewById(R.id.toolbar);
        recyclerView = root.findViewById(R.id.recyclerView);
        addFileButton = root.findViewById(R.id.addFileButton);
    }

    public static ActivityAttachedFilesBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must add the returned root
        // itself.
        return new ActivityAttachedFilesBinding(inflater.inflate(R.layout.activity_attached_files, null, false));
    }

    public View getRoot() {
        return root;
    }
}
