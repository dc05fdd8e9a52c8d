/*
 * Receives the clicked row's name, path, id and type, all as strings.
 */
package unnamed;

/**
 * A click on a row of the backup list.
 */
public interface ItemClickListener {
    void onItemClick(String name, String path, String id, String type);
}
