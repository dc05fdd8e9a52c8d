/*
 * Holds the fields of one attached file as an immutable value, with getters, a copy method and
 * equality over all five fields, so two instances built from the same row compare and hash alike.
 */
package unnamed;

import android.net.Uri;

import java.util.Objects;

/**
 * A file attached to a group's diary or to a student: its row id, its stored name, when it was
 * added (FECHA), its content Uri and its MIME type. Two files are equal when all of these are.
 */
public final class AttachedFile {
    private final String id;
    private final String fileName;
    private final String fecha;
    private final Uri uri;
    private final String mimeType;

    public AttachedFile(String id, String fileName, String fecha, Uri uri, String mimeType) {
        this.id = id;
        this.fileName = fileName;
        this.fecha = fecha;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFecha() {
        return fecha;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Builds the new instance from the arguments alone and takes nothing from this object, so
     * every field must be passed, even the unchanged ones.
     */
    public AttachedFile copy(String id, String fileName, String fecha, Uri uri, String mimeType) {
        return new AttachedFile(id, fileName, fecha, uri, mimeType);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AttachedFile)) {
            return false;
        }
        AttachedFile file = (AttachedFile) other;
        // Objects.equals lets any field be null, and two nulls count as equal, so two files with
        // the same missing MIME type still match.
        return Objects.equals(id, file.id) && Objects.equals(fileName, file.fileName) && Objects.equals(fecha, file.fecha)
                && Objects.equals(uri, file.uri) && Objects.equals(mimeType, file.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, fileName, fecha, uri, mimeType);
    }
}
