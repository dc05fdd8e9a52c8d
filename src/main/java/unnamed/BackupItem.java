/*
 * Holds one backup row and stores some values twice: under the names the adapter shows or hands on
 * (title, subtitle, detail, info, data) and again as date and type.
 */
package unnamed;

/**
 * One row of the backup list: a backup made on this device (history), a file of the local backup
 * folder or a file in the cloud. The row shows the date, the type and the name; a click hands on
 * the name, the path, the cloud id and the type.
 */
public class BackupItem {
    public final String title;
    public final String subtitle;
    public final String detail;
    public final String info;
    public final String data;
    public final String date;
    public final String type;

    /**
     * Leaves data, the cloud id, null.
     */
    public BackupItem(String name, String date, String type, String path) {
        this(name, date, type, path, null);
    }

    public BackupItem(String name, String date, String type, String path, String id) {
        // Fields map as title=date, subtitle=type, detail=name, info=path, data=id.
        this.title = date;
        this.subtitle = type;
        this.detail = name;
        this.info = path;
        this.data = id;
        this.date = date;
        this.type = type;
    }
}
