/*
 * Records test case data as named entries in a zip archive built from numbered fragment files.
 * Each save call takes timeoutLock and goes through startEntry, which rejects names already used
 * and closes the current fragment when the entry count or open time limit is reached. It then
 * pushes the idle timer forward, opens a fragment if none is open, and the content is streamed
 * into a new zip entry. A fragment is written as a .open file and renamed to .zip when a limit,
 * the idle TimeoutTask or close closes it. close writes index.xml describing the recorded entries,
 * merges the fragments into the test case file and cancels the timer and the shutdown hook that
 * would otherwise call close at JVM exit; the static escapeAndQuote methods and main turn strings
 * into Java source literals.
 */
package com.lanlaria.solution.common.testing;

import axiom.safe.objects.Parameter;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.Counters;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.RescheduledTimerTask;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Captures test case data as entries in a zip file.
 * <br />
 * Entries are written into zip fragments which are closed when an entry limit,
 * an idle timeout or an open time limit is reached.  On close, an index of all
 * entries is added and the fragments are merged into the test case file.
 */
public class TestCaseGenerator {
  
  /**
   * Charset used to encode string content written by the save(String, String, ...) overloads.
   */
  public static final String ENCODING = "UTF-8";
  /**
   * Parameter names looked up in the constructor's params to override ENTRY_LIMIT, IDLE_TIMEOUT
   * and OPEN_TIME_LIMIT.
   */
  public static final String CAPTURE_TEST_CASE_ENTRY_LIMIT = "CAPTURE_TEST_CASE_ENTRY_LIMIT";
  public static final String CAPTURE_TEST_CASE_IDLE_TIMEOUT = "CAPTURE_TEST_CASE_IDLE_TIMEOUT";
  public static final String CAPTURE_TEST_CASE_OPEN_TIME_LIMIT = "CAPTURE_TEST_CASE_OPEN_TIME_LIMIT";
  /**
   * Marks a fragment still being written; closeZipFragment renames it to the ZIP_SUFFIX name.
   */
  public static final String OPEN_SUFFIX = ".open";
  public static final String ZIP_SUFFIX = ".zip";

  /**
   * Width the fragment number is padded to by fragmentName.
   */
  private static final int FRAGMENT_PAD = 3;
  /**
   * Defaults: 100 entries per fragment, 60,000 ms (one minute) idle and 600,000 ms (ten minutes)
   * open time.
   */
  private static final int ENTRY_LIMIT = 100;
  private static final long IDLE_TIMEOUT = 60 * 1000L;
  private static final long OPEN_TIME_LIMIT = 10 * 60 * 1000L;
  
  /**
   * Target of the final merge; fragment paths are derived from it, and mergeZipFragments repoints
   * it at the single fragment if renaming that fragment fails.
   */
  private File testCaseFile;
  
  // these are set for this object
  private int entryLimit;
  private long idleTimeout;
  private long openTimeLimit;
  // must lock on timeoutLock before reading or writing these objects
  private TimeoutTask timeoutTask;
  private final Object timeoutLock = new Object();
  private ShutdownCloser shutdownCloser;
  /**
   * Set once close has merged the fragments; a later close still writes pending index entries and
   * closes a fragment but skips merging.
   */
  private boolean closed = false;
  
  // information on the current zip file open for writing
  private int entryCount = 0;
  /**
   * Time the current fragment was opened, or 0 while no fragment is open, which also skips the
   * open time check in startEntry.
   */
  private long entryStart = 0L;
  private String openFileStem;
  /**
   * Number of fragments opened so far, which is also the number of the newest; mergeZipFragments
   * reads fragments 1 through this value.
   */
  private int zipFragment = 0;
  private FileOutputStream fileOut;
  private ZipOutputStream zipOut;
  
  private int replyCaptureNumber = 1;
  /**
   * Every entry name written to any fragment, kept for the generator's whole life so names stay
   * unique across fragments and the merged archive never receives two entries with one name.
   */
  private Set<String> fileNames = new HashSet<String>();
  private Counters counters;
  /**
   * Entries recorded since creation, turned into index.xml by addIndex when close runs.
   */
  private List<IndexEntry> indexEntries = new ArrayList<IndexEntry>(50);
  /**
   * Produces the human readable time-string attribute in index.xml.
   */
  private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  private Debug db;
  
