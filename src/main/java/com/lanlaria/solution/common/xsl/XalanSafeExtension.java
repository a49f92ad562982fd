package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.SafeSubmitter;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.NodeList;

/**
 * Xalan XSL extension class that provides access to SAFE.
 */
public class XalanSafeExtension extends XalanBaseExtension {
  
  private SafeSubmitter safeSubmitter;

  /**
   * Constructor. <font color='red'>Must</font> be invoked before any of the other methods
   * in this class.
   */
  public XalanSafeExtension(XslUtils xslUtils) {
    super(xslUtils);
  }
  

  /**
   * Extension element that reads and returns the text SAFE XML of the given call.
   * The extension element looks like this:
   * <pre>
   * &lt;safe:getrequestxml [call-id="id"] [result=&quot;node|text|escaped&quot;]/&gt;
   * </pre>
   * @param context The current XSL Processor context
   * @param extElem The extension element.
   * @return The text or node of the SAFE XML. 
   * @see XalanBaseExtension#setProgress
   */
  public Object getrequestxml(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    // Without call-id, the current call id of the transformation is used.
    int callId = getIntAttribute(context, extElem, "call-id", getXslUtils().getCallID());

		// implement test cases
    String prefix = null;
		TestCasePlayer testCasePlayer = getXslUtils().getDatabaseTestCasePlayer();
		TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
		if ((testCasePlayer != null) || (testCaseGenerator != null))
			prefix = getXslUtils().counter("safe",3) + "-getcallxml";

    // Progress is reported before the request, so it is recorded even if the lookup fails.
    setProgress(context, extElem);
    String requestXml;
    try {
      // Unlike the PL/SQL extension, a player takes precedence over a live connection here.
      if (testCasePlayer != null) {
        requestXml = responseTo(prefix, String.valueOf(callId), testCasePlayer, extElem);
      } else {
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-request.txt",String.valueOf(callId));
        requestXml = getSafeSubmitter(extElem).getRequestXml(callId);
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-response.txt",requestXml);
      }
    } catch (Exception ex) {
      throw recordFailure(ex, prefix, extElem);
    }
    return asOutput(context, extElem, requestXml,"xml");
  }

  /**
   * Extension element that sends safe request to server.
   * The extension element looks like this:
   * <pre>
   * &lt;safe:sendrequest [use-batch-table="false"|"true"] [call-name="call00002"]
   *  [sync-async="sync"] [call-timeout-millis="0"] [retries="0"]
   *  [priority="highest"|"high"|"normal"|"low"|"lowest|integer"] [request-timeout-millis="0"]
   *  [encode-base-64="none"]&gt;
   * </pre>
   * @param context The current XSL Processor context
   * @param extElem The extension element.
   * @return The result returned by the submitter for the sent request. 
   */
  public int sendrequest(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    boolean useBatchTable = getBooleanAttribute(context, extElem, "use-batch-table", false);
    String callName = getStringAttribute(context, extElem, "call-name", null);
    String syncAsync = getStringAttribute(context, extElem, "sync-async", null);
    long callTimeoutMillis = getLongAttribute(context, extElem, "call-timeout-millis", 0);
		int retries = getIntAttribute(context, extElem, "retries", 0);
		String priority = getStringAttribute(context, extElem, "priority", null);
    long requestTimeoutMillis = getLongAttribute(context, extElem, "request-timeout-millis", 0);
    String encodeBase64 = getStringAttribute(context,extElem, "encode-base-64", "none");
    // The value is lower-cased only for validation; the original case is still passed to the
    // submitter.
    if (!SafeSubmitter.VALID_ENCODE_BASE_64_VALUES.contains(encodeBase64.toLowerCase())) {
      throw new SolutionsTransformerException(getXslUtils(), "Illegal value for <"+extElem.getTagName() + " " + 
                                              "encode-base-64"+"=\"" + encodeBase64 +"\">.  Valid values: " + SafeSubmitter.VALID_ENCODE_BASE_64_VALUES, extElem);
    }

		// implement test cases
    String prefix = null;
		TestCasePlayer testCasePlayer = getXslUtils().getDatabaseTestCasePlayer();
		TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
		if ((testCasePlayer != null) || (testCaseGenerator != null))
			prefix = getXslUtils().counter("safe",3) + "-sendrequest";

    try {
      // The body is evaluated even in replay mode, so body errors surface the same way in both
      // modes.
      NodeList nodeSet = evaluateBodyOrSelectAsNodeList(context, extElem);
      int result;
      if (testCasePlayer != null) {
        // The recorded response must be an integer text; otherwise parsing throws and the failure
        // is recorded.
        result = Integer.parseInt(responseTo(prefix, null, testCasePlayer, extElem));
      } else {
        SafeSubmitter submitter = getSafeSubmitter(extElem);
        if (testCaseGenerator != null)
          submitter.setTestCaseGenerator(testCaseGenerator, prefix);
        result = submitter.sendRequest(
                                       useBatchTable, callName, syncAsync, callTimeoutMillis, retries,
                                       priority, nodeSet, requestTimeoutMillis, encodeBase64, getEncoding(context, extElem));
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-response.txt",String.valueOf(result));
      }
      return result;
    } catch (Exception ex) {
      throw recordFailure(ex, prefix, extElem);
    }
  }

  /**
   * Created lazily once per instance on the DATABASE connection and reused until close().
   */
  private SafeSubmitter getSafeSubmitter(ElemExtensionCall extElem)
      throws TransformerException {
    if (safeSubmitter == null) {
      safeSubmitter = new SafeSubmitter(getXslUtils().getConnection("DATABASE", extElem), getDebug());
    }
    return safeSubmitter;
  }

  @Override
  public void close() throws TransformerException {
    if (safeSubmitter != null) {
      try {
        // A close error is only logged so super.close() still runs.
        safeSubmitter.close();
      } catch (Exception ex) {
        Logger.log(ex);
      }
    }
    super.close();
  }
}
