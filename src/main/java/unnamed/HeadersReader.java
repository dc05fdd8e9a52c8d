/*
 * Reads HTTP header lines from a buffered source until an empty line, under one budget of 262144
 * shared by every line this instance reads. Each line lowers the limit by its length, so later
 * lines get a smaller cap, and readUtf8LineStrict throws EOFException when no line end appears
 * within what is left.
 */
package unnamed;

import okhttp3.Headers;
import okio.BufferedSource;

import java.io.IOException;

public final class HeadersReader {
    public static final Companion COMPANION = new Companion();
    public final BufferedSource source;
    public long limit;

    public HeadersReader(BufferedSource bufferedSource) {
        this.source = bufferedSource;
        this.limit = ((long) 262144);
    }

    public final Headers readHeaders() throws IOException {
        Headers.Builder headersBuilder = new Headers.Builder();
        while (true) {
            String readLine = readLine();
            // An empty line ends the header block.
            if (readLine.length() == 0) {
                return headersBuilder.build();
            }
            headersBuilder.addLenient$okhttp(readLine);
        }
    }

    public final String readLine() throws IOException {
        String line = this.source.readUtf8LineStrict(this.limit);
        this.limit -= (long) line.length();
        return line;
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
