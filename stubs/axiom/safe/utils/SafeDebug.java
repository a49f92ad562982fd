/*
 * Stand-in for the service-activation host's debug log (the host, "SAFE", can't be had here). Its
 * debug exists only once a writer is set; until then callers make their own.
 */
package axiom.safe.utils;

import axiom.utils.Debug;

import java.io.Writer;

public class SafeDebug {

    private static Writer writer;

    public static synchronized Debug getDebug(Class<?> c) {
        return writer == null ? null : new Debug(c, writer);
    }

    public static synchronized Writer getWriter() {
        return writer;
    }

    public static synchronized void setWriter(Writer w) {
        writer = w;
    }
}
