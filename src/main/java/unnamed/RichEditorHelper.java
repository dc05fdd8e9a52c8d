package unnamed;

import android.content.Context;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.styles.toolbar.ARE_ToolbarDefault;

/**
 * Joins a rich-text toolbar to the editor whose text it styles.
 */
public class RichEditorHelper {
    public static void setupToolbar(ARE_ToolbarDefault toolbar, AREditText editor, Context context) {
        toolbar.setEditText(editor);
    }
}
