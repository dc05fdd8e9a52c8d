package unnamed;

/**
 * A screen that shows the grade types and reloads them when asked.
 */
public class ReloadHost {

    public interface Listener {
        /** The grade types changed: reload them. */
        void onReloadRequested();

        /** The categories of the grade types changed. */
        void onCategoryChanged();
    }
}
