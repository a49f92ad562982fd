/*
 * Small replacement of the outside library's debug writer: lines go to a writer, each prefixed by
 * its class, and a line prints when its level is at or below the level set (none while unset).
 * Called members only, plus the writer and level that DebugFactory hands on to child debugs.
 */
package axiom.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {

    private String name;
    private Writer writer;
    private int debugLevel = -1;
    private boolean displayDate = false;

    public Debug(Class<?> c, Writer writer) {
        this.name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        this.writer = writer;
    }

    public Writer getWriter() {
        return writer;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void setDisplayDate(boolean displayDate) {
        this.displayDate = displayDate;
    }

    public void out(String message, int level) {
        if (level > debugLevel || writer == null)
            return;
        String prefix = displayDate ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ").format(new Date()) : "";
        try {
            synchronized (writer) {
                writer.write(prefix + name + ": " + message + System.lineSeparator());
                writer.flush();
            }
        } catch (IOException ex) {
            // A debug line that can't be written is dropped.
        }
    }

    public void out(Throwable ex, int level) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        out(sw.toString(), level);
    }
}
