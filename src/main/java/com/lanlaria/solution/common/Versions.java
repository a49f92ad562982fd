package com.lanlaria.solution.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

/**
 * Reads the Solution-Version of the framework from META-INF/FS-FRAMEWORK.MF.
 */
public class Versions {

    private static final String MANIFEST = "META-INF/FS-FRAMEWORK.MF";
    private static final String SOLUTION_VERSION = "Solution-Version";

    private Versions() {
    }

    /**
     * Returns the Solution-Version of the framework manifest on the classpath.
     */
    public static String getSolutionVersion() throws IOException {
        InputStream is = Versions.class.getClassLoader().getResourceAsStream(MANIFEST);
        // getResourceAsStream returns null for a missing resource, so the miss is reported as
        // FileNotFoundException.
        if (is == null) {
            throw new FileNotFoundException(MANIFEST + " not found on the classpath");
        }
        try {
            return extractSolutionVersion(is);
        } finally {
            // Closed here because extractSolutionVersion leaves the stream open.
            is.close();
        }
    }

    /**
     * Returns the Solution-Version of a framework manifest read from the stream (not closed).
     */
    public static String extractSolutionVersion(InputStream is) throws IOException {
        // Manifest attribute names are matched case-insensitively.
        String version = new Manifest(is).getMainAttributes().getValue(SOLUTION_VERSION);
        if (version == null) {
            throw new IOException(SOLUTION_VERSION + " not found in " + MANIFEST);
        }
        return version;
    }
}
