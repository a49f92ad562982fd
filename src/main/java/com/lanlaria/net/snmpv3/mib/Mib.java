package com.lanlaria.net.snmpv3.mib;

import axiom.safe.utils.Logger;

import com.lanlaria.net.snmpv3.SnmpSafeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

/**
 * The MIB modules that a MIB_PATH names (.mib or .my files, or .zip files of them, read from files
 * or else through a class loader), parsed by jsmiparser. Resolves OIDs given by number or as
 * "name.instance" into {@link Oid}s. Problems with the files are logged and the rest is kept.
 */
public class Mib {

    /**
     * Shared by every session and never emptied; all access is inside synchronized (cache).
     */
    private static final Map<String, Mib> cache = new HashMap<String, Mib>();

    /**
     * Arcs that the SMI modules don't define: the root "iso", and those named only inside an OID
     * value, as in "{ iso org(3) dod(6) 1 }". Known once a loaded module defines something under
     * them.
     */
    private static final String[] INLINE_NAMES = {"iso", "org", "dod"};
    /**
     * Same order as INLINE_NAMES: the arcs of each name are at the same index.
     */
    private static final int[][] INLINE_ARCS = {{1}, {1, 3}, {1, 3, 6}};

    private final SmiMib smiMib;

    private Mib(List<URL> modules) {
        SmiDefaultParser parser = new SmiDefaultParser(new AbstractProblemEventHandler() {
            public void handle(ProblemEvent event) {
                super.handle(event);
                // Only warnings and more severe problems are logged.
                if (event.getSeverity().compareTo(ProblemSeverity.WARNING) >= 0) {
                    Logger.log("MIB " + event.getSeverity() + ": " + event.getLocation() + ": " + event.getLocalizedMessage());
                }
            }
        });
        parser.getFileParserPhase().setInputUrls(modules);
        // A broken module is reported rather than aborting the whole parse, so the other modules
        // stay usable.
        parser.setFailOnError(false);
        SmiMib parsed = null;
        try {
            parsed = parser.parse();
        } catch (RuntimeException ex) {
            // If parsing fails, smiMib stays null, and only numeric OIDs resolve.
            Logger.log("MIB modules could not be parsed: " + ex);
        }
        smiMib = parsed;
    }

    /**
     * Returns the MIB of the modules that mibPath names (';' separated), loaded once per path and
     * class loader.
     *
     * @param mibPath the MIB_PATH value, or null for no modules
     * @param classLoader where to look for a module that is not a file, or null
     */
    public static Mib getMib(String mibPath, ClassLoader classLoader) {
        // Keyed by the path text and the loader's identity hash: "a.mib;b.zip" with no loader
        // gives "a.mib;b.zip|0". A different spelling of the same path is loaded again.
        String key = mibPath + "|" + (classLoader == null ? 0 : System.identityHashCode(classLoader));
        // The parse happens under the lock, so concurrent first calls for one path parse it once,
        // and other callers wait meanwhile.
        synchronized (cache) {
            Mib mib = cache.get(key);
            if (mib == null) {
                List<URL> modules = new ArrayList<URL>();
                if (mibPath != null) {
                    for (String entry : mibPath.split(";")) {
                        if (entry.trim().length() > 0) {
                            addModules(entry.trim(), classLoader, modules);
                        }
                    }
                }
                mib = new Mib(modules);
                // Cached even when no module could be read, so a missing file is not looked for
                // again.
                cache.put(key, mib);
            }
            return mib;
        }
    }

    private static void addModules(String entry, ClassLoader classLoader, List<URL> modules) {
        try {
            InputStream in;
            File file = new File(entry);
            // A file of that name takes precedence over a class path resource.
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                // ClassLoader resource names take no leading slash.
                URL url = classLoader == null ? null : classLoader.getResource(entry.startsWith("/") ? entry.substring(1) : entry);
                if (url == null) {
                    Logger.log("MIB file not found: " + entry);
                    return;
                }
                in = url.openStream();
            }
            try {
                // Whether an entry is a zip is decided by its name only; within a zip, entries
                // other than .mib and .my are skipped.
                if (entry.toLowerCase().endsWith(".zip")) {
                    ZipInputStream zip = new ZipInputStream(in);
                    for (ZipEntry zipEntry; (zipEntry = zip.getNextEntry()) != null;) {
                        String name = zipEntry.getName().toLowerCase();
                        if (name.endsWith(".mib") || name.endsWith(".my")) {
                            // readAllBytes reads just the current zip entry; the module is named,
                            // for example, "mibs.zip!/IF-MIB.my".
                            modules.add(module(entry + "!/" + zipEntry.getName(), zip.readAllBytes()));
                        }
                    }
                } else {
                    modules.add(module(entry, in.readAllBytes()));
                }
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            // An unreadable entry is skipped, and the rest of the path is still loaded.
            Logger.log("MIB file " + entry + " could not be read: " + ex);
        }
    }

