package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.UploadListener;
import com.lanlaria.solution.common.xml.DeferredUpload;
import com.lanlaria.solution.common.xml.UploadTidyFilter;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;
import com.lanlaria.solution.functions.Publisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.OutputProperties;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.SAXException;

public class XalanUploadExtension extends XalanBaseExtension {
  /* Possible values of the "jms" attribute used with upload extensions */
  /** jms-parameter */
  public static final String JMS_PARAMETER = "jms-parameter";

  /** not-replay */
  public static final String NOT_REPLAY = "not-replay";

  private Publisher m_publisher;
  private DeferredUpload m_deferredUpload;

  /**
   * Constructs a XalanUploadExtension object.
   *
   * @param xslUtils xslUtils object
   */
  public XalanUploadExtension(XslUtils xslUtils) {
    super(xslUtils);
  }

  /**
   * <p>Pass the inline content directly to the JMS queue for uploading.</p>
   *
   * @param context Xalan's XSLProcessorContext object
   * @param extElem this extension call as Xalan's ElemExtensionCall object
   * @exception TransformerException
   */
  public void publish(
      XSLProcessorContext context,
      ElemExtensionCall extElem) throws TransformerException {
    String messageID = getMessageID(context, extElem);
    long delayMillis = getLongAttribute(context, extElem, "delay-millis", 0);
    Object content;
    if (delayMillis <= 0) {
      content = evaluateBodyOrSelect(context, extElem, "xml");
    } else {
      content = evaluateStringAttribute(context, extElem, "select");
      // An absent or blank "select" falls back to the element body, which is parsed into an object
      // tree through a SAX adapter.
      if (content == null || ((String) content).trim().length() == 0) {
        ObjectTreeXMLAdapter xmlAdapter = new ObjectTreeXMLAdapter();
        // The adapter is reset before use so getLastRoot returns only the root built by this body.
        xmlAdapter.reset();
        evaluateBody(context, extElem, new SAXResult(xmlAdapter), "xml");
        content = xmlAdapter.getLastRoot();
      }
    }
    try {
      send(context, extElem, messageID, content);
    } catch (TransformerException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SolutionsTransformerException(
          getXslUtils(), "Failed to publish upload: " + ex.toString(), extElem, ex);
    }
  }

  private String getMessageID(
      XSLProcessorContext context,
      ElemExtensionCall extElem) throws TransformerException {
    String messageID = getStringAttribute(context, extElem, "message-id");
    /* If the message-id attribute wasn't specified, use the request name */
    if (messageID == null || messageID.trim().length() == 0) {
      messageID = (String) getXslUtils().getParameter("REQUEST_NAME", "xsl");
    }
    return messageID;
  }

