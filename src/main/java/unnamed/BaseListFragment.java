package unnamed;

import androidx.fragment.app.ListFragment;

/**
 * The list screens of the academic settings: a ListFragment over the layout's android:id/list.
 */
public class BaseListFragment extends ListFragment {
}
