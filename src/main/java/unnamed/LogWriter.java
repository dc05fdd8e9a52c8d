/*
 * Collects characters into a shared buffer and logs the buffer whenever a newline arrives, or when
 * flush or close is called. The newline character itself is never logged.
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

/* Writer that sends each completed line to the debug log under the given tag. */
public final class LogWriter extends Writer {
    public final String tag;
    public StringBuilder writerBuffer = new StringBuilder(128);

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        int i = off + len;
        for (int i2 = off; i2 < i; i2++) {
            char c = cbuf[i2];
            // Every other character is buffered as is, including '\r'. For "a\r\nb", "a\r" is
            // logged and "b" waits for the next newline or flush.
            if (c == '\n') {
                flushBuffer();
            } else {
                writerBuffer.append(c);
            }
        }
    }

    public LogWriter(String tag) {
        this.tag = tag;
    }

    public final void flushBuffer() {
        // An empty buffer logs nothing, so consecutive newlines produce no blank log entries.
        if (this.writerBuffer.length() > 0) {
            Log.d(this.tag, this.writerBuffer.toString());
            StringBuilder writerBuffer = this.writerBuffer;
            // Clearing in place keeps the builder's capacity for the next line.
            writerBuffer.delete(0, writerBuffer.length());
        }
    }
}
