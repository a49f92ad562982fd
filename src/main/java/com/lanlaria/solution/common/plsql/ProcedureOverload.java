package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an overloading of a procedure.
 */
public class ProcedureOverload {
	
	/**
	 * The procedure for which this is a possibility.
	 */
	private ProcedureDefinition procedureDefinition;
	
	/**
	 * The kept track of which overload this instance represents.
	 */
	private int overload;
	
	/**
	 * The parameters of this overloading. Stored here during parsing, set to
	 * null once the parse is complete.
	 */
	private List<ProcedureParameter> parametersList = new ArrayList<ProcedureParameter>();
	
	/**
	 * The parameters of this overloading. Null while this overloading is being
	 * parsed, set to the array from the list once the parse is complete.
	 */
	private ProcedureParameter[] parameters;
	
	/**
	 * Map of ProcedureOverloadCall.getParametersKey (name/value key) to
	 * ProcedureOverloadCall (SQL text and parameters).
	 */
	private Map<Object,ProcedureOverloadCall> overloadCalls =
		new HashMap<Object,ProcedureOverloadCall>();
	
	/**
	 * Construct a new procedure overloading.
	 * @param procedureDefinition the procedure for which this is a possibility.
	 * @param overload the kept track of which overload this instance
	 *  represents.
	 */
	protected ProcedureOverload(
			ProcedureDefinition procedureDefinition, int overload) {
		this.procedureDefinition = procedureDefinition;
		this.overload = overload;
	}
	
	/**
	 * Get the procedure for which this is a possibility.
	 * @return the procedure for which this is a possibility.
	 */
	public ProcedureDefinition getDefinition() {
		return procedureDefinition;
	}
	
	/**
	 * Get the kept track of which overload this instance represents.
	 * @return the kept track of which overload this instance represents.
	 */
	public int getOverloadNumber() {
		return overload;
	}
	
	/**
	 * Determine if this procedure represents a function.
	 * @return true iff it is a function.
	 */
	public boolean isFunction() {
		return getFunctionReturnParameter() != null;
	}
	
	/**
	 * Get the return parameter for the function.
	 * @return the return parameter for the function if it is a function,
	 * null if it isn't.
	 */
	protected ProcedureParameter getFunctionReturnParameter() {
		// Only the first parameter can mark a function, which holds because finishParameters sorts
		// by position and the return value sorts first.
		if (getParameters().length == 0) {
			return null;
		}
		ProcedureParameter parameter = getParameters()[0];
		if (parameter != null && parameter.isFunctionReturn()) {
			return parameter;
		}
		return null;
	}
	
	/**
	 * Get the parameters of this overloading.
	 * @return the parameters of this overloading.
	 */
	public ProcedureParameter[] getParameters() {
		// Parameters exist only after finishParameters has run, so every reader of the array fails
		// fast while parsing is still adding to the list.
		if (parameters == null) {
			throw new IllegalStateException(getDefinition().getFullName()
				+ "." + getOverloadNumber() + " - parameters have not been finalized");
		}
		return parameters;
	}
	
