package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A call to a PL/SQL procedure or function. 
 *
 */
public class PlsqlCall {
    public final static String FUNCTION = "function";
    public final static String PROCEDURE = "procedure";
    public final static String BOTH = "both";
    
    private PlsqlDescriptions descriptions;
    private java.sql.Connection connection;
    private TestCaseGenerator testCaseGenerator;
    private TestCasePlayer testCasePlayer;
    private String testCasePrefix;
    private Debug db;
    
    private String qualifiedProcedureName;
    private ProcedureDefinition procedureDefinition;
    private String functionOrProcedure = BOTH;
    private List<ParameterValue> parameterValues = new ArrayList<ParameterValue>();
    private boolean parametersResolved = false;
    private ObjectTreeNode resultNode;
    private String resultXml;
    
    public PlsqlCall(PlsqlDescriptions descriptions, Connection connection, Debug parentDebug) {
        this.descriptions = descriptions;
        this.connection = connection;
        this.db = DebugFactory.getDebug(parentDebug, this.getClass());
    }
    
    /**
     * The qualified name of the procedure to be called.
     * @return The qualified name of the procedure.
     * @see {@link #setQualifiedProcedureName(String)}
     */
    public String getQualifiedProcedureName() {
        return qualifiedProcedureName;
    }
    /**
     * Set the procedure name.  The name can contain either
     * 2 or 3 parts: [schema.][package.]procname.  Oracle does
     * not permit referencing an unqualified procedure name if
     * it is in a package, even if the package is in the same
     * schema as your connection schema or the package is in a
     * synonym for the current schema. So you must qualify all
     * 3 parts of the name in order for it to work.
     * 
     * @param qualifiedProcedureName the qualified name of
     * the procedure.
     * @throws SolutionsPlsqlException 
     */
    public void setQualifiedProcedureName(String qualifiedProcedureName) throws SolutionsPlsqlException {
        this.qualifiedProcedureName = qualifiedProcedureName;
        // While replaying a test case the definition is never looked up, so the call needs no
        // database description. Methods that require procedureDefinition then either skip their
        // work or return empty results.
        if (this.getTestCasePlayer() == null) {
            this.procedureDefinition = descriptions.getProcedureDefinition(
                qualifiedProcedureName, this.getConnection(), db);
        }
    }    
    
    /**
     * Whether to permit referencing a PL/SQL function.
     * @return true if will check for PL/SQL function
     * descriptions
     */
    public boolean allowFunction() {
        // Anything other than "procedure", in any case, permits functions; "both" permits either
        // kind.
        return !PROCEDURE.equalsIgnoreCase(functionOrProcedure);
    }
    /**
     * Whether to permit referencing a PL/SQL procedure.
     * @return true if will check for PL/SQL procedure
     * descriptions
     */
    public boolean allowProcedure() {
        return !FUNCTION.equalsIgnoreCase(functionOrProcedure);
    }
    /**
     * The type of procedure to call/describe.
     * @return Either "function", "procedure", or "both"
     */
    public String getFunctionOrProcedure() {
        return functionOrProcedure;
    }
    /**
     * Set which kind of procedure to describe or not.
     * @param functionOrProcedure Either "function", "procedure", or "both"
     */
    public void setFunctionOrProcedure(String functionOrProcedure) {
        // A null or blank setting falls back to "both". The value is stored before it is checked,
        // so an invalid value stays set even though the exception is thrown.
        if (functionOrProcedure == null || functionOrProcedure.trim().length() == 0)
            functionOrProcedure = BOTH;
        this.functionOrProcedure = functionOrProcedure;
        if (FUNCTION.equalsIgnoreCase(functionOrProcedure)
         || PROCEDURE.equalsIgnoreCase(functionOrProcedure)
         || BOTH.equalsIgnoreCase(functionOrProcedure))
            return;
        throw new IllegalArgumentException("Illegal value \""
            + functionOrProcedure + "\" - expecting " + FUNCTION
            + ", " + PROCEDURE + " or " + BOTH);
    }

    /**
     * The possible parameter names for this procedure (may be multiple
     * due to overloading).
     * @return an array of the possible parameter names.
     * @throws IllegalStateException if the procedure name hasn't been set.
     */
    public String[] getPossibleParameterNames() {
        if (this.getTestCasePlayer() == null) {
            if (procedureDefinition == null)
                throw new IllegalStateException("Procedure name not known");
            return procedureDefinition.getPossibleParameterNames(this);
        } else
            return new String[0];
    }
    
