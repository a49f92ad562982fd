package com.lanlaria.solution.common.xml;

import com.lanlaria.solution.common.FileResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves schemas and other entities through a FileResolver. The parser gives system ids made
 * absolute against the parent document (or the current directory); such a file is read where it
 * lies if it exists, else by its name relative to the parent, which finds bare schema names such
 * as "utils.xsd" among the shipped schemas. Either way a test case holds it under that relative
 * name.
 */
public class XmlEntityResolver implements EntityResolver {

    private FileResolver fileResolver;
    /** Directories of the parent documents: those given and those resolved so far. */
    private List<String> parentDirectories = new ArrayList<String>();

    public XmlEntityResolver(FileResolver fileResolver) {
        this.fileResolver = fileResolver;
        // The current directory is always the first parent, so ids under it get relative names
        // even without a parent document.
        parentDirectories.add(new File(System.getProperty("user.dir")).getAbsoluteFile().toURI().toString());
    }

    public XmlEntityResolver(FileResolver fileResolver, InputSource parent) {
        this(fileResolver);
        addSourcePath(parent);
    }

    public XmlEntityResolver(FileResolver fileResolver, Source parent) {
        this(fileResolver);
        addSystemId(parent.getSystemId());
    }

    /**
     * Adds a parent document, for resolving names relative to it.
     */
    public void addSourcePath(InputSource source) {
        addSystemId(source.getSystemId());
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId == null) {
            // Null leaves the entity to the parser's own handling.
            return null;
        }
        String name = relativeName(systemId);
        InputSource source;
        try {
            source = SAXSource.sourceToInputSource(fileResolver.fromFile(systemId, name));
        } catch (FileNotFoundException ex) {
            try {
                // Falls back to the name relative to the nearest parent, e.g. "utils.xsd".
                source = fileResolver.inputSource(name);
            } catch (FileNotFoundException ex2) {
                // Let the parser report it
                return null;
            }
        }
        // The file found becomes a parent too, so entities it refers to resolve relative to it.
        addSystemId(source.getSystemId());
        return source;
    }

    /**
     * Returns systemId relative to the nearest parent directory holding it, else systemId.
     */
    private String relativeName(String systemId) {
        String id = normalize(systemId);
        String name = systemId;
        for (String directory : parentDirectories) {
            // Keeps the shortest remainder, so the deepest parent wins: "file:/a/b/c.xsd" under
            // "file:/a/" and "file:/a/b/" gives "c.xsd". An id equal to a directory never matches
            // it.
            if (id.startsWith(directory) && id.length() > directory.length()
                    && id.length() - directory.length() < name.length()) {
                name = id.substring(directory.length());
            }
        }
        return name;
    }

    private void addSystemId(String systemId) {
        if (systemId != null) {
            String id = normalize(systemId);
            // Keeps up to and including the last '/', e.g. "file:/a/b/c.xsd" gives "file:/a/b/".
            String directory = id.substring(0, id.lastIndexOf('/') + 1);
            if (!parentDirectories.contains(directory)) {
                parentDirectories.add(directory);
            }
        }
    }

    /**
     * Makes a file path an absolute file URL, and writes file URLs as "file:/path", which the
     * parser does not always do.
     */
    private static String normalize(String systemId) {
        try {
            new URL(systemId);
        } catch (MalformedURLException ex) {
            return new File(systemId).getAbsoluteFile().toURI().toString();
        }
        return systemId.startsWith("file:///") ? "file:/" + systemId.substring("file:///".length()) : systemId;
    }
}
