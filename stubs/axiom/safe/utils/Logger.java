/*
 * Stand-in for the service-activation host's event log (the host, "SAFE", can't be had here): lines
 * go to the writer set, else to System.err. Called members only.
 */
package axiom.safe.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Logger {

    private static Writer writer;

    public static synchronized void setWriter(Writer w) {
        writer = w;
    }

    public static synchronized void log(String message) {
        try {
            if (writer == null) {
                System.err.println(message);
            } else {
                writer.write(message + System.lineSeparator());
                writer.flush();
            }
        } catch (IOException ex) {
            System.err.println(message);
        }
    }

    public static void log(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        log(sw.toString());
    }
}