    public TestCaseGenerator getTestCaseGenerator() {
        return testCaseGenerator;
    }
    public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator, String prefix) {
        this.testCaseGenerator = testCaseGenerator;
        // The prefix is only taken when a generator is given; passing null keeps the earlier
        // prefix.
        if (testCaseGenerator != null)
            testCasePrefix = prefix;
    }
    public TestCasePlayer getTestCasePlayer() {
        return testCasePlayer;
    }
    public void setTestCasePlayer(TestCasePlayer testCasePlayer, String prefix) {
        this.testCasePlayer = testCasePlayer;
        if (testCasePlayer != null)
            testCasePrefix = prefix;
    }
    protected Connection getConnection() {
        return this.connection;
    }
    protected Debug getDebug() {
        return this.db;
    }
    protected List<ParameterValue> getParameterValues() {
        return parameterValues;
    }
    /**
     * Add a parameter value.
     * @param name The name of the parameter.
     * @param value The value to assign to the parameter.  
     * @return The {@link ParameterValue} object for this
     * parameter, in case the caller wants to update it.
     */
    public ParameterValue addParameterValue(String name, Object value) {
        // Names are stored in upper case, so "pis_name" is kept as "PIS_NAME". Adding a name
        // already present creates a second holder rather than replacing the first.
        ParameterValue paramValue = new ParameterValue(name.toUpperCase(), value);
        parameterValues.add(paramValue);
        // Any new value makes the earlier resolution stale, so the next resolveParameters call
        // matches everything again.
        parametersResolved = false;
        return paramValue;
    }
    /**
     * Register an out parameter: a parameter whose value gets set 
     * by executing th stored procedure.
     * @param name The name of the parameter.
     * @return The {@link ParameterValue} object for this
     * parameter, in case the caller wants to update it.
     */
    public ParameterValue registerOutParameter(String name) {
        return addParameterValue(name, null);
    }
    /**
     * Get the parameter value for the named parameter.
     * @param name The name of the parameter.
     * @return The {@link ParameterValue} object for this
     * parameter, or <code>null</code> if no parameter value
     * has been created for it.
     */
    public ParameterValue getParameterValue(String name) {
    	for (int i = 0; i < this.getParameterValues().size(); i++) {
    		ParameterValue paramValue = 
        this.getParameterValues().get(i);
    		// Matching ignores case, so lookups succeed against the upper-cased stored names.
    		if (paramValue.getName().equalsIgnoreCase(name))
    			return paramValue;
    	}
    	return null;
    } 
    /**
     * Get or create the parameter value for the named parameter.
     * @param name The name of the parameter.
     * @return The {@link ParameterValue} object for this
     * parameter, existing or newly created.
     */
    protected ParameterValue getOrCreateParameterValue(String name) {
    	ParameterValue paramValue = getParameterValue(name);
    	if (paramValue == null) 
    		paramValue = this.addParameterValue(name, null);
    	return paramValue;
    }    
    
    /**
     * Clear any existing matches to procedure parameters since
     * they may have to be re-matched and set because of the new
     * set of parameters they know about.
     */
    protected void resetParameterMatches() {
    	for (int i = 0; i < this.getParameterValues().size(); i++) {
    		ParameterValue paramValue = 
    		    this.getParameterValues().get(i);
    		paramValue.setParameter(null);
    	}
    }

    /**
     * Parse the parameter nodes to build up the list of input
     * parameters.
     * @param nodeSet The list of DOM elements, each of which
     * represents one procedure parameter.
     * @throws SolutionsPlsqlException
     */
    public void parseParameters(NodeList nodeSet) throws SolutionsPlsqlException {
        // In replay mode the parameters are not parsed; replay later fills values from the
        // recorded response.
        if (this.getTestCasePlayer() == null) {
            try {
        			// Record all the parameter names
        			for (int i = 0; i < nodeSet.getLength(); i++) {
        			    if (nodeSet.item(i).getNodeType() != Node.ELEMENT_NODE)
        			        continue;
        			    Element element = (Element) nodeSet.item(i);
        				  // support a parameter name="FOO" or just a parameter element <FOO>
        					String parameterName = getParameterName(element);
        					getOrCreateParameterValue(parameterName);
        			}
        			// Resolve all the parameters
        			resolveParameters();
        			
        			// Now add all their values
        			for (int i = 0; i < nodeSet.getLength(); i++) {
        			    if (nodeSet.item(i).getNodeType() != Node.ELEMENT_NODE)
        			        continue;
        			    Element element = (Element) nodeSet.item(i);
        				// support a parameter name="FOO" or just a parameter element <FOO>
        				String parameterName = getParameterName(element);
        				ParameterValue paramValue = getParameterValue(parameterName);
        				if (paramValue == null)
        				    throw new IllegalStateException("No definition found for parameter "
        			            + "\"" + parameterName
        			            + "\" for procedure/function " + this.getQualifiedProcedureName());
        				// This assumes resolution attached a ProcedureParameter to every value; an
        				// unmatched value has a null parameter and fails here.
        				Object value = paramValue.getParameter().getType().parseValue(
        					element, paramValue.getParameter(), parameterName);
        				paramValue.setValue(value);
        			}
            } catch (SolutionsPlsqlException ex) {
                // On failure the error is saved as a test case under the prefix, then rethrown
                // unchanged.
                if (this.getTestCaseGenerator() != null)
                    this.getTestCaseGenerator().save(testCasePrefix + "-failure.xml", ex);
                throw ex;
            }
        }
    }

	private void resolveParameters() throws SolutionsPlsqlException, IllegalStateException {
		if (procedureDefinition == null)
		    throw new IllegalStateException("Procedure name not known");
		
		// Figure out which parameters they really specified
		if (!parametersResolved) {
			// Resolution happens once until another value is added, so repeated calls do not match
			// the parameters again.
			procedureDefinition.resolveParameters(this);
			parametersResolved = true;
		}
	}
	/**
	 * Get the parameter name, supporting either styles of parameter specification:
	 * <parameter name="FOO"></parameter>
	 * -OR-
	 * <FOO></FOO>
	 */
	private String getParameterName(Element element) {
		String parameterName = element.getAttribute("name");
		if (parameterName == null || parameterName.trim().length() == 0)
		    parameterName = XmlUtils.getLocalName(element);
		return parameterName;
	}

    /**
     * Write out a sample request XML to a well-formed instance of 
     * this procedure call.
     * @param pw
     */
    public void example(PrintWriter pw) {
        if (procedureDefinition == null)
            throw new IllegalStateException("Procedure name not known");
        procedureDefinition.example(pw);
    }

    /**
     * Validate all the parameters and fail if some are missing
     * or mis-typed.
     * @throws SolutionsPlsqlException if the procedure/function didn't
     * match what was expected.
     */
    public void validateParameters() throws SolutionsPlsqlException {
        if (this.getTestCasePlayer() == null) {
	        if (procedureDefinition == null)
	            throw new IllegalStateException("Procedure name not known");
	        try {
	            procedureDefinition.validateParameters(this);
            } catch (SolutionsPlsqlException ex) {
                if (this.getTestCaseGenerator() != null)
                    this.getTestCaseGenerator().save(testCasePrefix + "-failure.xml", ex);
                throw ex;
            }
        }
    }

    /**
     * Perform the procedure call
     * @throws SolutionsPlsqlException if the procedure/function call
     * blew up.
     * @throws IOException if unable to get/store test case.
     */
    public void call() throws SolutionsPlsqlException, IOException {
        if (this.getTestCasePlayer() == null) {
            if (procedureDefinition == null)
                throw new IllegalStateException("Procedure name not known");
            procedureDefinition.call(this, testCasePrefix);
        } else {
            replay();
        }
    }
    
    /**
     * Replay the test case for this request.  Since
     * no mocking of the result beyond that captured
     * with the testcase, we do all the work for the
     * actual PL/SQL call.
     * @throws IOException
     * @throws SolutionsPlsqlException 
     */
    private void replay() throws IOException, SolutionsPlsqlException {
        String responseXml;
        try {
            // The recorded response stands in for the real call; a recorded request failure
            // becomes a SolutionsPlsqlException again.
            responseXml = this.getTestCasePlayer().responseTo(testCasePrefix, null);
        } catch (TestCaseRequestFailureException ex) {
            throw SolutionsPlsqlException.recreateTestCaseFailure(ex);
        }
        try {
            this.setResultNode(new ObjectTreeXMLAdapter(false).fromXML(responseXml));
            Iterator<ObjectTreeNode> iter = this.getResultNode().getChildren();
            while (iter.hasNext()) {
                ObjectTreeNode outParameterNode = iter.next();
                
                // response is
                // <call name="FOO">
                //   <parameter-name>type-specific-XML</parameter-name>
                // </call>
                ParameterValue paramValue = getOrCreateParameterValue(outParameterNode.getElementName());
                paramValue.setValue(PlsqlType.recreateValue(outParameterNode, paramValue.getName()));
            }
        } catch (Exception ex) {
            Logger.log(ex);
            throw new IOException("Replay from " + testCasePrefix + " failed: " + ex.toString());
        }
    }

    /**
     * Get the XML representation of the input parameters to this call
     * @return The entire request Element with all parameter values as
     * children.
     * @throws SolutionsPlsqlException
     */
    public ObjectTreeNode getRequestNode() throws SolutionsPlsqlException {
        ObjectTreeNode requestNode = newCallNode();
        resolveParameters();
        // Write out all parameters
        for (int p = 0; p < getParameterValues().size(); p++) {
            ParameterValue paramValue = this.getParameterValues().get(p);
            // Every value must already be matched to a parameter, otherwise this throws a
            // NullPointerException.
            paramValue.getParameter().addValueNode(requestNode, paramValue.getValue());
        }
        return requestNode;
    }
    /**
     * The result of the PL/SQL call.  Includes all parameters which
     * were specified as out parameters, as well as the return value
     * if this was a function.
     * @return The actual XML result of the procedure call, with all out
     * parameter values and possibly the return value as children.
     */
    public ObjectTreeNode getResultNode() {
        // The node is created lazily with only the call name, so callers can add children to it.
        if (resultNode == null) { 
            resultNode = newCallNode();
        }
        // If they make changes, the XML has to be re-computed.
        resultXml = null;
        return resultNode;
    }
    protected void setResultNode(ObjectTreeNode resultNode) {
        this.resultNode = resultNode;
    }
    /**
     * The result of the PL/SQL call in the form of an XML string.
     * @return The result node, as an XML string.
     * @see #getResultNode()
     */
    public String getResultXml() {
        // The XML is cached until getResultNode is called again.
        if (resultXml == null)
            resultXml = new ObjectTreeXMLAdapter().toEscapedXML(this.getResultNode());
        return resultXml;
    }
    /**
     * Create the document/element for the procedure call XML
     * @return <call name="name">
     */
    private ObjectTreeNode newCallNode() {
        ObjectTreeNode node = new ObjectTreeNode("call");
        node.setMetadata("name", this.getQualifiedProcedureName());
        return node;
    }
    
    /**
     * Return a pretty-print of the actual parameter values.
     * @return A text dump of each parameter, one per indented line.
     */
    protected String summarizeParameters() {
        // The starting capacity is about 20 characters per parameter; for example, 5 parameters
        // give 100.
        StringBuffer buf = new StringBuffer(getParameterValues().size() * 20);
        for (Iterator<ParameterValue> iter = getParameterValues().iterator();
             iter.hasNext(); ) {
            ParameterValue paramValue = iter.next();
            // Adding a newline only between entries means the summary has no trailing newline.
            if (buf.length() > 0)
                buf.append('\n');
            buf.append("  ").append(paramValue.toString());
        }
        return buf.toString();
    }

    /**
     * Just for command-line testing.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        String jdbcUrl = args[0];
        String userPassword = args[1];
        PlsqlDescriptions descriptions = new PlsqlDescriptions();
        // The credential argument is split at the first slash, so "scott/a/b" gives user "scott"
        // and password "a/b".
        int slashIndex = userPassword.indexOf('/');
        if (slashIndex < 0)
            throw new IllegalArgumentException("Expecting a / in USER/PASSWORD");
        String jdbcUser = userPassword.substring(0, slashIndex);
        String jdbcPassword = userPassword.substring(slashIndex + 1);
        Debug debug = DebugFactory.getDebug(null, PlsqlCall.class, 6);
        // This loads the Oracle driver class so that DriverManager can find it.
        Class.forName("oracle.jdbc.driver.OracleDriver");
		java.sql.Connection connection = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
		PlsqlCall call = new PlsqlCall(descriptions, connection, debug);
		// The procedure is named with all three parts because a packaged procedure cannot be
		// referenced without its qualifier.
		call.setQualifiedProcedureName("custom.pkg_ip_utils.usable_addresses");
		call.addParameterValue("pis_name", "192.168.0.0/24");
		PrintWriter pw = new PrintWriter(System.out);
		call.example(pw);
		pw.flush();
		try {
		    call.call();
		} catch (SolutionsPlsqlException ex) {
		    System.err.println(ex);
		    throw ex;
		}
    }
}
