package com.lanlaria.solution.common.testing.telnet;

import axiom.utils.Debug;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.testing.XmlTesting;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/** Scans a directory for request and response files.
* The expected requests are the files in the directory whose names contain
* "request", taken in numeric order. The responses to a request are the files
* whose names begin with the request file's name up to "request", followed by
* "response". The initial response is read from the files named "000-response*".
*/

public class DirectoryScannerReplyMaker implements AssertiveReplyMaker {
	/** Cached from the first failure. */
	private static AssertionFailedError assertionFailure;
	
	// file name suffixes
	private static final String REQUEST = "request";
	/**
	 * A request file named "12-request.xml" maps to responses matching "12-response*".
	 */
	private static final String RESPONSE = "response";

	/**
	 * Debug logger used by the iterator's failure path.
	 */
	private Debug db;
	private String directoryName;
	private String encoding;
	/**
	 * Orders files by their differing numeric part, so "2-..." sorts before "10-...".
	 */
	private Comparator<File> filenameComparator = new NumericFilenameComparator();

	/**
	 * Index of the next expected request file. It is advanced before the comparison, so a
	 * mismatched request is still consumed.
	 */
	int fileNo = 0;

	/** The files that contain the request. The index is the request number. */
	private File[] requestFiles;

	/** If true the requests are processed as XML files and tested for content
	 * equivalence.*/
	private boolean xmlComparisons = false;
	private XmlTesting xmlTesting;

	
	/**
	 * @param parentDebug parent debug object
	 * @param directoryName the directory prefix
	 * @param encoding encoding to read the request and response files with
	 */
	public DirectoryScannerReplyMaker(Debug parentDebug, String directoryName, String encoding) {
		db = DebugFactory.getDebug(parentDebug, this.getClass());
		this.directoryName = directoryName;
		this.encoding = encoding;

		// Request files are listed once, at construction. Files added afterwards are not seen.
		requestFiles = FileUtils.list(directoryName + "/*" + REQUEST + "*",
				filenameComparator, false, false);
	}

	public void setParentDebug(Debug parentDebug) {
		db = DebugFactory.getDebug(parentDebug, this.getClass());
	}

	public void setXmlComparisons(boolean xmlComparisons) {
		this.xmlComparisons = xmlComparisons;
		if (xmlComparisons && xmlTesting == null) {
			xmlTesting = new XmlTesting(db);
		}
	}

	/**
	 * Lists the files on every call, so each connection re-reads the initial response files.
	 */
	public Iterator<String> initialResponse() {
		File[] responseFiles = FileUtils.list(directoryName + "/000-" + RESPONSE + "*",
				filenameComparator, false, false);
		return new FileContentsIterator(responseFiles);
	}

	public Iterator<String> responsesTo(String request) {
		try {
			if (fileNo >= requestFiles.length) {
				Assert.fail("No further request files found in " + directoryName + " - request no " + fileNo);
			}

			File requestFile = requestFiles[fileNo++];
			String requestFileName = requestFile.getPath();
			
			try {
				String expected = FileUtils.read(requestFile, encoding);
				// Line endings are normalised to "\n" on both sides, so files saved with CRLF
				// still match.
				String canonicalExpected = StringUtils.replace(expected, "\r\n", "\n");
				String canonicalRequest = StringUtils.replace(request, "\r\n", "\n");
				if (xmlComparisons) {
					xmlTesting.matchXml("Unexpected request", canonicalExpected, canonicalRequest);
				}
				else {
					Assert.assertEquals("Unexpected request for " + requestFileName,
							canonicalExpected, canonicalRequest);
				}

				// Get the responses: the request file name from "request" on is
				// replaced with "response*".
				int requestIndex = requestFileName.lastIndexOf(REQUEST);
				Assert.assertTrue(requestIndex >= 0);
				File[] responseFiles = FileUtils.list(requestFileName.substring(0, requestIndex) + RESPONSE + "*",
						filenameComparator, false, false);
				return new FileContentsIterator(responseFiles);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				Assert.fail(ioe.toString());
				// Never reached, because Assert.fail always throws. It satisfies the compiler's
				// need for a return or throw.
				throw new RuntimeException("dummy");
			}
		}
		catch (AssertionFailedError ex) {
			// The failure is kept in a static field, so it is shared by all instances and survives
			// between test cases until firstException() clears it.
			if (assertionFailure == null) {
				assertionFailure = ex;
			} 
			throw ex;
		}
	}