	/**
	 * Get the parameter with the specified name.
	 * @param name the name of the parameter to return;
	 * can be null (if so, looks only for unnamed parameters)
	 * @return the named parameter. Null if no parameter has that name.
	 */
	public ProcedureParameter getParameter(String name) {
		// A blank or whitespace-only name is treated like null, so it matches the first parameter
		// that has no name at all.
		boolean nullName = (name == null || name.trim().length() == 0);
		for (int i = 0; i < getParameters().length; ++i) {
			if(nullName) {
				if(getParameters()[i].getName() == null) {
					return getParameters()[i];
				}
			} else {
				assert name != null;
				// Named lookups compare against the value name without regard to case, not against
				// the declared name.
				if(name.equalsIgnoreCase(getParameters()[i].getValueName())) {
					return getParameters()[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Add a parameter to this overloading.
	 * @param parameter the parameter to add.
	 */
	protected void addParameter(ProcedureParameter parameter) {
		// Once finishParameters has nulled the list, adding more parameters is refused instead of
		// being silently lost.
		if (parametersList == null) {
			throw new IllegalStateException(getDefinition().getFullName()
				+ "." + getOverloadNumber() + " - parameters have been finalized");
		}
		parametersList.add(parameter);
		// Each parameter is linked back to this overload as soon as it is added, so the link
		// exists before sorting.
		parameter.setOverload(this);
	}
	
	/**
	 * Convert the list of parameters to an array (which prevents further
	 * parameters from being added).
	 */
	protected void finishParameters() {
		if (parametersList == null) {
			throw new IllegalStateException(getDefinition().getFullName()
				+ "." + getOverloadNumber() + " - parameters have been finalized");
		}
		// Sorting by position before the list is frozen gives the array declaration order, which
		// getFunctionReturnParameter relies on.
		Collections.sort(parametersList, new ProcedureParameter.PositionComparator());
		parameters = new ProcedureParameter[parametersList.size()];
		parametersList.toArray(parameters);
		// Nulling the list is what marks the parameters as finished for both addParameter and a
		// second finishParameters call.
		parametersList = null;
	}
	
	/**
	 * Throw a SolutionsPlsqlException if any parameter's value can't be used
	 * with that parameter.
	 * @throws SolutionsPlsqlException with the above.
	 */
	public void validateParameters(PlsqlCall call) throws SolutionsPlsqlException {
		// Only the first failure is kept as the cause, while every message is joined into one, one
		// per line.
		SolutionsPlsqlException nestedEx = null;
		StringBuffer buf = null;
		for(int p = 0; p < getParameters().length; ++p) {
			ProcedureParameter param = getParameters()[p];
			ParameterValue paramValue = call.getParameterValue(param.getName());
			if(paramValue != null) {
				try {
					param.getType().validate(paramValue.getValue(), param, 
											 param.getValueName());
				} catch(SolutionsPlsqlException ex) {
					if(buf == null) {
						buf = new StringBuffer(ex.getMessage());
						nestedEx = ex;
					} else {
						buf.append("\n");
						buf.append(ex.getMessage());
					}
				}
			}
		}
		if(buf != null) {
			// The example XSL is logged before throwing, so the log shows what input this overload
			// expects.
			logExampleInputXsl();
			throw new SolutionsPlsqlException(
					SolutionsPlsqlException.FAIL_VALIDATE_PARAMETERS,
					new String[] { getDefinition().getFullName(),
							       buf.toString() },
					nestedEx);
		}
	}

	/**
	 * Generate SQL for this combination of name/value pairs and submit it. If
	 * needed, test case information will be generated.
	 * @param call the overall call to a procedure (can be any overload).
	 * @param testCasePrefix the prefix for this call's factors in the
	 *  generated test case (used for debugging and test cases); can be null
	 *  if no test case is needed.
	 * @throws SolutionsPlsqlException if anything goes wrong.
	 */
	public void call(PlsqlCall call, String testCasePrefix) throws SolutionsPlsqlException {
		ProcedureOverloadCall overloadCall = resolveOverloadCall(call);
		overloadCall.call(call, testCasePrefix);
	}
	
	/**
	 * Find or generate a ProcedureOverloadCall for the 
	 * parameter names and values within the specified call.
	 * @param call the overall call to a procedure (can be any overload).
	 * This will be used to figure out name/value pairs for this particular
	 * overload.
	 * @return the found or created ProcedureOverloadCall instance
	 * @throws SolutionsPlsqlException if anything goes wrong.
	 */
	private ProcedureOverloadCall resolveOverloadCall(PlsqlCall call) throws SolutionsPlsqlException {
		// Check for existing SQL for that name/value key.
		Object parametersKey = ProcedureOverloadCall.getParametersKey(call);
		// The cache is keyed by procedure kind, value names and the keys each type adds, so values
		// that change the generated SQL get their own entry.
		ProcedureOverloadCall overloadCall = null;
		synchronized(overloadCalls) {
			overloadCall = overloadCalls.get(parametersKey);
			if(overloadCall == null) {
				call.getDebug().out(call.getQualifiedProcedureName()
					+ " - generating new SQL", 5);
				// Using the name/value information, generate the SQL for a
				// combination not seen before.
				overloadCall = new ProcedureOverloadCall(this, call);
				// Access to the map is synchronized, so concurrent calls on one overload
				// generate and store SQL for a key only once.
				overloadCalls.put(parametersKey, overloadCall);
			} else {
				call.getDebug().out(call.getQualifiedProcedureName()
					+ " - matched existing SQL", 5);
			}
		}
		return overloadCall;
	}
	
	/**
	 * Verify whether or not this overload is or is not allowed by the call.
	 * @param call the call to check.
	 * @param withDebug set true for details on why the overloading is or
	 * isn't allowed; false to skip that if false.
	 * @return true if it is allowed, false if it isn't.
	 */
	protected boolean matchesFunctionOrProcedure(PlsqlCall call, boolean withDebug) {
		if (isFunction()) {
			if (!call.allowFunction()) {
				if(withDebug) {
					call.getDebug().out("Rejecting " + describe()
						+ "\n- not a function", 5);
				}
				return false;
			}
		} else {
			if (!call.allowProcedure()) {
				if(withDebug) {
					call.getDebug().out("Rejecting " + describe()
						+ "\n- not a procedure", 5);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Verify whether or not this overload matches the parameters of the
	 * specified procedure call.
	 * @param call the call to check.
	 * @param withDebug set true for details on why the overloading is or
	 * isn't allowed; false to skip that if false.
	 * @param missingOutParameters list (may be null) to which missing out
	 *  parameter names may be added (if everything else matches).
	 * @return true if it matches, false if it isn't.
	 */
	protected boolean matchesCall(PlsqlCall call, boolean withDebug,
			List<String> missingOutParameters) {
		// Earlier bindings from another overload are cleared first, because the second loop treats
		// an unbound value as unmatched.
		call.resetParameterMatches();
		boolean match = true;
		
		if(!matchesFunctionOrProcedure(call, withDebug)) {
			return false;
		}
		
		// Verify that every parameter has a value.
		for (int i = 0; i < getParameters().length; ++i) {
			ProcedureParameter param = getParameters()[i];
			ParameterValue paramValue = call.getParameterValue(param.getValueName());
			if(paramValue == null) {
				// A missing value is only an error for an IN parameter without a default; an
				// OUT-only parameter may be left out.
				if (param.isIn() && !param.hasDefaultValue()) {
					// Without debug, the first mismatch returns at once; with debug, every reason
					// is logged before returning false.
					if (!withDebug) {
						return false;
					}
					// The header line is logged only before the first reason, since match is still
					// true at that point.
					if(match) {
						call.getDebug().out("Unable to match " + describe()
							+ "\nReasons follow...", 5);
					}
					call.getDebug().out("No value passed in for parameter "
						+ param.getName(), 5);
					match = false;
				}
				// Missing OUT names are recorded even when an IN parameter has already failed, so
				// callers should check the result first.
				if(param.isOut() && missingOutParameters != null) {
					missingOutParameters.add(param.getName());
				}
			} else {
				paramValue.setParameter(param);
			}
		}
		
		// Verify that every input parameter matches a name.
		for(int v = 0; v < call.getParameterValues().size(); ++v) {
			ParameterValue paramValue = call.getParameterValues().get(v);
			// Any value that no parameter claimed makes this overload a mismatch, so extra names
			// never get silently dropped.
			if(paramValue.getParameter() == null) {
				if (!withDebug) {
					return false;
				}
				if(match) {
					call.getDebug().out("Unable to match " + describe()
						+ "\nReasons follow...", 5);
				}
				call.getDebug().out("No parameters match "
					+ paramValue.getName(), 5);
				match = false;
			}
		}
		
		return match;
	}
	
	/**
	 * Describe the procedure and overload number.
	 * @param buf buffer to which to append that description.
	 */
	public void describe(StringBuffer buf) {
		buf.append(getDefinition().getFullName());
		if(getOverloadNumber() != 0) {
			buf.append(" (overload ");
			buf.append(getOverloadNumber());
			buf.append(")");
		}
		// Checking the field first lets a description be written during parsing, where
		// getParameters would throw.
		if(parameters != null && getParameters().length > 0) {
			for(int i = 0; i < getParameters().length; ++i) {
				buf.append("\n   ");
				buf.append(getParameters()[i]);
			}
		} else {
			buf.append("()");
		}
	}
	
	/**
	 * Describe the procedure and overload number.
	 * @return that description.
	 */
	public String describe() {
		StringBuffer buf = new StringBuffer();
		describe(buf);
		return buf.toString();
	}
	
	/**
	 * Generate example XSL for this call.
	 * @return the example XSL.
	 */
	public String exampleInputXsl() {
		ObjectTreeNode callNode = new ObjectTreeNode("plsql:call");
		callNode.setMetadata("name", getDefinition().getFullName().toLowerCase());
		callNode.setMetadata("function-or-procedure", isFunction() ? "function" : "procedure");
		for(int i = 0; i < getParameters().length; ++i) {
			ProcedureParameter parameter = getParameters()[i];
			// The function return value is an output, so it is left out of the input example.
			if(!parameter.isFunctionReturn()) {
				ObjectTreeNode parameterNode = callNode.addChild(
						parameter.getValueName().toLowerCase());
				if(parameter.isIn()) {
					parameter.getType().exampleXml(parameterNode);
				}
			}
		}
		return new ObjectTreeXMLAdapter(false).toEscapedXML(callNode);
	}

	/**
	 * Generate example XML for this call.
	 * @return the example XML.
	 */
	public String exampleOutputXml() {
		ObjectTreeNode callNode = new ObjectTreeNode("call");
		callNode.setMetadata("name", getDefinition().getFullName().toLowerCase());
		for(int i = 0; i < getParameters().length; ++i) {
			ProcedureParameter parameter = getParameters()[i];
			if(parameter.isOut()) {
				ObjectTreeNode parameterNode = callNode.addChild(
						parameter.getValueName().toLowerCase());
				parameter.getType().exampleXml(parameterNode);
			}
		}
		return new ObjectTreeXMLAdapter(false).toEscapedXML(callNode);
	}

	/**
	 * Log example XSL for this call.
	 */
	public void logExampleInputXsl() {
		StringBuffer buf = new StringBuffer("Example XSL");
		if(getOverloadNumber() != 0) {
			buf.append(" - overload ");
			buf.append(getOverloadNumber());
		}
		buf.append(":\n");
		buf.append(exampleInputXsl());
		Logger.log(buf.toString());
	}
	
	/**
	 * A description of this overloading.
	 * @return a description of this overloading.
	 */
	@Override
	public String toString() {
		return describe();
	}
	
	/**
	 * Get the key (function/procedure and parameter names) within this call
	 * that identifies which overloading should be called and how.
	 * @param call the overall call (which includes this overloading).
	 * @return this overloading's key within this call. This is a sorted List
	 * of the function/procedure and the parameter names.
	 */
	protected static Object getParametersKey(PlsqlCall call) {
		// This key holds only the kind and the value names; the key used for the SQL cache in
		// ProcedureOverloadCall also adds the type keys.
		List<ParameterValue> parameters = call.getParameterValues();
		List<String> key = new ArrayList<String>(parameters.size() + 1);
		key.add(call.getFunctionOrProcedure());
		for(int i = 0; i < parameters.size(); ++i) {
			key.add(parameters.get(i).getName());
		}
		// Sorting makes the key ignore the order in which values were passed, so ["p","a","b"] and
		// ["p","b","a"] match.
		Collections.sort(key);
		return key;
	}
}
