package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.net.ftp.FTPAdapter;
import com.lanlaria.net.ftp.FTPAdapterException;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.Node;

public class XalanFtpExtension extends XalanProtocolBase {

   /**
    * Open FTP adapters keyed by resource name, so later elements in the same transformation reuse
    * one connection per resource. Entries leave the map only in disconnect() or close().
    */
   private Map<String,FTPAdapter> ftps = new HashMap<>();


   public XalanFtpExtension(XslUtils xslUtils) {
      super(xslUtils);
   }

   /**
    * Method to connect to an ftp server using the "solutions:connect" element.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @return                             The empty string
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public String connect(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Checked by hand instead of through getMandatoryStringAttribute, so a blank value
      // (whitespace only) is rejected as well as a missing one.
      String resourceName = getStringAttribute(context, extElem, "resource");
      if (resourceName == null || resourceName.trim().length() == 0)
         throw new SolutionsTransformerException(getXslUtils(), "\"resource\" attribute must be specified for " + extElem.getTagName(), extElem);

      try {
         TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
         // While a test case is being replayed no connection is opened at all, so replay runs
         // without an FTP server.
         if (testCasePlayer != null)
            debug("Bypassing ftp connect (test case active)", 5);
         else
            getFtp(resourceName, context, extElem, false);
         return "";
      }
      catch (TransformerException ex) {
         throw ex;
      }
      catch (Exception ex) {
         throw new SolutionsTransformerException(getXslUtils(), "FTP connect failed - " + ex, extElem, ex);
      }
   }

   /**
    * Method to retrieve a file from an FTP server using the "solutions:get" element.
    * The retrieved file is returned as the result of this function.  Context node
    * and current node are both set to this document.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @return                             The document provided as the result of this element
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public Object get(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

      // Get variables
      String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
      String fileName = getMandatoryStringAttribute(context, extElem, "file");
      File contentFile = null;
      OutputStream fileOut = null;
      InputStream is = null;
      try {
         // Manage test case
         TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
         TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
         String prefix = null;
         // The prefix is only needed when recording or replaying. Taking the counter in the same
         // order on both runs makes a recorded file name such as "007-ftp-get-..." line up with
         // the replayed call.
         if (testCasePlayer != null || testCaseGenerator != null)
            prefix = getXslUtils().counter("protocols", 3) + "-ftp-get";

         // Requests are recorded only while generating, never during replay, so replay does not
         // overwrite the recording it reads from.
         if (testCaseGenerator != null && testCasePlayer == null)
            testCaseGenerator.save(prefix + "-request.txt", fileName);

         if (testCasePlayer != null) {
            debug("Diverting ftp request to test case: " + prefix, 5);
            is = testCasePlayer.read(prefix + "-" + fileName).getInputStream();
         }
         else {
            // Get FTP connection
            FTPAdapter ftp = getFtp(resourceName, context, extElem, true);

            // Execute command
            contentFile = tempFile("ftp-get", ".bin", context, extElem);
            // The download goes to a temporary file first, so the whole content exists locally
            // before asOutput reads it back.
            fileOut = new FileOutputStream(contentFile);
            debug("ftp-get from " + fileName, 5);
            boolean found = ftp.getFtpClient().retrieveFile(fileName, fileOut);
            // The stream is closed and cleared before the result is checked, so a failed transfer
            // still flushes it and the finally block does not close it twice.
            fileOut.close();
            fileOut = null;

            // Manage result
            if (!found) {
               // retrieveFile returns false on a negative server reply. The server's reply text is
               // put into the exception so the cause can be seen.
               String replyString = ftp.getFtpClient().getReplyString();
               throw new FTPAdapterException(4L, "FTP get failed - " + fileName + ": " + replyString, null);
            }

            // The downloaded content is saved under the same prefix-plus-file name that replay
            // reads.
            if (testCaseGenerator != null)
               testCaseGenerator.save(prefix + "-" + fileName, contentFile, true);
            is = new FileInputStream(contentFile);
         }

         // asOutput is called while the stream is still open. The finally block then closes the
         // stream and removes the temporary file.
         return asOutput(context, extElem, is, null, "text");
      }
      catch (TransformerException ex) {
         throw ex;
      }
      catch (Exception ex) {
         // All other failures, including I/O and FTPAdapterException, are wrapped, while
         // TransformerException is passed on unchanged above.
         throw standardException(extElem, ex);
      }
      finally {
         // Cleanup
         if (is != null)
            try {
               is.close();
            }
            catch (Exception ex) {
               Logger.log(ex);
            }
         // fileOut is non-null here only if an exception came before the explicit close.
         if (fileOut != null)
            try {
               fileOut.close();
            }
            catch (Exception ex) {
               Logger.log(ex);
            }
         // The temporary file is removed even when the transfer fails. Each cleanup step logs its
         // own failure so that the later steps still run.
         if (contentFile != null)
            try {
               tidyTempFile(contentFile);
            }
            catch (Exception ex) {
               Logger.log(ex);
            }
      }
   }

   /**
    * Method to transmit a file to an FTP server using the "solutions:put" element.
    * The transmitted file is returned as the result of this function.  Context node
    * and current node are both set to this document.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @return                             The document provided to the server
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public Object put(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
      // The body is serialised as text and the same method is used for the returned output.
      String method = "text";      // Filetype to send

      // Work variables
      File tempFile = null;
      Writer tempWriter = null;
      InputStream fileIn = null;

      // Retrieve variables
      String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
      String fileName = getMandatoryStringAttribute(context, extElem, "file");
      String encoding = getEncoding(context, extElem);

      try {
         // Extract the node map
         tempFile = tempFile("ftp-put", ".xml", context, extElem);
         debug("tempFile = " + tempFile.getPath(), 5);
         // The body is written with the element's encoding, and that same encoding is passed to
         // asOutput so the returned document is read back consistently.
         tempWriter = new OutputStreamWriter(new FileOutputStream(tempFile), encoding);
         evaluateBodyOrSelect(context, extElem, tempWriter, method);
         // The writer must be closed before the file is recorded or uploaded, or the buffered body
         // content would be missing from it.
         tempWriter.close();
         tempWriter = null;

         // Manage test case
         TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
         TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
         String prefix = null;
         if (testCasePlayer != null || testCaseGenerator != null)
            prefix = getXslUtils().counter("protocols", 3) + "-ftp-put";

         // Unlike get, the sent content is recorded even while replaying, because it is produced
         // locally by the stylesheet.
         if (testCaseGenerator != null)  // keep file for test case file
            testCaseGenerator.save(prefix + "-" + fileName, tempFile, true);

         // During replay nothing is uploaded, but the locally produced file is still returned as
         // the result.
         if (testCasePlayer != null)
            debug("Omitting ftp put request - " + fileName, 5);

         else {

            // Transmit the file
            debug("ftp-put to " + fileName, 5);
            FTPAdapter ftp = getFtp(resourceName, context, extElem, true);
            // The upload reads the file again from disk, so the content sent is exactly the
            // content that was recorded.
            fileIn = new FileInputStream(tempFile);
            boolean success = ftp.getFtpClient().storeFile(fileName, fileIn);
            fileIn.close();
            fileIn = null;
            if (!success) {
               String replyString = ftp.getFtpClient().getReplyString();
               throw new FTPAdapterException(4L, "FTP put failed - " + fileName + ": " + replyString, null);
            }
         }

         // The result is the content that was sent, not any response from the server.
         return asOutput(context, extElem, tempFile, encoding, method);
      }
      catch (TransformerException ex) {
         throw ex;
      }
      catch (Exception ex) {
         throw standardException(extElem, ex);
      }
      finally {

         // Cleanup
         if (fileIn != null)
            try {
               fileIn.close();
            }
            catch (Exception ex) {
               Logger.log(ex);
            }
         if (tempWriter != null)
            try {
               tempWriter.close();
            }
            catch (Exception ex) {
               Logger.log(ex);
            }
         if (tempFile != null)
            try {
               tidyTempFile(tempFile);
            }
            catch (Exception ex) {
               Logger.log(ex);
            }
      }
   }

   /**
    * Method to delete a file on an FTP server using the "solutions:delete" element.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @return                             true if the file was successfully deleted
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public boolean delete(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
      String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
      String fileName = getMandatoryStringAttribute(context, extElem, "file");

      String prefix = null;
      try {
         TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
         TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

         if (testCasePlayer != null || testCaseGenerator != null)
            prefix = getXslUtils().counter("protocols", 3) + "-ftp-delete";

         if (testCaseGenerator != null && testCasePlayer == null)
            testCaseGenerator.save(prefix + "-request.txt", fileName);

         boolean success;
         if (testCasePlayer != null) {
            debug("Diverting ftp delete to test case: " + prefix, 5);
            String response = responseTo(prefix, fileName, extElem);
            // A recorded response that is not "true" (case-insensitive) reads back as false, not
            // as an error.
            success = new Boolean(response).booleanValue();
         }
         else {
            FTPAdapter ftp = getFtp(resourceName, context, extElem, true);
            debug("ftp-delete - " + fileName, 5);
            // A failed delete returns false instead of throwing. The server's reply is logged only
            // at debug level 2.
            success = ftp.getFtpClient().deleteFile(fileName);
            debug("ftp-delete - " + fileName + " - returned " + success, 5);
            debug("ftp-delete - " + fileName + ": " + ftp.getFtpClient().getReplyString(), 2);
         }

         // The recorded response is the same boolean string that replay parses.
         if (testCaseGenerator != null && testCasePlayer == null)
            testCaseGenerator.save(prefix + "-response.txt", String.valueOf(success));

         return success;
      }
      catch (Exception ex) {
         // recordFailure receives a null prefix when no test case is active.
         throw recordFailure(ex, prefix, extElem);
      }
   }

   /**
    * Method to send an arbitrary ftp command to an FTP server using the
    * "solutions:command" element.  If a "command" attribute is specified,
    * it will be used as the first word of the command string to send.
    * A command in the element body will be appended to the command
    * (with a space) to form a command string.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @return                             the response to the command
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public Object command(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
      String resourceName = getStringAttribute(context, extElem, "resource");
      if (resourceName == null || resourceName.trim().length() == 0)
         throw new SolutionsTransformerException(getXslUtils(), "\"resource\" attribute must be specified for " + extElem.getTagName(), extElem);

      // Get variables
      String commandName = getStringAttribute(context, extElem, "command");
      String content = evaluateBodyOrSelect(context, extElem, "text");
      StringBuffer commandBuf = new StringBuffer();
      // Aliases are matched case-insensitively and swapped for FTP verbs: mkdir becomes MKD, rmdir
      // becomes RMD, cd becomes CWD and quote becomes SITE. Any other name is sent unchanged.
      if (commandName != null && commandName.trim().length() > 0) {
         // Map synonym commands
         if ("mkdir".equalsIgnoreCase(commandName))
            commandName = "MKD";
         else if ("rmdir".equalsIgnoreCase(commandName))
            commandName = "RMD";
         else if ("cd".equalsIgnoreCase(commandName))
            commandName = "CWD";
         else if ("quote".equalsIgnoreCase(commandName))
            commandName = "SITE";
         commandBuf.append(commandName);
      }
      // The body is added after a single space. With no command attribute, the body alone is the
      // whole command. For example command="cd" with body "/in" sends "CWD /in".
      if (content != null && content.trim().length() > 0) {
         if (commandBuf.length() > 0)
            commandBuf.append(' ');
         commandBuf.append(content);
      }
      String command = commandBuf.toString();

      // Get other variables
      String returnType = getStringAttribute(context, extElem, "return-type", "fail");

      String prefix = null;
      int result;
      String replyString;
      boolean success;
      try {
         TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
         TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

         if (testCasePlayer != null || testCaseGenerator != null)
            prefix = getXslUtils().counter("protocols", 3) + "-ftp-command";

         if (testCaseGenerator != null && testCasePlayer == null)
            testCaseGenerator.save(prefix + "-request.txt", command);

         if (testCasePlayer != null) {
            // Get result from test case
            debug("Diverting ftp delete to test case: " + prefix, 5);
            String response = responseTo(prefix, command, extElem);
            // A recorded response has the reply code on its first line and the reply text after
            // it, which matches the format saved when recording. A non-numeric first line makes
            // parseInt throw.
            int newlineIndex = response.indexOf('\n');
            result = Integer.parseInt(newlineIndex >= 0 ? response.substring(0, newlineIndex) : response);
            replyString = newlineIndex >= 0 ? response.substring(newlineIndex + 1) : "";
         }
         else {
            FTPAdapter ftp = getFtp(resourceName, context, extElem, true);
            debug("ftp-command - " + command, 5);
            result = ftp.getFtpClient().sendCommand(command);
            replyString = ftp.getFtpClient().getReplyString();
         }

         // Only 2xx codes count as success, so 1xx and 3xx replies are treated as failures.
         success = FTPReply.isPositiveCompletion(result);
         debug("ftp-command - " + command + " - returned " + result + " (" + success + ")", 5);
         debug("ftp-command - " + command + ": " + replyString, 2);

         if (testCaseGenerator != null && testCasePlayer == null)
            testCaseGenerator.save(prefix + "-response.txt", String.valueOf(result) + '\n' + replyString);

         // The startsWith check here is case-sensitive, because returnType is lower-cased only
         // after this point. "FAIL" therefore does not throw here, but it is still accepted as
         // boolean below.
         if (!success && returnType.startsWith("fail"))
            throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() + "> failed - " + result + ": " + replyString, extElem);
      }
      catch (Exception ex) {
         throw recordFailure(ex, prefix, extElem);
      }

      // Return value
      returnType = returnType.toLowerCase();
      // Matching is by prefix, so "boolean", "int" and "string" are all accepted.
      if (returnType.startsWith("fail") || returnType.startsWith("bool"))
         return new Boolean(success);
      else if (returnType.startsWith("int"))
         return new Integer(result);
      else if (returnType.startsWith("str"))
         return replyString;
      else
         throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() + " return-type=\"" + returnType + "\"> - invalid return type.  Valid values = boolean, integer, string, fail", extElem);

   }

   /**
    * Method to list files from an ftp server using the "solutions:dir" element.
    * <p>
    * The list of files and directories in the given directory are returned in an XML tree as follows:
    * <pre>
    *    &lt;files&gt;
    *       &lt;file size="" dir="Y|N" modified=""&gt;name&lt;/file&gt;
    *       &lt;file size="" dir="Y|N" modified=""&gt;name&lt;/file&gt;
    *       .
    *       .
    *       &lt;file size="" dir="Y|N" modified=""&gt;name&lt;/file&gt;
    *    &lt;/files&gt;
    * </pre>
    * If the data given in an attribute uses entities, the entity reference will be escaped
    * by exchanging the "&amp;" for a "~&amp;".  If the entity includes numeric
    * entity references, the digits will be exchanged with "~" followed by the
    * digit.  E.g. "My«Title" becomes "My~&amp;171;Title".  Time values may be returned
    * in one of two formats depending on whether "time-format" is specified.  If
    * "time-format" is specified, the format string must conform to the patterns used
    * with the DateFormat class in Java.  If specified, the "time-format" defines the
    * precision of dates returned (e.g. include only year if only year is included in
    * the time-format string).  If "time-format" is not specified, the time is reported
    * as the number of milliseconds since the epoch.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @return                             The document provided as the result of this element
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public Node dir(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
      String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
      String dir = getStringAttribute(context, extElem, "dir");
      String formatString = getStringAttribute(context, extElem, "time-format");
      SimpleDateFormat timeFormat = null;
      // The pattern is checked when the SimpleDateFormat is built, so an invalid time-format fails
      // before any connection is made.
      if (formatString != null && formatString.trim().length() > 0)
         timeFormat = new SimpleDateFormat(formatString);

      String prefix = null;
      String result;
      try {

         TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
         TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

         if (testCasePlayer != null || testCaseGenerator != null)
            prefix = getXslUtils().counter("protocols", 3) + "-ftp-dir";

         if (testCaseGenerator != null && testCasePlayer == null)
            testCaseGenerator.save(prefix + "-request.txt", dir != null ? dir : "");

         if (testCasePlayer != null) {
            // Remap from test case
            debug("Diverting ftp request to test case: " + prefix, 5);
            // The replayed response is the escaped XML saved when recording, keyed by the requested
            // directory, with "" for null.
            result = responseTo(prefix, (dir != null ? dir : ""), extElem);
         }
         else {
            // Remap from FTP
            FTPAdapter ftp = getFtp(resourceName, context, extElem, true);

            // Execute command
            debug("ftp-list - " + dir, 5);
            FTPFile[] files = ftp.listFiles(dir);
            // A null listing is treated as an empty directory and produces an empty files element.
            int fileCount = files != null ? files.length : 0;
            debug("ftp-list found " + fileCount + " files", 5);

            // Remap to XML
            ObjectTreeNode filesNode = new ObjectTreeNode("files");
            for (int i = 0; i<fileCount; ++i) {
               ObjectTreeNode fileNode = filesNode.addChild("file");
               assert files != null;
               fileNode.setBodyText(files[i].getName());
               fileNode.setMetadata("size", String.valueOf(files[i].getSize()));
               fileNode.setMetadata("dir", files[i].isDirectory() ? "Y" : "N");
               // An entry whose timestamp could not be parsed gets an empty modified value.
               // Without a time-format, the value written is epoch milliseconds.
               Date timestamp = files[i].getTimestamp() != null ? files[i].getTimestamp().getTime() : null;
               fileNode.setMetadata("modified", timestamp == null ? "" : timeFormat != null ? timeFormat.format(timestamp) : String.valueOf(timestamp.getTime()));
            }

            // Convert to string for result
            result = new ObjectTreeXMLAdapter().toEscapedXML(filesNode);
            if (testCaseGenerator != null)
               testCaseGenerator.save(prefix + "-response.txt", result);
         }
      }
      catch (Exception ex) {
         throw recordFailure(ex, prefix, extElem);
      }

      return toNode(result, extElem);
   }

   /**
    * Method to disconnect from an FTP server using the "solutions:disconnect" element.
    *
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @throws javax.xml.transform.TransformerException
    *                                     if an error occurs during transformation
    */
   public void disconnect(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
      String resourceName = getStringAttribute(context, extElem, "resource");
      if (resourceName == null || resourceName.trim().length() == 0)
         throw new SolutionsTransformerException(getXslUtils(), "\"resource\" attribute must be specified for " + extElem.getTagName(), extElem);

      try {
         // Disconnecting a resource that was never used, or was already disconnected, does
         // nothing.
         FTPAdapter ftp = ftps.get(resourceName);
         if (ftp != null) {
            // Close FTP connection
            ftp.close();
            // The entry is removed only after close succeeds. If close throws, the adapter stays
            // cached.
            ftps.remove(resourceName);
         }
      }
      catch (Exception ex) {
         throw standardException(extElem, ex);
      }
   }

