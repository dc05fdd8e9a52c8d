/*
 * Carries a target view and a single string tag from the cell that opened a context menu to the
 * screen's menu handler.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

/**
 * The context-menu info of a grid cell: the view the menu was opened on and a tag telling which
 * kind of cell it is, so the screen's menu handler can pass the item to that cell.
 */
public class CellContextMenuInfo implements ContextMenu.ContextMenuInfo {
    public final View target;
    public String tag;

    public CellContextMenuInfo(View target) {
        this.target = target;
    }

    /**
     * setType and setPosition both write tag, so the last call wins, and getTag and getTableTag
     * return the same value.
     */
    public void setType(String type) {
        this.tag = type;
    }

    public void setPosition(String position) {
        this.tag = position;
    }

    public String getTag() {
        return tag;
    }

    /** The timetable's hour cell the menu was opened on. */
    public View hourCell;

    /** The cell's type tag: "4" an hour cell, "5" a class cell of the timetable. */
    public String getTableTag() {
        return tag;
    }
}
