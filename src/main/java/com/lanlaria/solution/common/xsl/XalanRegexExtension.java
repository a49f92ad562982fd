package com.lanlaria.solution.common.xsl;

import com.lanlaria.solution.common.Regex;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Xalan XSL extension class that invokes regular expressions.
 */
public class XalanRegexExtension extends XalanBaseExtension {
  
  /**
   * Constructor. <font color='red'>Must</font> be invoked before any of the other methods
   * in this class.
   */
  public XalanRegexExtension(XslUtils xslUtils) {
    super(xslUtils);
  }

  /**
   * Runs a regular expression substitution on the input (specified by a <code>select</code>
   * attribute or tag body).
   * An exception is thrown if the regular expression is syntactically
   * incorrect. The <code>regex</code> attribute is a mandatory attribute.
   * The <code>substitution</code> attribute is also mandatory.
   * The optional <code>limit</code> (default -1) and <code>case-sensitive</code>
   * (default <code>true</code>) attributes are passed on to the replacement.
   * The input is specified as the value of the <code>select</code>
   * attribute or as the body of the XML tag.
   * Here is an example:
   * <pre>
   * &lt;regex:replace regex=&quot;&lt;o:([^ ]*)&gt;(.*?)&lt;/o:\1&gt;&quot;
   *                substitution=&quot;&lt;o:$1&gt;\2&lt;/o:$1&gt;&quot;&gt;&lt;xml ... &gt;
   *   ... XML INPUT STRING ...
   * &lt;/xml&gt;
   * &lt;/regex:replace&gt;
   * </pre>
   * @param context The current XSL Processor context
   * @param extElem The extension element with the regular expression, target string, and substitution.
   * @return The output string.
   * @throws TransformerException if something goes wrong
   */
  public String replace(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    String regex = getStringAttribute(context, extElem, "regex");
    // An empty regex is refused as well as a missing one.
    if (regex == null || regex.length() == 0)
      throw new SolutionsTransformerException(getXslUtils(),
          "\"regex\" attribute must be specified for " + extElem.getTagName(), extElem);

    String substitution = getStringAttribute(context, extElem, "substitution");
    // An empty substitution is allowed, so matches can be deleted; only a missing attribute fails.
    if (substitution == null)
      throw new SolutionsTransformerException(getXslUtils(),
          "\"substitution\" attribute must be specified for " + extElem.getTagName(), extElem);

    // The default -1 and case-sensitive true are passed unchanged to Regex.replace.
    int limit = getIntAttribute(context, extElem, "limit", -1);
    boolean caseSensitive = getBooleanAttribute(context, extElem, "case-sensitive", true);

    // The input is read only after the attributes are checked, so a bad element fails before its
    // body is evaluated.
    String input = evaluateBodyOrSelect(context, extElem,"text");

    debug("regex:replace - regex=" + regex, 6);
    debug("regex:replace - substitution=" + substitution, 6);
    debug("regex:replace - input=" + input, 6);
    try {
      String result = Regex.replace(regex, substitution, input, limit, caseSensitive);
      debug("regex:replace - result=" + result, 6);
      return result;
    } catch (Exception ex) {
      throw standardException(extElem, ex);
    }
  }
}
