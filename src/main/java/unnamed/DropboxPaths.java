/*
 * Holds the backups' Dropbox folder, with a slash at both ends.
 */
package unnamed;

/**
 * Where the app keeps its backups in Dropbox.
 */
public class DropboxPaths {
    public static final String PREFIX = "/backup/";
}