  public TestCaseGenerator(File directory, String testCaseLocalFileName, Debug parentDebug, Parameter [] params, Counters counters) throws FileNotFoundException, IOException
  {
    // A null directory leaves the name relative to the working directory.
    testCaseFile = new File(directory, testCaseLocalFileName);
    this.counters = counters;
    db = DebugFactory.getDebug(parentDebug, getClass());
    // entryLimit is the maximum number of entries that are added to a single, open file.
    // Afterwards, the open file is closed, and a new open file is started.
    // Set to zero to disable.
    entryLimit = CallUtils.getIntParameter(params, CAPTURE_TEST_CASE_ENTRY_LIMIT, ENTRY_LIMIT);
    // idleTimeout is measured in ms since the last entry.  If an open file is idle for longer
    // than this period, it will be closed.
    // Set to zero to disable.
    idleTimeout = CallUtils.getLongParameter(params, CAPTURE_TEST_CASE_IDLE_TIMEOUT, IDLE_TIMEOUT);
    // openTimeLimit is measured in ms from the start of the sequence of entries into an open file.
    // If an open file has been open for longer than openTimeLimit, a
    // new open file will be started (and the old closed).
    // Set to zero to disable.
    openTimeLimit = CallUtils.getLongParameter(params, CAPTURE_TEST_CASE_OPEN_TIME_LIMIT, OPEN_TIME_LIMIT);

    // close this file on shutdown if it has not been closed before
    shutdownCloser = new ShutdownCloser(this);
    
    // Creates any missing directories before startZipFragment opens the first .open fragment
    // inside them.
    if (directory != null) {
      directory.mkdirs();
    }
    // Opens fragment 1 at once so the framework manifest can be stored as the first entry.
    startZipFragment();
    
    // The manifest must be on the class path; it is saved with tidyName false so its slash is kept
    // and it sits at its usual archive path.
    URL manifestURL = getClass().getClassLoader().getResource("META-INF/FS-FRAMEWORK.MF");
    if (manifestURL == null) {
      throw new FileNotFoundException("META-INF/FS-FRAMEWORK.MF");
    }
    save("META-INF/FS-FRAMEWORK.MF", manifestURL, false);
  }
  
  /**
   * After a failed single-fragment rename this reports the fragment's .zip path.
   */
  public String getTestCaseFileName() {
    return testCaseFile.getPath();
  }
  
  /**
   * Delegates to the shared Counters, which the constructor must have been given.
   */
  public String counter(String name, int length)
  {
    if (counters == null) {
      throw new IllegalStateException("TestCaseGenerator should not have been created without Counters object");
    }
    return counters.counter(name, length);
  }
  
  public void save(String name, String content) throws IOException
  {
    save(name, content, false);
  }

  /**
   * Passes time -1, so startEntry leaves the zip entry time unset and indexes the entry with the
   * current time.
   */
  public void save(String name, String content, boolean tidyName) throws IOException
  {
    save(name, content, tidyName, -1L);
  }

  public void save(String name, String content, boolean tidyName, long time) throws IOException
  {
    // The whole entry is written under timeoutLock so the TimeoutTask cannot close zipOut in the
    // middle of it.
    synchronized (timeoutLock) {
      try {
        startEntry(name, tidyName, time, null);
      } catch (DuplicateZipEntryException ex) {
        return;
      }
      
      try {
        // The writer is flushed but not closed, because closing it would close zipOut and with it
        // the fragment.
        Writer entryWriter = new OutputStreamWriter(zipOut, ENCODING);
        // Null content yields an empty entry.
        if (content != null) {
          entryWriter.write(content);
        }
        entryWriter.flush();
      } finally {
        try {
          // Closing the entry in finally ends it even after a failed write so the next
          // putNextEntry can start; a failure here is only logged so it does not replace the write
          // exception.
          zipOut.closeEntry();
        }
        catch (Exception ex) {
          Logger.log(ex);
        }
      }
    }
  }

  public void save(String name, URL url) throws IOException
  {
    // URL sources default to tidied names.
    save(name, url, true);
  }

