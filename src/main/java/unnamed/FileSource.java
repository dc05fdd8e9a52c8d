/*
 * Extends FileSourceBase with one method that returns a raw list of items.
 */
package unnamed;

import java.util.List;

public interface FileSource extends FileSourceBase {
    List getItems();
}