  /**
   * <p>Transform the given input, then pass the result directly to the JMS queue for uploading.</p>
   *
   * <p>The <i>href</i> attribute of this extension points to one or more
   * transform XSL documents, separated by ",", ";" or ":". If more than one
   * is specified, the input will be chained through these transforms in order.
   *
   * <p>By default, each transform but the last is spooled to a temp file.
   * With pipelining="yes", all the transforms are run as a single pipeline.
   * Unless tidy="no" is specified, the output of the last transform is passed
   * through an upload tidy filter.</p>
   *
   * <p>The <i>message-id</i> attribute allows specifying the message id for the
   * upload action. If not specified, the request name will be used.</p>
   *
   * @param context Xalan's XSLProcessorContext object
   * @param extElem this extension call as Xalan's ElemExtensionCall object
   * @exception TransformerException
   */
  public void publishtransform(
      XSLProcessorContext context,
      ElemExtensionCall extElem) throws TransformerException {
    String href = getStringAttribute(context, extElem, "href");
    if (href == null || href.trim().length() == 0) {
      throw new SolutionsTransformerException(getXslUtils(),
        "\"href\" attribute must be specified for " + extElem.getTagName(), extElem);
    }
    // Any of ',', ';' or ':' separates transforms, so "a.xsl;b.xsl" yields two hrefs run in that
    // order.
    String[] hrefs = StringUtils.split(href, ",;:");

    String messageID = getMessageID(context, extElem);
    String method = getOutputMethod(context, extElem, "xml");
    boolean pipelining = getBooleanAttribute(context, extElem, "pipelining", false);
    boolean tidy = getBooleanAttribute(context, extElem, "tidy", true);
    long delayMillis = getLongAttribute(context, extElem, "delay-millis", 0);

    long before = System.currentTimeMillis();
    File tempFileSource = null;
    Writer sourceWriter = null;
    File tempFileTransformed = null;
    InputStream transformedInput = null;
    try {
      tempFileSource = tempFile("UploadTempSource", ".xml", context, extElem);
      debug("tempFileSource = " + tempFileSource.getPath(), 5);
      sourceWriter = new OutputStreamWriter(
          new FileOutputStream(tempFileSource), getEncoding(context, extElem));
      evaluateBodyOrSelect(context, extElem, sourceWriter, method);
      // The writer is closed before the file is read as a transform source so that all buffered
      // output reaches the file. Nulling it stops the finally block from closing it a second time.
      sourceWriter.close();
      sourceWriter = null;
      debug("evaluateBodyOrSelect: " + (System.currentTimeMillis() - before), 5);

      /* Optionally capture the source data */
      String captureName = getStringAttribute(context, extElem, "capture");
      if (captureName != null && captureName.trim().length() > 0) {
        capture(captureName, method, tempFileSource, extElem);
      }

      before = System.currentTimeMillis();
      // With n hrefs, the first n-1 run here, each reading the previous temp file and writing a
      // new one. For example, three hrefs give UploadTempInter0 and UploadTempInter1 before the
      // last transform.
      if (! pipelining) {
        /* Do the transforms individually */

        /* Do each of the first transforms and spool to a temp file */
        for (int t = 0; t < hrefs.length - 1; t++) {
          File tempFileIntermediate = tempFile("UploadTempInter" + t, ".xml", context, extElem);
          FileOutputStream tempFileIntermediateOutput = null;
          try {
            tempFileIntermediateOutput = new FileOutputStream(tempFileIntermediate);
            getXslUtils().transformInternal(new StreamSource(tempFileSource), hrefs[t], null,
              new StreamResult(tempFileIntermediateOutput), null);

          } finally {
            if (tempFileIntermediateOutput != null) {
              try {
                tempFileIntermediateOutput.close();
              } catch (Exception ex) {
                Logger.log(ex);
              }
            }
          }
          // Each consumed input file is removed as soon as its successor exists. Reassigning
          // tempFileSource leaves the finally block responsible for only the newest file.
          tidyTempFile(tempFileSource);
          tempFileSource = tempFileIntermediate;
        }
      }

      /* Do the last transform and spool to a temp file */
      tempFileTransformed = tempFile("UploadTempTransformed", ".xml", context, extElem);
      debug("tempFileTransformed = " + tempFileTransformed.getPath(), 5);

      ObjectTreeXMLAdapter xmlAdapter = null;
      final Result result;
      // A delayed upload always collects into an object tree, whatever tidy says, because send
      // cannot delay zipped bytes.
      if (delayMillis > 0) {
        xmlAdapter = new ObjectTreeXMLAdapter();
        xmlAdapter.reset();
        result = new SAXResult(xmlAdapter);
      } else if (tidy) {
        StreamResult streamResult;

        /* Make a copy of the current output settings */
        OutputProperties outputProperties = new OutputProperties(
            context.getTransformer().getOutputProperties());
        outputProperties.setProperty("method", "xml");
        setOutputProperties(context, extElem, outputProperties);
          /* Apply attributes from this element */
        TransformerImpl transf = context.getTransformer();

        /* Serialize to the temp file through a SAX handler */
        streamResult = new StreamResult(tempFileTransformed);
        streamResult.setSystemId(tempFileTransformed.getPath());
        SerializationHandler sh
          = transf.createSerializationHandler(streamResult, outputProperties);
        // Escaping is turned on explicitly so that text passed through the tidy filter is
        // serialized as escaped XML.
        sh.setEscaping(true);

        /* Pass the output through the upload tidy filter */
        UploadTidyFilter uploadTidyFilter = new UploadTidyFilter(sh);
        result = new SAXResult(uploadTidyFilter);
      } else {
        /* Tidy not specified */
        result = new StreamResult(tempFileTransformed);
      }
      // Pipelining hands every href to one call. Without it, only the last href is left to run
      // here.
      if (pipelining) {
        getXslUtils().transformInternal(new StreamSource(tempFileSource), hrefs, null, result, null);
      } else {
        getXslUtils().transformInternal(new StreamSource(tempFileSource),
          hrefs[hrefs.length - 1], null, result, null);
      }
      debug("<" + extElem.getTagName() + "> transformInternal: "
        + (System.currentTimeMillis() - before), 5);

      boolean zip = getBooleanAttribute(context, extElem, "allow-direct-zip", true);
      // Zipping needs both the element attribute and the JMS_ZIP parameter, and each defaults to
      // yes.
      if (zip) {
        zip = CallUtils.getYesNoParameter(getXslUtils().getParameters(), "JMS_ZIP", true);
      }
      Object data;
      // An object tree from a delayed upload is sent as it is and never zipped.
      if (xmlAdapter != null) {
        /* If we were transforming to an object tree, get it now */
        data = xmlAdapter.getLastRoot();
      } else if (zip && delayMillis <= 0) {
        // The file length is used only as the buffer's starting size. Compressed output is usually
        // smaller, so the buffer rarely grows.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) tempFileTransformed.length());
        Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream dos = new DeflaterOutputStream(bos, compressor);
        transformedInput = new FileInputStream(tempFileTransformed);
        byte[] buf = new byte[65536];
        int read;
        while ((read = transformedInput.read(buf)) >= 0) {
          dos.write(buf, 0, read);
        }
        // Closing the deflater stream finishes the compressed data. toByteArray must not be called
        // before this, or the output is truncated.
        dos.close();
        transformedInput.close();
        transformedInput = null;

        /* If test case capture, do it now */
        TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
        // The zipped path skips send's own capture and listener steps, which handle only
        // non-byte[] content, so the test case and listener are served here from the uncompressed
        // file.
        if (testCaseGenerator != null) {
          transformedInput = new FileInputStream(tempFileTransformed);
          testCaseGenerator.save(
              "upload-" + messageID + "-"
                + testCaseGenerator.counter("upload", 3) + ".xml",
              tempFileTransformed, false);
          transformedInput.close();
          transformedInput = null;
        }

        /* Notify the upload listener, if any */
        UploadListener uploadListener = getXslUtils().getUploadListener();
        if (uploadListener != null) {
          uploadListener.uploadPublished(messageID,
              FileUtils.read(tempFileTransformed, getEncoding(context, extElem)));
        }

        byte[] zipped = bos.toByteArray();
        debug("Message zipped from " + tempFileTransformed.length() + " bytes to "
          + zipped.length + " bytes", 2);
        data = zipped;
      } else {
        // Unzipped text is read back with the same encoding the body was written in.
        data = FileUtils.read(tempFileTransformed, getEncoding(context, extElem));
      }
      send(context, extElem, messageID, data);

    } catch (TransformerException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SolutionsTransformerException(getXslUtils(),
        "Failed to publish transform: " + ex.toString(), extElem, ex);
    } finally {
      // Every cleanup step logs and swallows its own failure, so one failed close or delete does
      // not stop the rest or hide the original exception.
      if (sourceWriter != null) {
        try {
          sourceWriter.close();
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
      if (tempFileSource != null) {
        try {
          tidyTempFile(tempFileSource);
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
      if (transformedInput != null) {
        try {
          transformedInput.close();
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
      if (tempFileTransformed != null) {
        try {
          tidyTempFile(tempFileTransformed);
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
    }
  }

  private void send(
      XSLProcessorContext context,
      ElemExtensionCall extElem,
      String messageID,
      Object content) throws TransformerException, IOException, NamingException, JMSException,
          ParserConfigurationException, SAXException, XmlParseException {
    long delayMillis = getLongAttribute(context, extElem, "delay-millis", 0);
    /* Work out the test case file name before sending */
    TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
    String testCaseFile = null;
    // byte[] content is skipped here because publishtransform has already captured and notified
    // for it. testCaseFile then stays null.
    if (! (content instanceof byte[])) {
      testCaseFile = "upload-" + messageID + "-"
          + getXslUtils().counter("upload", 3) + ".xml";

      /* If test case capture, do it now */
      final UploadListener uploadListener = getXslUtils().getUploadListener();
      if (content instanceof String) {
        if (testCaseGenerator != null) {
          testCaseGenerator.save(testCaseFile, content.toString());
        }

        /* Notify the upload listener, unless the upload is delayed */
        if (uploadListener != null) {
          if (delayMillis <= 0) {
            uploadListener.uploadPublished(messageID, (String) content);
          }
        }
      } else if (content instanceof ObjectTreeNode) {
        // The object tree is serialized only when something will consume the XML: a test case
        // generator, or a listener on an undelayed upload.
        if (testCaseGenerator != null || uploadListener != null && delayMillis <= 0) {
          String xml = new ObjectTreeXMLAdapter().toEscapedXML((ObjectTreeNode) content);
          if (testCaseGenerator != null) {
            testCaseGenerator.save(testCaseFile, xml);
          }

          /* Notify the upload listener, unless the upload is delayed */
          if (uploadListener != null && delayMillis <= 0) {
            uploadListener.uploadPublished(messageID, xml);
          }
        }
      } else {
        // Only String, ObjectTreeNode and byte[] are accepted as content.
        throw new IllegalStateException("Expecting String, ObjectTreeNode or byte[] for upload data");
      }
    }

    boolean jms = getJMSAttribute(this, context, extElem);

    // keep-connection defaults to true, so one Publisher is reused across calls until close().
    // Setting it to false creates a fresh Publisher per call that is never stored.
    boolean keepConnection =
        getBooleanAttribute(context, extElem, "keep-connection", true);
    String uploadID = Integer.toString(getXslUtils().getCallID());
    Publisher publisher = null;
    if (keepConnection) {
      /* If keeping connection, try to use what's already here */
      publisher = m_publisher;
    }
    if (publisher == null) {
      publisher = new Publisher(getDebug());
      publisher.setTestCaseGenerator(testCaseGenerator);
      if (keepConnection) {
        m_publisher = publisher;
      }
    }
    /* When keeping the connection, connect now if not yet connected */
    if (jms && keepConnection && ! publisher.isConnected()) {
      publisher.connect(getXslUtils().getParameters());
    }

    if (delayMillis > 0) {
      // The deferred uploader is created lazily and shared by every delayed upload on this
      // extension until close().
      if (m_deferredUpload == null) {
        m_deferredUpload = new DeferredUpload(getDebug(), getXslUtils().getUploadListener());
      }
      if (content instanceof ObjectTreeNode) {
        m_deferredUpload.deferUpload((ObjectTreeNode) content, delayMillis, getDebug(),
            publisher, jms, messageID, testCaseFile, uploadID, getXslUtils().getParameters());
      } else if (content instanceof String) {
        m_deferredUpload.deferUpload((String) content, delayMillis, getDebug(),
            publisher, jms, messageID, testCaseFile, uploadID, getXslUtils().getParameters());
      } else {
        // Zipped bytes cannot be delayed.
        throw new IllegalStateException("Attempt to delay an already zipped upload - not supported");
      }
    } else {
      publisher.publishUpload(
          content, new Boolean(jms), messageID, uploadID, getXslUtils().getParameters());
    }
  }

  /**
   * @see com.lanlaria.solution.common.xsl.XalanBaseExtension#close()
   */
  @Override
  public void close() throws TransformerException {
    // Deferred uploads are closed before the publisher is disconnected, because they may hold a
    // reference to the kept publisher.
    if (m_deferredUpload != null) {
      m_deferredUpload.close();
      m_deferredUpload = null;
    }
    if (m_publisher != null) {
      m_publisher.disconnect();
      m_publisher = null;
    }
    super.close();
  }

  /**
   * Return the jms parameter for upload extensions.
   */
  /* package */ static boolean getJMSAttribute(
      XalanBaseExtension xalanExtension,
      XSLProcessorContext context,
      ElemExtensionCall extElem) throws TransformerException {
    boolean jms;
    // A missing "jms" attribute defaults to "jms-parameter", so the JMS parameter decides, and it
    // defaults to no.
    String jmsVal = xalanExtension.getStringAttribute(context, extElem, "jms", JMS_PARAMETER);
    if (JMS_PARAMETER.equalsIgnoreCase(jmsVal)) {
      jms = CallUtils.getYesNoParameter(xalanExtension.getXslUtils().getParameters(),
        "JMS", false);
    } else if (NOT_REPLAY.equalsIgnoreCase(jmsVal)) {
      // With "not-replay", JMS is used only when no test case player is active.
      jms = xalanExtension.getXslUtils().getTestCasePlayer() == null;
    } else {
      // Any other value is read as a true/false flag.
      jms = CallUtils.isTrue(jmsVal);
    }
    return jms;
  }
}