	/**
	 * True once every request file has been consumed.
	 */
	public boolean isCloseRequest(String request) {
		return fileNo >= requestFiles.length;
	}

	public void firstException() throws AssertionFailedError {
		if (assertionFailure != null) {
			AssertionFailedError temp = assertionFailure;
			assertionFailure = null;
			throw temp;
		}
	}

	public void checkFinished() throws IOException {
		if (fileNo < requestFiles.length) {
			File requestFile = requestFiles[fileNo];
			Assert.fail("Not all requests received (" + requestFile.getPath() + "): "
					+ FileUtils.read(requestFile, encoding));
		}
	}
	// -- FileContentsIterator ---------------------------------------------

	/** Response is the contents of a file. */
	private class FileContentsIterator implements Iterator<String> {
		private File[] files;

		/** Index of the next response file to be processed. */
		int counter = 0;
		
		private FileContentsIterator(File[] files) {
			this.files = files;
		}

		public boolean hasNext() {
			return counter < files.length;
		}

		/**
		 * An unreadable file becomes an unchecked exception, because Iterator.next cannot throw
		 * IOException.
		 */
		public String next() {
			File file = files[counter++];
			try {
				return FileUtils.read(file, encoding);
			}
			catch (IOException ex) {
				db.out(ex, 3);
				throw new IllegalStateException("Failed to open \"" + file.getPath() + "\": " + ex.toString());
			}
		}

		/** Throws UnsupportedOperationException. */
		public void remove() {
			throw new UnsupportedOperationException("FileContentsIterator.remove()");
		}
	}

	static class NumericFilenameComparator implements Comparator<File> {

		public int compare(File object1, File object2) {
			String path1 = object1.getPath();
			String path2 = object2.getPath();
			// Identical paths are equal. This check runs before any prefix or suffix stripping.
			if (path1.equals(path2)) {
				return 0;
			}
			int len1 = path1.length();
			int len2 = path2.length();
			int startOffset;
			// Skips the common prefix of the two paths.
			for (startOffset = 0;
					startOffset < len1 && startOffset < len2
					&& path1.charAt(startOffset) == path2.charAt(startOffset);
					startOffset++)
				; // no op
			int endOffset;
			// Skips the common suffix, but never past the end of the prefix already matched.
			for (endOffset = 0;
					endOffset < len1 - startOffset && endOffset < len2 - startOffset
					&& path1.charAt(len1 - endOffset - 1) == path2.charAt(len2 - endOffset - 1);
					endOffset++)
				; // no op
			String remains1 = path1.substring(startOffset, len1 - endOffset);
			String remains2 = path2.substring(startOffset, len2 - endOffset);
			boolean isNum1 = isNumeric(remains1);
			boolean isNum2 = isNumeric(remains2);
			if (isNum1 && isNum2) {
				// make sure we respect any 0s
				if (len1 != len2) {
					// When both differing parts are numeric, the shorter path sorts first. "9-x"
					// comes before "10-x", and "010" comes after "10".
					return len1 - len2;
				}
				int num1 = toNum(remains1);
				int num2 = toNum(remains2);
				// Equal lengths compare by value. This is safe from overflow only for values well
				// below Integer.MAX_VALUE.
				return num1 - num2;
			}
			else {
				// If either differing part is not numeric, the comparison falls back to ordinary
				// path ordering.
				return object1.compareTo(object2);
			} 
		}

		/** Returns true if val contains only the characters 0 to 9, '-'
		 * or '.'. */
		private boolean isNumeric(String val) {
			for (int i = 0; i < val.length(); i++) {
				if ("0123456789-.".indexOf(val.charAt(i)) < 0) {
					return false;
				}
			}
			return true;
		}

		/** Returns the numeric value ignoring any characters that are not
		 * 0 to 9. */
		private int toNum(String val) {
			StringBuffer buf = new StringBuffer(val.length());
			for (int i = 0; i < val.length(); i++) {
				if ("0123456789".indexOf(val.charAt(i)) >= 0) {
					buf.append(val.charAt(i));
				}
			}
			if (buf.length() == 0) {
				return 0;
			}
			return Integer.parseInt(buf.toString());
		}
	}
}
