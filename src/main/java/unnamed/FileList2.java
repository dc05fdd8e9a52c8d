/*
 * Holds a raw item list in one public final field.
 */
package unnamed;

import java.util.List;

public final class FileList2 {
    public final List items;

    public FileList2(List items) {
        this.items = items;
    }
}
