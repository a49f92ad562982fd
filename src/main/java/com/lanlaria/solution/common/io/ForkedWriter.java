package com.lanlaria.solution.common.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Writer that copies every call to a set of writers. A writer whose call throws an IOException is
 * dropped from the set, and the exception never reaches the caller.
 */
public class ForkedWriter extends Writer {

/**
 * Writers that this object forwards all method calls to
 */
private volatile Writer[] writers;

public ForkedWriter() {
    this(null);
}

public ForkedWriter(Writer[] newWriters) {

    /* The array is copied, and replaced as a whole when writers
     * are added or removed, so writing threads can iterate a
     * snapshot without locking.
     */
    if (newWriters == null) {
        writers = new Writer[0];
    } else {
        writers = new Writer[newWriters.length];
        System.arraycopy(newWriters, 0, writers, 0, newWriters.length);
    }
}

/**
 * Duplicates, judged by equals(), are ignored. Synchronized so two concurrent changes cannot both
 * start from the same snapshot and lose one update.
 */
public synchronized void addWriter(Writer writer) {
    if (writer == null) {
        throw new NullPointerException(
            "ForkedWriter.addWriter() - Writer is null");
    }

    Writer[] safeWriters = writers;
    if (!Arrays.asList(safeWriters).contains(writer)) {
        Writer[] newWriters = new Writer[safeWriters.length + 1];
        System.arraycopy(safeWriters, 0, newWriters, 0, safeWriters.length);
        newWriters[safeWriters.length] = writer;
        writers = newWriters;
    }
}

/**
 * Removes the first equal entry; an unknown writer leaves the set unchanged. Example: removing
 * index 1 of [a, b, c] copies a, then c, giving [a, c].
 */
public synchronized void removeWriter(Writer writer) {
    Writer[] safeWriters = writers;
    int index = Arrays.asList(safeWriters).indexOf(writer);
    if (index >= 0) {
        Writer[] newWriters = new Writer[safeWriters.length - 1];
        System.arraycopy(safeWriters, 0, newWriters, 0, index);
        System.arraycopy(safeWriters, index + 1, newWriters, index,
            newWriters.length - index);
        writers = newWriters;
    }
}

public int getWriterCount() {
    return writers.length;
}

public void write(int b) throws IOException {
    // Read the volatile field once so the loop sees one array even if a failing writer is removed
    // meanwhile; the remaining writers still get the call.
    Writer[] safeWriters = writers;
    int arrLen = safeWriters.length;
    for (int i = 0 ; i < arrLen ; i++) {
        try {
            safeWriters[i].write(b);
        } catch (IOException ex) {
            handleException(ex, safeWriters[i]);
        }
    }
}

public void write(char[] cbuf) throws IOException {
    Writer[] safeWriters = writers;
    int arrLen = safeWriters.length;
    for (int i = 0 ; i < arrLen ; i++) {
        try {
            safeWriters[i].write(cbuf);
        } catch (IOException ex) {
            handleException(ex, safeWriters[i]);
        }
    }
}

public void write(char[] cbuf, int off, int len) throws IOException {
    Writer[] safeWriters = writers;
    int arrLen = safeWriters.length;
    for (int i = 0 ; i < arrLen ; i++) {
        try {
            safeWriters[i].write(cbuf, off, len);
        } catch (IOException ex) {
            handleException(ex, safeWriters[i]);
        }
    }
}

/**
 * Writer.write(String) and write(String, int, int) go through write(char[], int, int), so strings
 * fan out and failing writers are handled the same way.
 */
public void write(String str) throws IOException {
    super.write(str);
}

public void write(String str, int off, int len) throws IOException {
    super.write(str, off, len);
}

public void flush() throws IOException {
    Writer[] safeWriters = writers;
    int arrLen = safeWriters.length;
    for (int i = 0 ; i < arrLen ; i++) {
        try {
            safeWriters[i].flush();
        } catch (IOException ex) {
            handleException(ex, safeWriters[i]);
        }
    }
}

public void close() throws IOException {
    /* do nothing, the forwarded writers are not closed here */
}

/**
 * Handle an IOException thrown by the given writer
 * by removing the writer and printing the stack trace to it.
 *
 * @param ex The exception to handle
 * @param writer The writer
 */
private void handleException(IOException ex, Writer writer) {
    // Removed first, so later writes skip it even if printing the trace to it fails too.
    removeWriter(writer);
    try {
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        pw.flush();
    } catch (Exception ex2) {
        /* ignore */
    }
}

}
