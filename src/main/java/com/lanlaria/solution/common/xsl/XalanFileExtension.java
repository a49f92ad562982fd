package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.Node;

/**
 * XSLT extension functions for listing, reading, writing, deleting, comparing and fetching files
 * and URLs, each able to record its request and response for a test case or replay them instead of
 * touching the file system.
 */
public class XalanFileExtension extends XalanBaseExtension
{
	//	Constants
	
	private static final String ASCENDING = "ascending";
	private static final String DESCENDING = "descending";
	
	/**
	 * Sequence values are matched in lower case against this list, so "Ascending" and "ASCENDING"
	 * are both accepted.
	 */
	private final static List<String> sequences = Collections.unmodifiableList(Arrays.asList(new String[]{ASCENDING, DESCENDING}));
	
	
	//	Instance Variables
	
	private Map<String,FileUtils.FileComparator> orders = new TreeMap<String,FileUtils.FileComparator>();
	
	
	//	Instance Methods
	
	/**
	 * Constructor
	 */
	public XalanFileExtension(XslUtils xslUtils)
	{
		super(xslUtils);
		
		orders.put("name", new FileUtils.FilenameComparator());
		orders.put("modified", new FileUtils.LastModifiedComparator());
		orders.put("size", new FileUtils.SizeComparator());
	}
	
	/**
	 * Returns a node containing zero or more file names
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return a node containing zero or more file names
	 */
	public Node list(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		String match = getStringAttribute(context, extElem, "match");
		if (match != null && match.trim().length() != 0)
		{
			// Get input parameters
			
			StringBuffer request = new StringBuffer("<").append(extElem.getTagName()).append(" match=\"").append(match).append("\"");
			
			String order = getStringAttribute(context, extElem, "order");
			if (order != null && order.trim().length() != 0) {
				request.append(" order=\"").append(order).append("\"");
			}
			else {
				order = "name";
			}
			// Order keys are matched in lower case, so "Name" and "NAME" are accepted, while the
			// original spelling is what gets echoed into the request and the metadata.
			if (!orders.containsKey(order.toLowerCase())) {
				throw new SolutionsTransformerException( getXslUtils(), "\"order\" attribute \"" + order + "\" not valid for " + extElem.getTagName() + " - valid values: " + orders.keySet(), extElem);
			}
			
			String sequence = getStringAttribute(context, extElem, "sequence");
			if (sequence != null && sequence.trim().length() != 0) {
				request.append(" sequence=\"").append(sequence).append("\"");
			}
			else {
				sequence = ASCENDING;
			}
			if (!sequences.contains(sequence.toLowerCase())) {
				throw new SolutionsTransformerException( getXslUtils(), "\"sequence\" attribute \"" + sequence + "\" not valid for " + extElem.getTagName() + " - valid values: " + sequences, extElem);
			}

			request.append("/>");

			// Get FileComparator
			
			FileUtils.FileComparator comparator = orders.get(order.toLowerCase());
			// The comparator instances live in the per-object map and are shared across calls, so
			// each call resets the direction; without this a prior "descending" call would leak
			// into the next one.
			comparator.setDescending(DESCENDING.equalsIgnoreCase(sequence));
			
			// Get time format
			
			String formatString = getStringAttribute(context, extElem, "time-format");
			SimpleDateFormat timeFormat = null;
			if (formatString != null && formatString.trim().length() > 0) {
				timeFormat = new SimpleDateFormat(formatString);
			}

			// Get include directories
			
			boolean includeDirectories = getBooleanAttribute(context, extElem, "include-directories", false);

			// Get recursive
			
			boolean recursive = getBooleanAttribute(context, extElem, "recursive", false);
			
			// Get any test case generator or player, and see if this request is being recorded or diverted
			
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

			String prefix = null;
			if (testCasePlayer != null || testCaseGenerator != null) {
				// The counter is drawn only when recording or replaying, so call numbering stays
				// aligned between a recorded run and its replay; adding an unconditional counter
				// call here would shift every later prefix.
				prefix = getXslUtils().counter("files",3) + "-file-list";
			}

			String result;
			
			try {
				// Perform file list - or divert to test case
				
				if (testCasePlayer != null) {
					debug("Diverting File list request to test case: " + prefix, 5);
					// In replay mode the file system is never touched; the recorded response is
					// returned in place of a fresh listing.
					result = responseTo(prefix,request.toString(),extElem);
				}
				else {
					if (testCaseGenerator != null) {
						// The request is saved before the listing runs, so a run that fails part
						// way still leaves the request on record.
						testCaseGenerator.save(prefix + "-request.txt", request.toString());
					}
					
					File[] files = FileUtils.list(match, comparator, includeDirectories, recursive);
					
					ObjectTreeNode filesNode = new ObjectTreeNode("files");
					filesNode.setMetadata("match", match);
					filesNode.setMetadata("order", order);
					filesNode.setMetadata("sequence", sequence);
					
					for (int i = 0; i < files.length; i++) {
						ObjectTreeNode fileNode = filesNode.addChild("file");
						fileNode.setBodyText(files[i].getPath());
						fileNode.setMetadata("size", String.valueOf(files[i].length()));
						fileNode.setMetadata("dir", files[i].isDirectory() ? "Y" : "N");
						long lastModified = files[i].lastModified();
						// Without a "time-format" the modified time is the raw millisecond value
						// from File.lastModified, for example "1700000000000".
						fileNode.setMetadata("modified", (timeFormat != null) ? timeFormat.format(new Date(lastModified)) : String.valueOf(lastModified));
					}
					
					result = new ObjectTreeXMLAdapter().toEscapedXML(filesNode);
					
					if (testCaseGenerator != null) {
						testCaseGenerator.save(prefix + "-response.txt", result);
					}
				}
			}
			catch (Exception ex) {
				// The prefix may be null here when no test case is active.
				throw recordFailure(ex, prefix, extElem);
			}
			
			// Return XML document as a node
			
			return toNode(result, extElem);
		}
		else 
			throw new SolutionsTransformerException( getXslUtils(), "\"match\" attribute must be specified for " + extElem.getTagName(), extElem);
	}
	

