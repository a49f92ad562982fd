package com.lanlaria.solution.common.testing;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.Versions;
import com.lanlaria.solution.common.testing.telnet.ReplyMaker;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * A player that reads the responses from a zip file of requests/responses.
 * <br>
 * This class supports the ability to simulate the times taken for the server to
 * respond to the client in a test-case. If {@link #setUseTimings} has been
 * called with <tt>true</tt>, the responder will try to match the times at which
 * the you send the requests and demands to those at which they were sent in the
 * original session. As a result, if your system is slower than the one used to
 * create the test-case, your responses might occur sooner than they did in the
 * original session.
 */
public class ZippedTestCasePlayer implements TestCasePlayer {

    private ZipFile zipFile;
    private Debug db;
    private boolean useTimings = false;
    private Map<String, Integer> counters;
    private Map<String, Boolean> knownReplyMakers = new HashMap<>();

    /**
     * Constructor.
     *
     * @param zipFile the zip file from which to read the responses.
     * @param parentDebug the parent debug to nest off.
     */
    public ZippedTestCasePlayer(ZipFile zipFile, Debug parentDebug) {
        // Reading the manifest is only for logging; if it is absent or unreadable the player still
        // works.
        this.zipFile = zipFile;
        db = DebugFactory.getDebug(parentDebug, getClass());
        InputStream is = null;
        try {
            // The manifest name is used exactly as given, without tidying.
            ZipEntry manifestEntry = getEntry(
                    "META-INF/FS-FRAMEWORK.MF", false);
            is = zipFile.getInputStream(manifestEntry);
            String solutionVersion = Versions.extractSolutionVersion(is);
            db.out("Test case zip file created by Solution-Version: "
                    + solutionVersion, 2);
        }
        catch (IOException ex) {
            db.out("Test case zip Solution-Version not determined: "
                    + ex, 2);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }
    }

    /**
     * @return <tt>true</tt> if the responder is sleeping between responses
     *      in order to try and match the original session's timings.
     */
    public boolean useTimings() {
        return useTimings;
    }

    /**
     * Sets if the responder is sleeping between responses
     * in order to try and match the original session's timings.
     *
     * @param useTimings the new flag.
     */
    public void setUseTimings(boolean useTimings) {
        this.useTimings = useTimings;
    }

    // inerface TestCasePlayer

    /**
     * Returns from the zip file an entry named requestName + "-response.txt".
     * If no such entry exists then an entry named requestName + "-failure.xml" is
     * tried.  If this is found it is created as an exception.
     *
     * @param requestName the base name.
     * @param request the request which we're responding to.
     * @return the fixed response.
     * @throws IOException if the response cannot be read.
     */
    public String responseTo(String requestName, String request)
            throws TestCaseRequestFailureException, IOException {
        // Taken before reading the response, so the time spent reading counts towards the recorded
        // gap rather than adding to it.
        long before = System.currentTimeMillis();
        ZipEntry responseEntry;
        try {
            responseEntry = getEntry(requestName + "-response.txt", true);
        }
        catch (FileNotFoundException requestEx) {
            // A missing response may instead be a recorded failure; if neither file exists, the
            // original not-found error for the response is rethrown.
            String failureFileName = requestName + "-failure.xml";
            ZipEntry failureEntry = null;
            try {
                failureEntry = getEntry(failureFileName, true);
            }
            catch (FileNotFoundException failureEx) {
                throw requestEx;
            }
            db.out("Recreating request failure from \""
                    + failureFileName + "\" in zip file \"" + zipFile.getName()
                    + "\"", 3);
            String failureXml = contents(failureEntry);
            ObjectTreeNode failureNode;
            try {
                failureNode = new ObjectTreeXMLAdapter().fromXML(failureXml);
            }
            catch (SAXException sax) {
                Logger.log(sax);
                throw new IOException(
                        "Failed to parse " + failureFileName + ": "
                        + sax.toString());
            }
            catch (ParserConfigurationException pce) {
                Logger.log(pce);
                throw new IOException(
                        "Failed to parse " + failureFileName + ": "
                        + pce.toString());
            }
            try {
                // Always throws: the rebuilt failure is thrown to the caller, and a malformed
                // failure node becomes an IOException.
                throw TestCaseRequestFailureException.fromFailureNode(
                        failureNode);
            }
            catch (IllegalArgumentException iae) {
                Logger.log(iae);
                throw new IOException(
                        "Failed to parse " + failureFileName + ": "
                        + iae.toString());
            }
        }
        String response = contents(responseEntry);

        if (useTimings()) {
            ZipEntry requestEntry;
            try {
                requestEntry = getEntry(requestName + "-request.txt", true);
            }
            catch (FileNotFoundException ex) {
                requestEntry = null;
            }
            if (requestEntry != null) {
                // The recorded gap is the difference between the zip entry times of the request
                // and response files. Sleep only for whatever of that gap has not already passed
                // since the call began, e.g. a 500 ms gap with 120 ms already spent gives 380 ms.
                long gap = responseEntry.getTime() - requestEntry.getTime();
                long remaining = before + gap - System.currentTimeMillis();
                if (remaining > 0) {
                    try {
                        db.out(request
                                + ": sleeping for " + remaining + "ms", 5);
                        Thread.sleep(remaining);
                    }
                    catch (InterruptedException ex) {
                        // noop
                    }
                }
            }
        }
        return response;

    }

    /**
     * Returns the contents of the named file (with name tidied) as a
     * stream source.
     *
     * @param fileName the name of the file to be read
     * @throws FileNotFoundException if such an entry is not found.
     * @throws IOException if there is a problem reading the file.
     */
    public StreamSource read(String fileName)
            throws FileNotFoundException, IOException {
        return read(fileName, true);
    }

    /**
     * Returns the contents of the named file as a stream source.
     *
     * @param fileName the name of the file to be read
     * @param tidyName passed <tt>true</tt> if the name needs to be tidied,
     *      otherwise if <tt>the entry already has the correct name.</tt>
     * @throws FileNotFoundException if such an entry is not found.
     * @throws IOException if there is a problem reading the file.
     */
    public StreamSource read(String fileName, boolean tidyName)
            throws FileNotFoundException, IOException {
        ZipEntry zipEntry = getEntry(fileName, tidyName);
        return new StreamSource(zipFile.getInputStream(zipEntry), fileName);
    }

    /**
     * Returns the contents of the named file (with name tidied).
     *
     * @param fileName the name of the file to be read
     * @throws FileNotFoundException if such an entry is not found.
     * @throws IOException if there is a problem reading the file.
     */
    public String contents(String fileName)
            throws FileNotFoundException, IOException {
        ZipEntry zipEntry = getEntry(fileName, true);
        return contents(zipEntry);
    }

    /**
     * Returns the contents of a zip entry.
     *
     * @param zipEntry the zip entry.
     */
    public String contents(ZipEntry zipEntry) throws IOException {
        // The entry size is only an initial capacity hint; it may be -1 when unknown, which would
        // make the StringBuffer constructor throw.
        StringBuffer buf = new StringBuffer((int) zipEntry.getSize());
        InputStream is = null;
        try {
            is = zipFile.getInputStream(zipEntry);
            // Entries are always decoded as UTF-8.
            Reader reader = new InputStreamReader(is, "UTF-8");
            char[] chars = new char[4096];
            int read;
            while ((read = reader.read(chars)) >= 0) {
                buf.append(chars, 0, read);
            }
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }
        return buf.toString();
    }

    /**
     * Returns a zip entry.
     *
     * @param fileName the name of the entry.
     * @param tidyName passed <tt>true</tt> if the name needs to be tidied,
     *      otherwise if <tt>the entry already has the correct name.</tt>
     * @throws FileNotFoundException if such an entry is not found.
     * @throws IOException if there is a problem reading the file.
     */
    private ZipEntry getEntry(String fileName, boolean tidyName)
            throws FileNotFoundException, IOException {
        String entryName;
        if (tidyName) {
            entryName = TestCaseGenerator.toFileName(fileName);
        }
        else {
            entryName = fileName;
        }
        ZipEntry zipEntry = zipFile.getEntry(entryName);
        if (zipEntry == null) {
            throw new FileNotFoundException("File \"" + entryName
                    + "\" not found in zip file \"" + zipFile.getName()
                    + "\"");
        }
        return zipEntry;
    }

    /**
     * Returns the value of a named counter, starting at one.
     */
    private int counter(String name) {
        // Counters start at 1 and increase on each call, so successive reply makers with the same
        // name get the directories name-1, name-2 and so on.
        if (counters == null) {
            counters = new HashMap<>();
        }
        Integer count = counters.get(name);
        if (count == null) {
            count = new Integer(1);
        }
        else {
            count = new Integer(count.intValue() + 1);
        }
        counters.put(name, count);
        return count;
    }

    // TestCasePlayer

    /**
     * Returns true if <name>-1/000-response.txt exists in this zip file.
     * A cache is maintained of the result for speedy subsequent calls.
     */
    public boolean supportsReplyMaker(String name) {
        if (knownReplyMakers.containsKey(name)) {
            return knownReplyMakers.get(name).booleanValue();
        }
        // This checks only the first reply maker's directory; the result is cached for each name,
        // including negative results.
        boolean supported = (zipFile.getEntry(name + "-1/000-response.txt")
                    != null);
        knownReplyMakers.put(name, new Boolean(supported));
        return supported;
    }

    /**
     * Returns a reply maker based on files in the zip file.
     *
     * @param name the name of the reply-maker.
     * @param allowEmpty passed true to not throw a FileNotFoundException if
     *      there are no request/response files for the named reply maker.
     */
    public ReplyMaker getReplyMaker(String name, boolean allowEmpty)
            throws FileNotFoundException, IOException {
        int replyMakerNumber = counter(name);
        return new ZipDirectoryReplyMaker(
                name + "-" + replyMakerNumber, allowEmpty);
    }

    // implementations of the interface classes

    /**
     * A reply maker based on files in the zip file.
     */
    private class ZipDirectoryReplyMaker implements ReplyMaker {
        private String directory;
        private int requestNumber = 0;

        private ZipDirectoryReplyMaker(String name, boolean allowEmpty)
                throws FileNotFoundException, IOException {
            directory = name + "/";
            // Unless empty is allowed, the directory must contain either an initial response (000)
            // or a first request (001).
            if (!allowEmpty) {
                try {
                    getEntry(directory + "000-response.txt", false);
                }
                catch (FileNotFoundException ex) {
                    try {
                        getEntry(directory + "001-request.txt", false);
                    }
                    catch (FileNotFoundException ex2) {
                        throw ex;
                    }
                }
            }
        }

        // interface ReplyMaker
        public Iterator<String> initialResponse() {
            // Request number 0 is the initial response, so this can only be called before any
            // responsesTo call.
            if (requestNumber != 0) {
                throw new IllegalStateException(
                        "Initial response already requested");
            }
            return new ResponseIterator(
                    "<initial-response>", fileStem(requestNumber++), 0);
        }

        public Iterator<String> responsesTo(String request) {
            // Each call uses the next request number.
            String fileStem = fileStem(requestNumber++);
            ZipEntry entry = zipFile.getEntry(fileStem + "request.txt");
            // A time of 0 means no request file was found; ResponseIterator then skips timing.
            long requestEntryTime = 0;
            if (entry != null) {
                requestEntryTime = entry.getTime();
            }
            return new ResponseIterator(request, fileStem, requestEntryTime);
        }

        public boolean isCloseRequest(String request) {
            // A request is treated as a close request when no recorded response exists for the
            // next request number.
            return (zipFile.getEntry(fileStem(requestNumber) + "response.txt")
                    == null);
        }

        /**
         * Returns the file stem for the given request number.
         */
        private String fileStem(int requestNo) {
            String num = String.valueOf(requestNo);
            // Numbers are zero-padded to three digits, e.g. 7 gives "007-"; from 1000 upward the
            // number is used unpadded.
            if (num.length() < 3) {
                num = "000".substring(num.length()) + num;
            }
            return directory + num + '-';
        }
    }

    /**
     * Provides the possibility for multple replies to an initial request.
     * This is particuarly useful for creating authentication dialogues.
     */
    private class ResponseIterator implements Iterator<String> {

        private String request;
        private String fileStem;
        private int responseIndex = 1;
        private long previousEntryTime;
        private long lastResponseTime;

        private ResponseIterator(
                String request, String fileStem, long requestEntryTime) {
            this.request = request;
            this.fileStem = fileStem;
            previousEntryTime = requestEntryTime;
            lastResponseTime = System.currentTimeMillis();
        }

        /**
         * Returns the file name for the given response number.
         */
        private String fileName(int responseNo) {
            String responseFileName;
            if (responseNo == 1) {
                // The first response has no suffix; later parts are named response-2.txt,
                // response-3.txt and so on.
                responseFileName = fileStem + "response.txt";
            }
            else {
                responseFileName = fileStem + "response-"
                        + responseNo + ".txt";
            }
            return responseFileName;
        }

        // interface Iterator

        public boolean hasNext() {
            return zipFile.getEntry(fileName(responseIndex)) != null;
        }

        public String next() {
            String response;
            String fileName = fileName(responseIndex);
            try {
                ZipEntry responseEntry = getEntry(fileName, false);
                response = contents(responseEntry);
                // Each part waits for its recorded gap after the previous part, measured from when
                // that part was returned here.
                if (useTimings() && previousEntryTime > 0) {
                    long gap = responseEntry.getTime() - previousEntryTime;
                    long remaining = lastResponseTime
                        + gap - System.currentTimeMillis();
                    if (remaining > 0) {
                        db.out(request
                                + ": sleeping for " + remaining + "ms", 5);
                        try {
                            Thread.sleep(remaining);
                        }
                        catch (InterruptedException ex) {
                            // noop
                        }
                    }

                    previousEntryTime = responseEntry.getTime();
                    lastResponseTime = System.currentTimeMillis();
                }
            }
            catch (FileNotFoundException ex) {
                String message;
                // responseIndex is 1 for the first part, so the message says whether the whole
                // response is missing or only a later part.
                if (responseIndex <= 1) {
                    message = "No response to \""
                            + request + "\" in replay file: ";
                }
                else {
                    message = "Part " + responseIndex
                            + " of response to \""
                            + request + "\" not found in replay file: ";
                }
                throw new IllegalStateException(message + ex.toString());
            }
            catch (IOException ex) {
                db.out(ex, 3);
                throw new IllegalStateException("Failed to open \""
                        + fileName
                        + "\" in zip file \"" + zipFile.getName()
                        + "\": " + ex.toString());
            }

            responseIndex++;
            return response;
        }

        public void remove() {
            throw new UnsupportedOperationException(
                    "ResponseIterator.remove()");
        }
    }

}
