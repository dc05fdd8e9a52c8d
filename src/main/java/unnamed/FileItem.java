/*
 * An immutable holder of a OneDrive file's name, modified time and item id, set once in the
 * constructor and only read through getters.
 */
package unnamed;

/**
 * A file in the app's OneDrive folder: its name, its modified time (UTC, ISO 8601 with
 * milliseconds) and its drive item id.
 */
public class FileItem {
    private final String name;
    /**
     * Kept as the text received; nothing here parses it.
     */
    private final String modifiedTime;
    private final String driveId;

    public FileItem(String name, String modifiedTime, String driveId) {
        this.name = name;
        this.modifiedTime = modifiedTime;
        this.driveId = driveId;
    }

    public String getName() {
        return name;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public String getDriveId() {
        return driveId;
    }
}
