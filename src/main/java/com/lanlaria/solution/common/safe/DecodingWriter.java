package com.lanlaria.solution.common.safe;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer for log output that passes all text through, unchanged, to the writer it wraps.
 */
public class DecodingWriter extends Writer {

    private final Writer out;

    public DecodingWriter(Writer out) {
        // The wrapped writer is also the lock object, so this writer and the one it wraps
        // synchronize on the same monitor.
        super(out);
        this.out = out;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
