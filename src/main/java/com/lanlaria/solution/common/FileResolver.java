package com.lanlaria.solution.common;

import axiom.utils.Debug;

import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Finds a file by name: a local file, else a classpath resource (such as the shipped schemas),
 * else the URL the name spells. While a test case is captured, each file found is saved into it;
 * while one is replayed, a file is read back from it first.
 */
public class FileResolver {

    private Debug db;
    private TestCaseGenerator testCaseGenerator;
    private TestCasePlayer testCasePlayer;

    public FileResolver(Debug parentDebug) {
        db = DebugFactory.getDebug(parentDebug, getClass());
    }

    public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator) {
        this.testCaseGenerator = testCaseGenerator;
    }

    public void setTestCasePlayer(TestCasePlayer testCasePlayer) {
        this.testCasePlayer = testCasePlayer;
    }

    /**
     * Returns the named file as a source. A file found here is given by its system id (a URL) for
     * the reader to open; a replayed file comes as an open stream, with the name as system id.
     *
     * @param name file name, path or URL
     * @param captureName the name of the file in a test case, or null to use name
     * @throws FileNotFoundException if the file is not found
     */
    public StreamSource fromFile(String name, String captureName) throws FileNotFoundException {
        // Capture and replay both key the entry by this name, so both must pass the same
        // captureName.
        String entryName = (captureName != null) ? captureName : name;
        if (testCasePlayer != null) {
            try {
                // If the entry can't be read, replay falls back to finding the file as usual.
                StreamSource source = testCasePlayer.read(entryName);
                db.out("Read \"" + name + "\" from test case entry \"" + entryName + "\"", 5);
                return source;
            } catch (IOException ex) {
                db.out("\"" + entryName + "\" not read from test case, looking for \"" + name + "\": " + ex, 4);
            }
        }
        URL url = locate(name);
        db.out("Resolved \"" + name + "\" to " + url, 5);
        if (testCaseGenerator != null) {
            try {
                // The file is saved only after it has been found. A failed save is logged and does
                // not stop the lookup.
                testCaseGenerator.save(entryName, url);
            } catch (IOException ex) {
                db.out("Failed to save \"" + entryName + "\" to test case: " + ex, 1);
            }
        }
        return new StreamSource(url.toExternalForm());
    }

    /**
     * Returns the named file as an input source, as fromFile(name, null) does.
     *
     * @throws FileNotFoundException if the file is not found
     */
    public InputSource inputSource(String name) throws FileNotFoundException {
        return SAXSource.sourceToInputSource(fromFile(name, null));
    }

    private URL locate(String name) throws FileNotFoundException {
        try {
            File file = new File(name);
            // A local file comes first, so a file of the same name overrides a classpath resource.
            if (file.isFile()) {
                return file.toURI().toURL();
            }
            URL url = getClass().getClassLoader().getResource(name);
            if (url != null) {
                return url;
            }
            url = new URL(name);
            // Opening the URL shows whether it exists; the reader opens it again.
            InputStream is = url.openStream();
            is.close();
            return url;
        } catch (FileNotFoundException ex) {
            // This catch must come before the IOException catch, or the exception would be wrapped
            // a second time.
            throw ex;
        } catch (MalformedURLException ex) {
            // The name is neither a file, a resource nor a URL.
            throw new FileNotFoundException("\"" + name + "\" not found as a file, resource or URL");
        } catch (IOException ex) {
            // Other read failures keep their cause but are reported as FileNotFoundException, the
            // only exception this method declares.
            FileNotFoundException notFound = new FileNotFoundException("\"" + name + "\" not read: " + ex);
            notFound.initCause(ex);
            throw notFound;
        }
    }
}
