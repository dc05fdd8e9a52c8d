/*
 * Pairs a writable stream with the Uri of the document it writes to; whoever receives it must
 * close the stream.
 */
package unnamed;

import android.net.Uri;

import java.io.OutputStream;

/**
 * An output stream opened on a new document, together with the document's Uri.
 */
public class ExportResult {
    public final OutputStream stream;
    public final Uri uri;

    public ExportResult(OutputStream stream, Uri uri) {
        this.stream = stream;
        this.uri = uri;
    }
}