  /**
   * Opens the URL, records its external form as the index location, and closes the stream here
   * whatever happens.
   */
  public void save(String name, URL url, boolean tidyName) throws IOException
  {
    InputStream is = null;
    try {
      is = url.openStream();
      save(name, is, tidyName, -1L, url.toExternalForm());
    } finally {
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
   * The entry time comes from the file's last modified time and the index location is the file's
   * URL form.
   */
  public void save(String name, File file, boolean tidyName) throws IOException
  {
    InputStream is = null;
    try {
      is = new FileInputStream(file);
      // use the URL of the file as the location
      save(name, is, tidyName, file.lastModified(), file.toURL().toExternalForm());
    } finally {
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
   * Copies the stream into a new entry in 4096 byte chunks until read returns -1; the caller opens
   * and closes the stream.
   */
  private void save(String name, InputStream is, boolean tidyName, long time, String location) throws IOException
  {
    synchronized (timeoutLock) {
      try {
        startEntry(name, tidyName, time, location);
      } catch (DuplicateZipEntryException ex) {
        return;
      }
      
      try {
        byte[] bytes = new byte[4096];
        int read;
        
        while ((read = is.read(bytes)) >= 0) {
          zipOut.write(bytes, 0, read);
        }
      } finally {
        try {
          zipOut.closeEntry();
        }
        catch (Exception ex) {
          Logger.log(ex);
        }
      }
    }
  }
  
  /**
   * Stores the throwable as an escaped XML failure node and never throws: any failure, including
   * an IOException, is logged, and if logging fails too the original failure is printed to
   * standard error.
   */
  public void save(String name, Throwable ex)
  {
    try {
      ObjectTreeNode exceptionNode = new ObjectTreeNode("failure");
      XmlUtils.setExceptionNode(exceptionNode, ex);
      save(name, new ObjectTreeXMLAdapter().toEscapedXML(exceptionNode));
    }
    catch (Throwable logFailure) {
      try {
        CallUtils.logThrowable(logFailure);
      }
      // fall back to the console if logging fails
      catch (Exception logException) {
        logFailure.printStackTrace();
      }
    }
  }
  
  /**
   * Resolves the entry name, enforces uniqueness, rolls the fragment when a limit is reached,
   * pushes back the idle deadline, then opens the entry and records an index entry; both callers
   * already hold timeoutLock, so the inner lock is re-entered.
   */
  private void startEntry(String name, boolean tidyName, long time, String location) throws IOException, DuplicateZipEntryException
  {
    String fileName;
    // toFileName maps characters such as / and : to -, so a/b and a:b both become a-b and the
    // second is treated as a duplicate.
    if (tidyName) {
      fileName = toFileName(name);
    }
    else {
      fileName = name;
    }
    
    // Set.add returns false for a name seen earlier in any fragment.
    if (fileNames.add(fileName)) {
      // try to deal with limit conditions
      if (entryLimit > 0 && entryCount >= entryLimit) {
        db.out("CAPTURE_TEST_CASE_ENTRY_LIMIT: "+entryCount+" entries in "+openFileStem+" - closing + starting new fragment", 5);
        closeZipFragment();
      }
      // Example: a fragment opened at time 1,000 with limit 600,000 is closed first by an entry
      // arriving at 601,001.
      if (entryStart > 0L && (entryStart  + openTimeLimit) < System.currentTimeMillis()) {
        db.out("CAPTURE_TEST_CASE_OPEN_TIME_LIMIT: "+openFileStem+" open longer than "+openTimeLimit+"ms - closing + starting new fragment", 5);
        closeZipFragment();
      }
      // Each entry moves the idle deadline to now plus idleTimeout, creating the task on first use
      // or after it has run or been cancelled, both of which clear timeoutTask.
      if (idleTimeout > 0L) {
        long runTime = System.currentTimeMillis() + idleTimeout;
        synchronized (timeoutLock) {
          if (timeoutTask == null) {
            timeoutTask = new TimeoutTask(this, runTime);
          }
          else {
            timeoutTask.reschedule(runTime);
          }
        }
      }

      // Opens a new fragment only when none is open, that is after a limit above or after an idle
      // timeout.
      startZipFragment();
      ZipEntry entry = new ZipEntry(fileName);
      // Nonpositive times, such as -1 from string saves, leave the entry time unset.
      if (time > 0L) {
        entry.setTime(time);
      }
      
      if (zipOut == null) {
        throw new IllegalStateException("TestCaseGenerator: zipOut not open");
      }
      
      // putNextEntry comes before the count and index update, so an entry that fails to open is
      // neither counted nor indexed, though its name stays in fileNames.
      zipOut.putNextEntry(entry);
      entryCount ++;
      // add index entry
      indexEntries.add(new IndexEntry(fileName, new Date((time > 0) ? time : System.currentTimeMillis()), location));
    }
    else {
      // Logs and throws the private exception that both entry-writing save methods catch to skip
      // the content.
      db.out("Attempt to write duplicate entry in zip file for " + fileName + " - skipping file", 2);
      throw new DuplicateZipEntryException("Attempt to write duplicate entry in zip file for " + fileName);
    }
  }
  
  /**
   * Returns 1 on the first call, then 2, 3 and so on.
   */
  public int nextReplyCaptureNumber() {
    return replyCaptureNumber ++;
  }
  
  // add a capture index to the currently open zip file
  private void addIndex() throws IOException {
    // Builds one entry element per recorded entry with its name, epoch milliseconds, formatted
    // time and, when not blank, its location.
    ObjectTreeNode topNode = new ObjectTreeNode("index");
    for (IndexEntry indexEntry : indexEntries) {
      ObjectTreeNode entryNode = topNode.addChild("entry");
      entryNode.setMetadata("name", indexEntry.getName());
      entryNode.setMetadata("time", String.valueOf(indexEntry.getTime().getTime()));
      entryNode.setMetadata("time-string", dateFormat.format(indexEntry.getTime()));
      if (indexEntry.getLocation() != null && (indexEntry.getLocation().trim().length() > 0)) {
        entryNode.setMetadata("location", indexEntry.getLocation());
      }
    }
    String indexXml = new ObjectTreeXMLAdapter(false).toEscapedXML(topNode);
    // index.xml goes through save, so it lands in the current fragment and adds its own name to
    // indexEntries, which the clear below drops; the index therefore does not list itself.
    save("index.xml", indexXml);
    indexEntries.clear();
  }
  
  /**
   * Opens the next numbered .open fragment unless one is already open, and stamps entryStart; the
   * counter is incremented first, so the first fragment is number 1.
   */
  private void startZipFragment() throws FileNotFoundException
  {
    synchronized (timeoutLock) {
      if (zipOut == null) {
        // zipOut and fileOut are opened and cleared together, so a leftover fileOut without zipOut
        // is refused.
        if (fileOut != null) {
          throw new IllegalStateException("TestCaseGenerator: fileOut already open");
        }
        
        openFileStem = TestCaseGenerator.fragmentName(testCaseFile, ++zipFragment);
        fileOut = new FileOutputStream(openFileStem+OPEN_SUFFIX);
        zipOut = new ZipOutputStream(fileOut);
        entryStart = System.currentTimeMillis();
      }
    }
  }
  
  /**
   * Closes the open fragment, if any, renames it from .open to .zip and resets the entry count and
   * start time; with nothing open only the fields are reset, because renameFile finds no .open
   * file and returns false.
   */
  private void closeZipFragment()
  {
    synchronized (timeoutLock) {
      try {
        if (zipOut != null) {
          try {
            zipOut.flush();
            zipOut.close();
          } catch (IOException ex) {
            Logger.log(ex);
          }
        }
      } finally {
        // Cleared in finally so startZipFragment opens a new fragment even if closing failed.
        zipOut = null;
      }
      
      try {
        if (fileOut != null) {
          try {
            fileOut.flush();
            fileOut.close();
          } catch (IOException ex) {
            Logger.log(ex);
          }
        }
      } finally {
        fileOut = null;
      }
      
      // rename the closed fragment from *.open to *.zip
      renameFile(openFileStem+OPEN_SUFFIX, new File(openFileStem+ZIP_SUFFIX));
      entryCount = 0;
      entryStart = 0L;
    }
  }
  
  // merge the fragment zip files together if more than one, otherwise rename the single fragment
  private void mergeZipFragments() throws IOException
  {
    synchronized (timeoutLock) {
      if (zipFragment > 0) {
        if (zipFragment == 1) {
          String openFileName = openFileStem+ZIP_SUFFIX;
          boolean renameSuccess = renameFile(openFileName, testCaseFile);
          if (!renameSuccess) {
            testCaseFile = new File(openFileName);
          }
        }
        else {
          db.out("Merging " + zipFragment + " zip fragments into " + getTestCaseFileName() + "...", 5);
          FileOutputStream fos = null;
          ZipOutputStream zos = null;
          // 64 KiB copy buffer for entry data.
          byte[] buf = new byte [65536];
          try {
            fos = new FileOutputStream(testCaseFile);
            zos = new ZipOutputStream(fos);
            for (int i = 1; i <= zipFragment; i++) {
              String fragmentName = fragmentName(testCaseFile, i) + ZIP_SUFFIX;
              FileInputStream fis = null;
              ZipInputStream zis = null;
              try {
                fis = new FileInputStream(fragmentName);
                zis = new ZipInputStream(fis);
                ZipEntry inputEntry;
                while ((inputEntry = zis.getNextEntry()) != null) {
                  // Reuses the input ZipEntry so the name and time carry over; names are unique
                  // across fragments because startEntry checks fileNames.
                  zos.putNextEntry(inputEntry);
                  try {
                    int read;
                    while ((read = zis.read(buf)) >= 0) {
                      zos.write(buf, 0, read);
                    }
                  } finally {
                    zos.closeEntry();
                    zis.closeEntry();
                  }
                }
              } finally  {
                if (zis != null) {
                  try {
                    zis.close();
                  }
                  catch (Exception ex) {
                    Logger.log(ex);
                  }
                }
                if (fis != null) {
                  try {
                    fis.close();
                  }
                  catch (Exception ex) {
                    Logger.log(ex);
                  }
                }
              }
            }

            // Fragments are deleted only after all of them were copied; an exception during
            // copying skips this step and they stay on disk.
            for (int i = 1; i <= zipFragment; i++) {
              String fragmentName = fragmentName(testCaseFile, i) + ZIP_SUFFIX;
              new File(fragmentName).delete();
            }
            db.out("...merge complete", 5);
          }
          finally {
            if (zos != null) {
              try {
                zos.close();
              }
              catch (Exception ex) {
                Logger.log(ex);
              }
            }
            if (fos != null) {
              try {
                fos.close();
              }
              catch (Exception ex) {
                Logger.log(ex);
              }
            }
          }
        }
      }
    }
  }
  
  // renames the file named from to toFile, replacing any existing toFile
  // returns false without error if the file named from does not exist
  private boolean renameFile(String from, File toFile)
  {
    File fromFile = new File(from);
    if (fromFile.exists()) {
      // The existing target is deleted first because File.renameTo can fail on some platforms when
      // the target exists.
      if (toFile.exists()) {
        toFile.delete();
      }
      return fromFile.renameTo(toFile);
    }
    
    return false;
  }
  
  /**
   * Writes pending index entries into a fragment and closes it; only the first call goes on to
   * merge the fragments, cancel the idle timer and shutdown hook and mark the generator closed.
   */
  public void close() throws IOException
  {
    synchronized (timeoutLock) {
      // The index is written before the fragment is closed, so index.xml ends up in the last
      // fragment.
      if (!indexEntries.isEmpty()) {
        addIndex();
      }
      // clean up any currently open file
      closeZipFragment();
      
      // Repeat calls stop here, after the fragment handling above.
      if (closed) {
        return;
      }
      // create the final test case file from the fragments
      mergeZipFragments();

      if (timeoutTask != null) {
        timeoutTask.cancel();
      }
      
      // ShutdownCloser.run clears this field before calling close, so a close started by the hook
      // does not try to remove its own hook.
      if (shutdownCloser != null) {
        shutdownCloser.cancel();
      }
      
      closed = true;
      
      Logger.log("Test case capture written to: " + testCaseFile.getAbsolutePath());
    }
  }
  
  /**
   * Replaces >, <, /, backslash and : with -, so a<b>/c becomes a-b--c.
   */
  public static String toFileName(String name)
  {
    return name.
      replace('>', '-').replace('<', '-').replace('/', '-').
      replace('\\', '-').replace(':', '-');
  }
  
  /**
   * Converts an array of Strings to text that can be pasted into Java source
   * to reproduce the array.  A single element array is returned as a single
   * quoted string.
   */
  public static String escapeAndQuote(String[] strings)
  {
    if (strings.length == 0) {
      return "new String[0]";
    }
    if (strings.length == 1) {
      return escapeAndQuote(strings[0]);
    }
    // Example: the array a, b gives new String[] { then the two quoted values separated by a
    // comma, with the closing brace on its own line indented two spaces.
    StringBuffer buf = new StringBuffer("new String[] {");
    for (int i = 0; i < strings.length; i++)
    {
      if (i > 0) {
        buf.append(", ");
      }
      buf.append(escapeAndQuote(strings[i], "    "));
    }
    buf.append("\n  }");
    return buf.toString();
  }

  public static String escapeAndQuote(String str)
  {
    return escapeAndQuote(str, "  ");
  }
  
  /**
   * Takes a String and converts it to text that can be pasted into Java source
   * to reproduce the string.  Escapes &quot;, &#39; and backslash characters,
   * control characters and non-ASCII characters in the String.
   * 
   * @param str a String to convert
   * @param indent the indent used when long multi-line strings are wrapped
   * @return the quoted string or <code>NULL</code> if the input 
   * value is <code>NULL</code>
   */
  public static String escapeAndQuote(String str, String indent)
  {
    if (str == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer("\"");
    boolean wrapped = false;
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);

      // Newlines are always escaped; in strings over 40 characters each one also ends the literal
      // and continues it with + on a new indented line, and the first wrap also puts a newline and
      // the indent before the opening quote so all pieces line up.
      if (c == '\n') {
        sb.append("\\n");
        if (str.length() > 40) {
          if (!wrapped) {
              sb.insert(0, "\n" + indent);
              wrapped = true;
          }
          sb.append("\" +\n" + indent + "\"");
        }
      } else if (c == '\t') {
        sb.append("\\t");
      } else if (c == '\r') {
        sb.append("\\r");
      } else if (c == '\b') {
        sb.append("\\b");
      } else if (c < ' ' || c > '~') {
        String hex = Integer.toHexString(c);
        sb.append("\\u").append("0000".substring(hex.length())).append(hex);
      } else {
        // Single quote, double quote and backslash get a preceding backslash.
        if (c == '\'' || c == '"' || c == '\\') {
          sb.append('\\');
        }
        sb.append(c);
      }
    }
    sb.append("\"");
    return sb.toString();
  }
  
  /**
   * A task that runs after %idleTimeout% ms since the last entry has been written to a
   * zip fragment.  Closes the fragment.
   *
   */
  private static class TimeoutTask extends RescheduledTimerTask
  {
    /**
     * Cleared after run or cancel so that either takes effect only once.
     */
    private TestCaseGenerator testCaseGenerator;
    /**
     * Kept separately so the lock is still reachable after testCaseGenerator is cleared.
     */
    private final Object timeoutLockFromParent;

    private TimeoutTask(TestCaseGenerator testCaseGenerator, long runTime)
    {
      super(testCaseGenerator.db);
      this.testCaseGenerator = testCaseGenerator;
      this.timeoutLockFromParent = testCaseGenerator.timeoutLock;
      // Schedules the first run at the given deadline; later entries call reschedule on this same
      // task.
      reschedule(runTime);
    }
    
    @Override
    public void run()
    {
      // Runs under the generator's lock, so it waits for any entry being written and never closes
      // a fragment partway through one.
      synchronized (timeoutLockFromParent) {
        if (testCaseGenerator != null) {
          testCaseGenerator.db.out("CAPTURE_TEST_CASE_IDLE_TIMEOUT: "+testCaseGenerator.openFileStem+": zip file not written to for " + testCaseGenerator.idleTimeout+"ms.  Closing file to ensure readability if call times out.", 5);
          testCaseGenerator.closeZipFragment();
          // Clearing the parent's reference makes the next entry create a new task.
          testCaseGenerator.timeoutTask = null;
          testCaseGenerator = null;
        }
      }
    }
    
    @Override
    public boolean cancel()
    {
      // Detaches under the lock before cancelling the timer, so a run that gets the lock
      // afterwards finds nothing to do.
      synchronized (timeoutLockFromParent) {
        if (testCaseGenerator != null) {
          testCaseGenerator.timeoutTask = null;
          testCaseGenerator = null;
        }
      }
      return super.cancel();
    }
  }
  
  /**
   * Registers a JVM shutdown hook that calls close on a generator that has not been closed.
   */
  private static class ShutdownCloser implements Runnable
  {
    private TestCaseGenerator testCaseGenerator;
    private final Object timeoutLock;
    private Thread shutdownHook;
    
    private ShutdownCloser(TestCaseGenerator testCaseGenerator)
    {
      this.testCaseGenerator = testCaseGenerator;
      this.timeoutLock = testCaseGenerator.timeoutLock;
      shutdownHook = new Thread(this);
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
    
    public void run()
    {
      synchronized (timeoutLock) {
        if (testCaseGenerator != null) {
          // Cleared before close so close does not call cancel, which would try to remove this
          // hook while shutdown is running and get IllegalStateException.
          testCaseGenerator.shutdownCloser = null;
          
          try {
            testCaseGenerator.close();
          }
          catch (IOException ex) {
            Logger.log(ex);
          }
          testCaseGenerator = null;
        }
      }
    }
    
    /**
     * Detaches and removes the hook; Runtime throws IllegalStateException once shutdown has begun,
     * which is printed rather than rethrown.
     */
    private void cancel()
    {
      synchronized (timeoutLock) {
        if (testCaseGenerator != null) {
          testCaseGenerator.shutdownCloser = null;
          testCaseGenerator = null;
          if (shutdownHook != null) {
            try {
              Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ex) {
              ex.printStackTrace();
            }
          }
        }
      }
    }
  }
  
  /**
   * Drops everything from the last dot in the path and appends -wrk and the fragment number padded
   * to FRAGMENT_PAD; out/case.zip gives out/case-wrk followed by the padded number, with no
   * suffix.
   */
  public static String fragmentName(File testCaseFile, int fragmentNo) {
    String testCaseFileName = testCaseFile.getPath();
    StringBuffer fragmentName = new StringBuffer(testCaseFileName.length() + 10);
    int dotIndex = testCaseFileName.lastIndexOf('.');
    if (dotIndex >= 0) {
      fragmentName.append(testCaseFileName.substring(0, dotIndex));
    }
    else {
      fragmentName.append(testCaseFileName);
    }
    fragmentName.append("-wrk").append(StringUtils.leftPad(String.valueOf(fragmentNo), '0', FRAGMENT_PAD));
    return fragmentName.toString();
  }
  
  /**
   * Checked signal from startEntry that a name was already used; both entry-writing save methods
   * catch it and write nothing.
   */
  private static class DuplicateZipEntryException extends Exception
  {
    private DuplicateZipEntryException(String message) {
      super(message);
    }
  }
  
  /**
   * One index.xml record: entry name, entry time or save time, and a source location that is null
   * for string and throwable saves.
   */
  private static class IndexEntry
  {
    private String name;
    private Date time;
    private String location;

    protected IndexEntry(String name, Date time, String location) {
      this.name = name;
      this.time = time;
      this.location = location;
    }
    
    protected String getName() {
      return name;
    }

    protected Date getTime() {
      return time;
    }

    String getLocation() {
      return location;
    }
  }

  /**
   * Prints each argument as a Java literal; with no arguments it reads clipboard text, prints its
   * literal and puts the literal back on the clipboard before exiting.
   */
  public static void main(String[] args) throws IOException, UnsupportedFlavorException
  {
    if (args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        System.out.println(escapeAndQuote(args[i]));
      }
    }
    else {
      Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
      String input = (String) clip.getContents(null).getTransferData(DataFlavor.stringFlavor);
      String output = TestCaseGenerator.escapeAndQuote(input);
      System.out.println(output);
      clip.setContents(new StringSelection(output), null);
      System.exit(0);
    }
  }
}
