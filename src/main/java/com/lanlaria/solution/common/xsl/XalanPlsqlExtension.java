package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.plsql.PlsqlCall;
import com.lanlaria.solution.common.plsql.PlsqlDescriptions;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Xalan XSL extension class that provides access to PLSQL.
 */
public class XalanPlsqlExtension extends XalanBaseExtension {
  
  public static final String ALLOW_CALL_CACHE = "ALLOW_CALL_CACHE";  // system parameter
  public static final String NAME = "name";
  public static final String COMMIT = "commit";

  /**
   * Shared by every extension instance for the life of the class, so parameter descriptions loaded
   * once are reused by later transformations.
   */
  private static PlsqlDescriptions cachedDescriptions = new PlsqlDescriptions();
  /**
   * Per-instance choice between the shared cache and a private set; chosen lazily on the first
   * call and cleared by close().
   */
  private PlsqlDescriptions descriptions;
  
  /**
   * Constructor. <font color='red'>Must</font> be invoked before any of the other methods
   * in this class.
   */
  public XalanPlsqlExtension(XslUtils xslUtils) {
    super(xslUtils);
  }

  /**
   * Executes a PL/SQL script.
   * The extension element looks like this:
   * <pre>
   * &lt;plsql:exec [database="db"] [commit="true"] [out-parameter="true"]&gt;script&lt;/plsql:exec&gt;
   * </pre>
   * If <code>out-parameter</code> is <code>true</code>, the result is the value of
   * the first (VARCHAR) parameter of the script; otherwise the result is empty.
   */
  public String exec(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    String script = evaluateBodyOrSelect(context, extElem, "text");
    boolean commit = getBooleanAttribute(context, extElem, COMMIT, false);
    boolean outParameter = getBooleanAttribute(context, extElem, "out-parameter", false);

    // Carriage returns are stripped before the script is logged, recorded or sent, so request
    // files and the prepared text are identical on every platform.
    script = tidyScript(script);

    CallableStatement cs = null;

    debug("<"+extElem.getTagName() + ">:\n" + script, 5);
    
    // implement test cases
    String prefix = null;
    String result;
    try {
      TestCasePlayer testCasePlayer = getXslUtils().getDatabaseTestCasePlayer();
      TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
      // A sequence number is taken only when recording or replaying, so the prefix stays null
      // otherwise and file names line up between a recording run and its replay.
      if ((testCasePlayer != null) || (testCaseGenerator != null))
        prefix = getXslUtils().counter("plsql",3) + "-exec";

      // A live connection takes precedence over replay; the player is consulted only when no
      // connection is available.
      Connection connection = getConnection(context, extElem);
      if (connection != null) {
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-request.txt",script);
        cs = connection.prepareCall(script);
        if (outParameter) {
          // Only parameter 1 is registered, so with out-parameter the script must bind its VARCHAR
          // result to the first placeholder.
          cs.registerOutParameter(1, java.sql.Types.VARCHAR);
        }
        cs.execute();
        if (outParameter) {
          result = cs.getString(1);
        } else {
          result = "";
        }
        // The commit happens after the out value is read, so a failed read or execute leaves the
        // work uncommitted.
        if (commit)
          connection.commit();
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-response.txt",result);
      } else {
        if (testCasePlayer != null) {
          debug("Diverting PLSQL request to test case: " + prefix, 5);
          result = responseTo(prefix, script, testCasePlayer, extElem);
          // A replayed empty response becomes null, so the method returns null rather than an
          // empty string in replay mode.
          if (result!=null && result.length()==0) result = null;
        } else {
          throw new IllegalStateException("No database connection and no replay file");
        }
      }
      if (outParameter) {
        debug("<"+extElem.getTagName()+"> - " + result, 5);
      }
    } catch (TransformerException ex) {
      // Already a TransformerException; don't double-wrap
      throw recordFailure(ex, prefix, extElem);
    } catch (Exception ex) {
      SolutionsTransformerException ste = new SolutionsTransformerException(getXslUtils(),
          "Failed to process  <"+extElem.getTagName()+">: " + ex + "\nFailing script:\n" + script,
          extElem, ex);
      // The failure is recorded under the same prefix so a replay can reproduce the error as well
      // as the success.
      throw recordFailure(ste, prefix, extElem);
    } finally {
      // The statement is closed even on failure; a close error is only logged so it cannot hide
      // the original exception.
      if (cs != null) {
        try {
          cs.close();
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
    }
    return result;
  }

  /**
   * Returns a result set for the given SQL query.  The extension element looks like this:
   * <pre>
   * &lt;plsql:select [database="db"] [commit="true"]&gt;SQL query&lt;/plsql:select&gt;
   * </pre>
   * The result is a &lt;result-set&gt; entry with one &lt;row&gt; entry per returned row.
   * Each &lt;row&gt; has one entry per column, named after the (lower-case) column name, or
   * &lt;column name="..."&gt; if the column name is not a valid element name. Each entry has an
   * index attribute where the value of index is in the order returned by the query (starting at 1).
   */
  public Node select(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    String script = evaluateBodyOrSelect(context, extElem, "text");
    boolean commit = getBooleanAttribute(context, extElem, COMMIT, false);

    script = tidyScript(script);

    PreparedStatement ps = null;
    ResultSet rs = null;

    debug("<"+extElem.getTagName() + ">:\n" + script, 5);
    
    // implement test cases
    String prefix = null;
    String result;
    try {
      TestCasePlayer testCasePlayer = getXslUtils().getDatabaseTestCasePlayer();
      TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
      if ((testCasePlayer != null) || (testCaseGenerator != null))
        prefix = getXslUtils().counter("plsql",3) + "-select";

      Connection connection = getConnection(context, extElem);
      if (connection != null) {
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-request.txt",script);
        ps = connection.prepareStatement(script);
        rs = ps.executeQuery();

        // construct result-set node
        ObjectTreeNode resultNode = new ObjectTreeNode("result-set");
        int columnCount = rs.getMetaData().getColumnCount();

        while (rs.next()) {
          ObjectTreeNode rowNode = resultNode.addChild("row");
          for (int i=1; i<=columnCount; i++) {
            // Names are lower-cased before the element-name check, so the element and the name
            // attribute both use the lower-case form.
            String columnName = rs.getMetaData().getColumnName(i).toLowerCase();
            ObjectTreeNode columnNode;
            if (XmlUtils.isValidElementName(columnName)) {
              // create a <{column-name}> entry
              columnNode = rowNode.addChild(columnName);
            } else {
              // create a <column name="..."> entry
              columnNode = rowNode.addChild("column");
              columnNode.setMetadata("name", columnName);
            }
            // The index is 1-based, matching JDBC column numbering, e.g. the third column gets
            // index="3".
            columnNode.setMetadata("index", String.valueOf(i));
            // A SQL NULL yields a null body text here.
            columnNode.setBodyText(rs.getString(i));
          }
        }
        if (commit)
          connection.commit();
        // The tree is serialised to escaped XML text so a recorded response and a live one are
        // turned into a node by the same toNode path.
        result = new ObjectTreeXMLAdapter().toEscapedXML(resultNode);
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-response.txt",result);
      } else {
        if (testCasePlayer != null) {
          debug("Diverting PLSQL request to test case: " + prefix, 5);
          result = responseTo(prefix, script, testCasePlayer, extElem);
        } else {
          throw new IllegalStateException("No database connection and no replay file");
        }
      }
    } catch (TransformerException ex) {
      // Already a TransformerException; don't double-wrap
      throw recordFailure(ex, prefix, extElem);
    } catch (Exception ex) {
      SolutionsTransformerException ste = new SolutionsTransformerException(getXslUtils(),
          "Failed to process  <"+extElem.getTagName()+">: " + ex + "\nFailing script:\n" + script,
          extElem, ex);
      throw recordFailure(ste, prefix, extElem);
    } finally {
      // The result set is closed before its statement, each in its own try so one failing close
      // does not skip the other.
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
          Logger.log(ex);
        }
      }
    }
    return toNode(result, extElem);
  }

