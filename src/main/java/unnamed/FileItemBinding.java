/*
 * Inflates file_item once and looks up its four views by id, keeping them in fields so an adapter
 * can fill a row without further lookups.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.tordador.cuadernoprofesor.R;

/**
 * The views of file_item, a row of the attached files.
 */
public final class FileItemBinding {
    private final View root;
    public final TextView fileName;
    public final TextView fileInfo;
    public final ShapeableImageView imagePreview;
    public final View menuButton;

    private FileItemBinding(View root) {
        this.root = root;
        fileName = root.findViewById(R.id.fileName);
        fileInfo = root.findViewById(R.id.fileInfo);
        imagePreview = root.findViewById(R.id.imagePreview);
        menuButton = root.findViewById(R.id.menuButton);
    }

    /**
     * Pass attachToParent as false for list rows. With true, inflate returns parent, which would
     * become root and be searched for the ids.
     */
    public static FileItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FileItemBinding(inflater.inflate(R.layout.file_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