	/**
	 * Returns a node representing the contents of a file
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return a node representing the contents of a file
	 */
	public Object read(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		String name = getStringAttribute(context, extElem, "name");
		if (name != null && name.trim().length() != 0)
		{
			// Get any test case generator or player, and see if this request is being recorded or diverted
			
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

			String prefix = null;
			if (testCasePlayer != null || testCaseGenerator != null) {
				// The replayed stream is looked up by prefix plus the bare file name, so files
				// with the same name in different directories are told apart only by the counter.
				prefix = getXslUtils().counter("files",3) + "-file-read";
			}
			
			InputStream is = null;
			Object result;
				
			try {
				
				File file = new File(name);
				
				// Perform file read - or divert to test case
				
				if (testCasePlayer != null) {
					debug("Diverting File read request to test case: " + prefix, 5);
					is = testCasePlayer.read(prefix + "-" + file.getName()).getInputStream();
				}
				else {
					// Perform file read
					
					if (testCaseGenerator != null) {
						testCaseGenerator.save(prefix + "-" + file.getName(), file, true);
					}
					
					is = new FileInputStream(file);
				}
				
				// Return XML document as something - node if possible
				
				result = asOutput(context, extElem, is, null, "text");
			}
			catch (TransformerException ex) {
				// Rethrown as is so transformer errors raised while building the output keep their
				// own message instead of being wrapped.
				throw ex;
			}
			catch (Exception ex) {
				throw standardException(extElem, ex);
			}
			finally {
				// The stream is closed here whichever branch opened it; a failure to close is
				// logged rather than allowed to replace the result or the original exception.
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception ex) {
						Logger.log(ex);
					}
				}
			}
			