  /**
   * This method removes all \r characters from <code>script</code>. 
   */
  private String tidyScript(String script) {
    // Fast path: with no carriage return the input string is returned unchanged.
    int crIndex = script.indexOf('\r');
    String tidiedScript;
    if (crIndex < 0) {
      tidiedScript = script;
    } else {
      StringBuffer buf = new StringBuffer();
      int lastIndex = -1;
      while (crIndex >= 0) {
        // Copies the text between the previous CR and this one; with lastIndex starting at -1 the
        // first segment starts at 0. Example: "a\r\nb" gives "a\nb".
        buf.append(script.substring(lastIndex+1, crIndex));
        lastIndex = crIndex;
        crIndex = script.indexOf('\r', crIndex+1);
      }
      buf.append(script.substring(lastIndex+1));
      tidiedScript = buf.toString();
    }
    return tidiedScript;
  }

  /**
   * Executes a PLSQL procedure or function. Looks like this:
   * <pre>
   * &lt;plsql:call name="qualified-name" commit="true" [function-or-procedure=&quot;f/p&quot;]&gt;
   *   &lt;string name="a"&gt;...&lt;/string&gt;
   *   ...
   * &lt;/plsql:call&gt;
   * </pre>
   * The result is an xml document whose contents depend on the type of the parameters to the function.
   * The tag attributes are:
   * <dl>
   * <dt>name<dd>The fully qualified name of the procedure or function.
   * <dt>commit<dd>If <code>true</code>, a commit will be issued after executing the
   * procedure or function.
   * <dt>allow-call-cache<dd>If <code>true</code>, the procedure parameter information will be
   * stored in a cache that persists until termination of the application.  The default value is
   * controlled by the system parameter <code>ALLOW_CALL_CACHE</code>, which defaults to "Y".
   * <dt>function-or-procedure<dd>If <code>function</code>, a function will be called.
   * If <code>procedure</code>, a procedure will be called.  If not specified,
   * the call type will be determined automatically, but incur an additional database call.  
   * </dl>
   */
  public Object call(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    String prefix = null;
    try {
      Connection connection = getConnection(context, extElem);
      // The connection may be null here; PlsqlCall is then expected to work from the test case
      // player set below.
      PlsqlCall call = new PlsqlCall(getDescriptions(context, extElem), connection, getDebug());

      boolean commit = getBooleanAttribute(context, extElem, COMMIT, false);

      // implement test cases
      TestCasePlayer testCasePlayer = getXslUtils().getDatabaseTestCasePlayer();
      TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
      if ((testCasePlayer != null) || (testCaseGenerator != null))
        prefix = getXslUtils().counter("plsql",3) + "-call";
      call.setTestCaseGenerator(testCaseGenerator, prefix);
      call.setTestCasePlayer(testCasePlayer, prefix);

      // The name is set after the test case hooks so that any lookup it triggers is already
      // recorded or replayed.
      call.setQualifiedProcedureName(getMandatoryStringAttribute(context, extElem, NAME));
      call.setFunctionOrProcedure(getStringAttribute(context, extElem, "function-or-procedure", null));

      boolean example = getBooleanAttribute(context, extElem, "example", false);
      if (example) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // With example="true" a sample call is written to the log and nothing is executed.
        call.example(pw);
        pw.flush();
        if (testCaseGenerator != null)
          testCaseGenerator.save(prefix+"-example.txt",sw.toString());
        Logger.log(sw.toString());
        return null;
      }

      // Parameters that match XSL attributes
      String[] parameterNames = call.getPossibleParameterNames();
      for (int p=0; p<parameterNames.length; p++) {
        String parameterName = parameterNames[p].toLowerCase();
        // Parameters whose names clash with name, commit or other reserved attributes cannot be
        // passed as attributes and must come from the tag body.
        if (NAME.equals(parameterName) || COMMIT.equals(parameterName) || isReservedAttributeName(parameterName)) {
          debug("Parameter name \"" + parameterName + "\" is a reserved XSL attribute name - this parameter must be specified in the tag body", 5);
          continue;
        }
        // Attribute values are added before the body is parsed, so body parameters are applied
        // after them.
        if (hasAttribute(context, extElem, parameterName)) {
          String val = getStringAttribute(context, extElem, parameterName, null);
          call.addParameterValue(parameterName,val);
        }
      }

      // setup out parameter, if any
      String returnParameterName = getStringAttribute(context, extElem, "return-parameter", null);
      if (returnParameterName != null && returnParameterName.trim().length()>0) {
        call.registerOutParameter(returnParameterName); 
      }

      DocumentFragment docFrag = evaluateBodyAsDocumentFragment(context, extElem);
      call.parseParameters(docFrag.getChildNodes());
      call.validateParameters();
      call.call();
      ObjectTreeNode resultNode = call.getResultNode();
      // The commit is skipped when there is no connection, as in replay mode.
      if (commit && connection != null) connection.commit();
      if (returnParameterName != null && returnParameterName.trim().length() > 0) {
        // find the parameter matching the out parameter name
        ObjectTreeNode[] parameterNodes = resultNode.findChildren(returnParameterName.toLowerCase(), null, null, null, null, null, null, false);
        if (parameterNodes.length == 0) throw new IllegalArgumentException("No out parameter matching name \"" + returnParameterName + "\"");
        // Only a leaf node can be returned as a string; structured out values are rejected.
        if (parameterNodes[0].getChildCount()!=0)
          {
            String type = "";
            if (call.getParameterValue(returnParameterName).getParameter() != null)
              type = call.getParameterValue(returnParameterName).getParameter().getType().getName();
            throw new UnsupportedOperationException("Return parameters must have a simple type (parameter \""+
                                                    returnParameterName
                                                    +"\" has type \"" 
                                                    + type + "\".");
          }
        return parameterNodes[0].getBodyText();
      } else return outputObjectTreeNode(resultNode, context, extElem, null);
    } catch (TransformerException ex) {
      // Already a TransformerException; don't double-wrap
      throw ex;
    } catch (Exception ex) {
      throw standardException(extElem, ex);
    }
  }

  private PlsqlDescriptions getDescriptions(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    // Decided once per instance: the allow-call-cache attribute of the first call wins until
    // close() resets it.
    if (descriptions == null) {
      boolean allowCaching = getBooleanAttribute(context, extElem, "allow-call-cache",
          CallUtils.getYesNoParameter(getXslUtils().getParameters(), ALLOW_CALL_CACHE, true));
      if (allowCaching) {
        descriptions = getCachedDescriptions();
      } else {
        descriptions = new PlsqlDescriptions();
      }
    }
    return descriptions;
  }

  /**
   * Returns the descriptions that are cached for all extension instances.
   */
  public static PlsqlDescriptions getCachedDescriptions() {
    return cachedDescriptions;
  }

  @Override
  public void close()
      throws TransformerException {
    // Dropping the choice lets the next use decide again between the shared cache and a fresh set.
    descriptions = null;
    super.close();
  }
}
