package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

/**
 * Lets the user choose the app's theme; the choice goes to the listener as the theme's style
 * and its name.
 */
public class ThemeDialog {

    public interface ThemeListener {
        void onTemaSelected(int theme_id, String theme_name);
    }

    private static final int[] THEMES = {R.style.AppTheme_Blue, R.style.AppTheme_Green, R.style.AppTheme_Red};
    private static final int[] NAMES = {R.string.theme_blue, R.string.theme_green, R.string.theme_red};

    private final Context context;
    private final ThemeListener listener;
    private final int currentTheme;

    public ThemeDialog(Context context, ThemeListener listener, int currentTheme) {
        this.context = context;
        this.listener = listener;
        this.currentTheme = currentTheme;
    }

    public void show() {
        String[] names = new String[NAMES.length];
        int checked = -1;
        for (int i = 0; i < NAMES.length; i++) {
            names[i] = context.getString(NAMES[i]);
            if (THEMES[i] == currentTheme) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.settings_tema_title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onTemaSelected(THEMES[which], names[which]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