			return result;
		}
		else 
			throw new SolutionsTransformerException( getXslUtils(), "\"name\" attribute must be specified for " + extElem.getTagName(), extElem);
	}
	

	/**
	 * Writes the contents of a variable to a file
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return something representing the file contents 
	 */
	public Object write(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		String method = "text";
		
		String name = getStringAttribute(context, extElem, "name");
		if (name != null && name.trim().length() != 0)
		{
			// Get input parameters
			
			String encoding = getEncoding(context, extElem);
			
			boolean append = getBooleanAttribute(context, extElem, "append", false);

			// When false, the written file is not captured into the test case even while
			// recording.
			boolean testCapture = getBooleanAttribute(context, extElem, "test-capture", true);
			
			boolean createDirectory = getBooleanAttribute(context, extElem, "create-directory", true);
			
			// Get any test case generator or player, and see if this request is being recorded or diverted
			
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

			String prefix = null;
			if (testCasePlayer != null || testCaseGenerator != null) {
				prefix = getXslUtils().counter("files",3) + "-file-write";
			}
			
			FileOutputStream os = null;
			Writer writer = null;
			File file;
			
			try {
				
				file = new File(name);
				
				// A bare file name has no parent, so directory creation is skipped for it.
				if (createDirectory && file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				
				// Return the contents of any select/body
				
				os = new FileOutputStream(name, append);
				writer = new OutputStreamWriter(os, encoding);
				
				evaluateBodyOrSelect(context,extElem,writer,method);
	            
				// The writer is closed and cleared before the capture so the saved copy holds the
				// flushed content and the finally block does not close it a second time.
				writer.close();
				writer = null;

				// If generating test case, save capture of file
				
				if (testCaseGenerator != null && testCapture) {
					// Written files are captured after the write; the player branch does not exist
					// here, so during replay the file is still really written.
					testCaseGenerator.save(prefix + "-" + file.getName(), file, false);
				}
			}
			catch (Exception ex) {
				throw standardException(extElem, ex);
			}
			finally {
				if (writer != null) {
					try {
						writer.close();
					}
					catch (Exception ex) {
						Logger.log(ex);
					}
				}
				if (os != null) {
					try {
						os.close();
					}
					catch (Exception ex) {
						Logger.log(ex);
					}
				}
			}

			// Return XML document as something - node if possible
			
			return asOutput(context, extElem, file, encoding, method);
		}
		else 
			throw new SolutionsTransformerException( getXslUtils(), "\"name\" attribute must be specified for " + extElem.getTagName(), extElem);
	}
	

	/**
	 * Deletes a file, returns true if file deleted
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return true if file deleted
	 */
	public boolean delete(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		String name = getStringAttribute(context, extElem, "name");
		if (name != null && name.trim().length() != 0)
		{
			String prefix = null;
			try {
				// Get any test case generator or player, and see if this request is being recorded or diverted
				
				TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
				TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

				if (testCasePlayer != null || testCaseGenerator != null) {
					prefix = getXslUtils().counter("files",3) + "-file-delete";
				}

				// Save request just in case response is not received
				
				if (testCaseGenerator != null && testCasePlayer == null) {
					testCaseGenerator.save(prefix + "-request.txt", name);
				}

				boolean success;

				if (testCasePlayer != null) {
					debug("Diverting file delete to test case: " + prefix, 5);
					String response = responseTo(prefix, name, extElem);
					// Any response other than "true", ignoring case, reads as false, including a
					// missing response.
					success = new Boolean(response).booleanValue();
				}
				else {
					File file = new File(name);
					debug("Deleting file: " + file.getPath(),2);
					success = deleteFile(file);
					debug("Delete file - " + name + " - returned " + success, 5);
				}

				if (testCaseGenerator != null && testCasePlayer == null) {
					testCaseGenerator.save(prefix + "-response.txt", String.valueOf(success));
				}
				return success;
			}
			catch (Exception ex) {
				throw recordFailure(ex, prefix, extElem);
			}
		}
		else 
			throw new SolutionsTransformerException( getXslUtils(), "\"name\" attribute must be specified for " + extElem.getTagName(), extElem);
	}

	
	/**
	 * Check to see if two files are the same
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return true if the files are the same
	 */
	public boolean compare(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		boolean result;
		
		// Both names are required; a missing one fails before any test case counter is drawn.
		String file1 = getMandatoryStringAttribute(context, extElem, "file1");
		String file2 = getMandatoryStringAttribute(context, extElem, "file2");
		
		String encoding = getEncoding(context, extElem);
		
		String prefix = null;
		try {
			
			// Get any test case generator or player, and see if this request is being recorded or diverted
			
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

			String request = null;

			if (testCasePlayer != null || testCaseGenerator != null) {
				prefix = getXslUtils().counter("files",3) + "-file-compare";
				// The two names are joined with a newline to form a single request key for
				// recording and replay.
				request = file1 + "\n" + file2;
			}

			// Save request just in case response is not received
			
			if (testCaseGenerator != null && testCasePlayer == null) {
				testCaseGenerator.save(prefix + "-request.txt", request);
			}

			if (testCasePlayer != null) {
				debug("Diverting file delete to test case: " + prefix, 5);
				String response = responseTo(prefix, request, extElem);
				result = new Boolean(response).booleanValue();
			}
			else {
				// Unlike the replay branch, the response is saved only here, so a replay never
				// writes one.
				result = FileUtils.compare(file1, file2, encoding);

				if (testCaseGenerator != null) {
					testCaseGenerator.save(prefix + "-response.txt", String.valueOf(result));
				}
			}
			
			debug("file:compare - \"" + file1 + "\" and \"" + file2 + "\" are " + ((result == true) ? "the same" : "different"), 3);
			return result;
		}
		catch (Exception ex) {
			throw recordFailure(ex, prefix, extElem);
		}
	}


	/**
	 * Generates a temporary file name
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return a temporary file name
	 */
	public String temp(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		String prefix = getStringAttribute(context, extElem, "prefix", "temp");
		String extension = getStringAttribute(context, extElem, "extension", "xml");
		
		try {
			// The extension is given without its dot; "xml" becomes the suffix ".xml".
			return tempFile(prefix, "." + extension, context, extElem).getPath();
		}
		catch (Exception ex) {
			throw standardException(extElem, ex);
		}
	}

	
	/**
	 * Returns a node representing the contents of a URL
	 * 
	 * @param context processor context
	 * @param extElem extension element for this invocation
	 * @return a node representing the contents of a URL
	 */
	public Object url(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
	{
		String href = getStringAttribute(context, extElem, "href");
		if (href != null && href.trim().length() != 0)
		{
			String base = getStringAttribute(context, extElem, "base");
			
			// Get any test case generator or player, and see if this request is being recorded or diverted
			
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

			String prefix = null;
			if (testCasePlayer != null || testCaseGenerator != null) {
				// This counter uses the key "file" rather than "files", so URL reads are numbered
				// separately from the other operations here.
				prefix = getXslUtils().counter("file",3) + "-url";
			}

			InputStream is = null;
			Object result;
			
			try {
				URL baseUrl;
				
				if (base != null && base.trim().length() > 0) {
					baseUrl = new URL(base);
				}
				else {
					baseUrl = null;
				}
				URL url = new URL(baseUrl, href);
				
				// Perform URL read - or divert to test case
				
				if (testCasePlayer != null) {
					debug("Diverting URL read request to test case: " + prefix, 5);
					is = testCasePlayer.read(prefix + "-" + url.toExternalForm()).getInputStream();
				}
				else {
					debug("Reading URL: " + url,5);
					
					// Perform URL read
					
					if (testCaseGenerator != null) {
						// The URL is saved before it is opened for reading here, so the recorded
						// content comes from a separate fetch of the same address.
						testCaseGenerator.save(prefix + "-" + url.toExternalForm(), url);
					}
					
					is = url.openStream();
				}
				
				// Return XML document as something - node if possible
				
				result = asOutput(context, extElem, is, null, "text");
			}
			catch (TransformerException ex) {
				throw ex;
			}
			catch (Exception ex) {
				throw standardException(extElem, ex);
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
			
			return result;
		}
		else 
			throw new SolutionsTransformerException( getXslUtils(), "\"href\" attribute must be specified for " + extElem.getTagName(), extElem);
	}
}