   /**
    * Retrieve an FTP connection (connecting to the remote resource if necessary).
    *
    * @param  resourceName             The resource name to use
    * @param  context                     The current processor context
    * @param  extElem                     The current element
    * @param  connect                     Whether to connect to the resource as part of the request
    * @return                             The ftp object
    */
   private FTPAdapter getFtp(String resourceName, XSLProcessorContext context, ElemExtensionCall extElem, boolean connect) throws TransformerException, SafeException, IOException {
      // Get FTP connection
      FTPAdapter ftp = ftps.get(resourceName);
      // The resource is translated only when the adapter is first created. Later calls reuse it
      // and ignore any changes to the resource.
      if (ftp == null) {
         Resource resource = getXslUtils().getResource(resourceName);

         prepareResource(resource);

         // Translate TELNET username/password to resource attribute names
         String user = (String)CallUtils.getResourceParameter(resource, "TELNETUSERNAME", null);
         if (user != null && user.trim().length() > 0)
            CallUtils.setResourceParameter(resource, "user", String.class.getName(), user);
         String pass = (String)CallUtils.getResourceParameter(resource, "TELNETPASSWORD", null);
         if (pass != null && pass.trim().length() > 0)
            CallUtils.setResourceParameter(resource, "pass", String.class.getName(), pass);

         // Translate FTP username/password to resource attribute names
         user = (String)CallUtils.getResourceParameter(resource, "FTPUSERNAME", null);
         if (user != null && user.trim().length() > 0)
            CallUtils.setResourceParameter(resource, "user", String.class.getName(), user);
         pass = (String)CallUtils.getResourceParameter(resource, "FTPPASSWORD", null);
         if (pass != null && pass.trim().length() > 0)
            CallUtils.setResourceParameter(resource, "pass", String.class.getName(), pass);

         debug("FTP to " + resource.getResourceName() + " as " + CallUtils.getResourceParameter(resource, "user", null), 5);
         ftp = new FTPAdapter(resource);
         ftps.put(resourceName, ftp);
      }

      // getFtpClient() is called here for its side effect of connecting the adapter when needed.
      // The returned client is not used.
      if (connect)
         ftp.getFtpClient();

      // Set file type (EBCDIC, ASCII, BINARY or LOCAL)
      int fileType = FTPClient.BINARY_FILE_TYPE;
      // The type attribute is read on every call, so each element sets its own transfer mode.
      // Binary is the default, even when an earlier call chose a different mode.
      String fileTypeAtt = getStringAttribute(context, extElem, "type");
      if (fileTypeAtt != null && fileTypeAtt.trim().length() > 0) {
         String fileTypeVal = fileTypeAtt.toLowerCase();
         // Only the first three letters count, case-insensitively, so "Binary", "bin" and "binXYZ"
         // all choose binary.
         if (fileTypeVal.length() > 3)
            fileTypeVal = fileTypeVal.substring(0, 3);
         if ("bin".equals(fileTypeVal))
            fileType = FTPClient.BINARY_FILE_TYPE;
         else if ("asc".equals(fileTypeVal))
            fileType = FTPClient.ASCII_FILE_TYPE;
         else if ("ebc".equals(fileTypeVal))
            fileType = FTPClient.EBCDIC_FILE_TYPE;
         else if ("loc".equals(fileTypeVal))
            fileType = FTPClient.LOCAL_FILE_TYPE;
         else
            throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() + " type=\"" + fileTypeAtt + "\"> - invalid file type.  Valid values = BINARY, ASCII, EBCDIC, LOCAL", extElem);
      }
      // This runs even when connect is false, so a connect element also reaches the client here.
      ftp.getFtpClient().setFileType(fileType);

      return ftp;
   }

   /**
    * Disconnect from connected resources, and terminate any background threads used by this adapter.
    * @exception TransformerException  if the session termination fails.
    */
   @Override
   public void close() throws TransformerException {

      Iterator<FTPAdapter> iter = ftps.values().iterator();
      while (iter.hasNext()) {
         FTPAdapter ftp = iter.next();
         try {
            ftp.close();
         }
         catch (Exception ex) {
            Logger.log(ex);
         }
         // Each adapter is removed whether or not its close threw, so one failing connection does
         // not stop the others from being closed.
         iter.remove();
      }

      // The base class is closed last, after every FTP adapter has been closed.
      super.close();
   }

}