    /**
     * A URL that serves the module text read already, so modules from files, zips and the class
     * path are handed to the parser alike.
     */
    private static URL module(String name, final byte[] text) throws IOException {
        // The stream handler is passed in because no handler exists for the "mib" scheme, and the
        // URL constructor would otherwise reject it.
        return new URL("mib", null, -1, "/" + name, new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(text);
                    }
                };
            }
        });
    }

    /**
     * Resolves an OID given by number ("1.3.6.1.2.1.1.5.0", a leading dot allowed) or as a MIB
     * name with an optional numeric instance ("ifAdminStatus.5").
     *
     * @throws SnmpSafeException (code {@link SnmpSafeException#UNKNOWN_OID_ROOT}) if the name
     *  is not known, or if a part is not a number
     */
    public Oid getOid(String oid) throws SnmpSafeException {
        String text = oid.trim();
        if (text.startsWith(".")) {
            text = text.substring(1);
        }
        // "sysName.0" gives {"sysName", "0"}. An empty text, or empty parts such as those in
        // "1..2", fail below as not a number.
        String[] parts = text.split("\\.");
        List<Integer> arcs = new ArrayList<Integer>();
        int first = 0;
        // Only the first part may be a name, so "ifEntry.ifIndex" fails.
        if (parts.length > 0 && parts[0].length() > 0 && !Character.isDigit(parts[0].charAt(0))) {
            SmiOidNode node = findNode(parts[0]);
            if (node == null) {
                throw new SnmpSafeException(SnmpSafeException.UNKNOWN_OID_ROOT,
                        "OID root \"" + parts[0] + "\" of \"" + oid + "\" not known in the MIB");
            }
            for (int arc : node.getOid()) {
                arcs.add(arc);
            }
            first = 1;
        }
        for (int i = first; i < parts.length; i++) {
            try {
                // Parsed as long and cast, so arcs up to 4294967295 keep their 32-bit pattern:
                // 4294967295 becomes -1.
                arcs.add(Integer.valueOf((int) Long.parseLong(parts[i])));
            } catch (NumberFormatException ex) {
                throw new SnmpSafeException(SnmpSafeException.UNKNOWN_OID_ROOT,
                        "Invalid OID \"" + oid + "\": \"" + parts[i] + "\" is not a number", ex);
            }
        }
        int[] result = new int[arcs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = arcs.get(i);
        }
        return new Oid(this, result);
    }

    private SmiOidNode findNode(String name) {
        if (smiMib == null) {
            return null;
        }
        // Several modules may define the name; the first definition with a node wins.
        for (SmiOidValue value : smiMib.getOidValues().findAll(name)) {
            if (value.getNode() != null) {
                return value.getNode();
            }
        }
        for (int i = 0; i < INLINE_NAMES.length; i++) {
            if (INLINE_NAMES[i].equals(name)) {
                return smiMib.findByOid(INLINE_ARCS[i]);
            }
        }
        return null;
    }

    /**
     * The name of the arc at the end of these arcs, or null.
     */
    String findName(int[] arcs) {
        SmiOidValue value = findValue(arcs);
        if (value != null) {
            return value.getId();
        }
        for (int i = 0; i < INLINE_NAMES.length; i++) {
            // An inline name is only given when a loaded module defines something under it.
            if (Arrays.equals(INLINE_ARCS[i], arcs) && smiMib != null && smiMib.findByOid(arcs) != null) {
                return INLINE_NAMES[i];
            }
        }
        return null;
    }

    /**
     * The MIB object defined at exactly these arcs, or null.
     */
    SmiOidValue findValue(int[] arcs) {
        // Empty arcs and an unparsed MIB give null; when several modules define the node, the
        // first value is used.
        SmiOidNode node = smiMib == null || arcs.length == 0 ? null : smiMib.findByOid(arcs);
        if (node == null || node.getValues().isEmpty()) {
            return null;
        }
        return node.getValues().get(0);
    }
}
