package com.lanlaria.solution.common.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that forwards all output to a parent writer
 * and checks that last output had a line break at end.
 * If the last output did not end with a line break
 * the writer will insert a line break.
 *
 */
public class LineBreakInsertWriter extends Writer {

private static final char[] BREAK;
private static final int BREAK_LEN;

static {
    String lineSeparator = System.getProperty("line.separator");
    BREAK = new char[lineSeparator.length()];
    lineSeparator.getChars(0, lineSeparator.length(), BREAK, 0);
    BREAK_LEN = BREAK.length;
}

private Writer parentWriter;

/**
 * Starts true so the first output never gets a break in front of it.
 */
private boolean hadBreak = true;

public LineBreakInsertWriter(Writer parentWriter) {
    super();
    if (parentWriter == null) {
        throw new NullPointerException(
            getClass().getName() + " - missing parentWriter");
    }
    this.parentWriter = parentWriter;
}

/**
 * Single characters bypass the check and leave hadBreak unchanged.
 */
public void write(int c) throws IOException {
    parentWriter.write(c);
}

public void write(char[] cbuf, int off, int len) throws IOException {
    if (len > 0) {
        synchronized (this) {
            // A separator is added only when the last chunk did not end in '\n' and this one
            // starts with neither '\n' nor "\r\n".
            if (!hadBreak &&
                    cbuf[off] != '\n' && (len < 2 ||
                        cbuf[off] != '\r' || cbuf[off + 1] != '\n')) {
                parentWriter.write(BREAK, 0, BREAK_LEN);
            }

            // A chunk ending in a lone '\r' counts as unbroken.
            hadBreak = (len > 0) && cbuf[off + len - 1] == '\n';
        }
    }
    parentWriter.write(cbuf, off, len);
}

public void flush() throws IOException {
    parentWriter.flush();
}

public void close() throws IOException {
    parentWriter.close();
}

}
