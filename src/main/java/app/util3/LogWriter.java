/*
 * Sends written text to Log.d under a fixed tag, one log entry per line. Characters build up until
 * a '\n' emits and clears the buffer; flush and close emit any partial line.
 */
package app.util3;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {

    private final String tag;
    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushBuffer() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] buf, int offset, int count) {
        // The newline itself is never logged, and empty lines are dropped because flushBuffer
        // skips an empty buffer. For example, "a\n\nb" logs "a" and keeps "b" until the next
        // newline, flush or close.
        for (int i = 0; i < count; i++) {
            char c = buf[offset + i];
            if (c == '\n') {
                flushBuffer();
            } else {
                buffer.append(c);
            }
        }
    }
}
