/*
 * Marker interface extending BaseContract without adding members.
 */
package unnamed;

public interface CellContract extends BaseContract {

}
