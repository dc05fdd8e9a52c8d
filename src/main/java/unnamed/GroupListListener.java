/*
 * Callback from GroupListAdapter with the chosen item and its position in the list.
 */
package unnamed;

/**
 * Told which row of the diary's list of groups or students was chosen.
 */
public interface GroupListListener {
    void onGroupSelected(GroupItem item, int position);
}
