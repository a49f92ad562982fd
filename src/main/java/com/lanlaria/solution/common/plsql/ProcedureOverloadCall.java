package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the SQL generated for a specific procedure overloading for a
 * particular set of name/value pairs.
 */
class ProcedureOverloadCall {
	/** Start of variable declarations. */
	private static final String DECLARE = "DECLARE\n";
	
	/** Padding that lines up the types of declared variables. */
	private static final String DECLARATION_TYPE_SPACES =
		               "                                  ";
	
	/** This is used when initializing a variable with a Collection. */
	static final String NEW_COLLECTION = "()";
	
	/**
	 * The PL/SQL name of the Solutions Virtual Table type.
	 */
	private static final String VTABTYPE = "ims_api.vtabtype";
	
	/** Start of the calling commands. */
	static final String BEGIN = "BEGIN\n";
	
	/** Indentation for commands and after a \n. */
	static final String INDENT = "   ";
	
	/** This is used to increase the size of a Collection's vtabtype. */
	static final String EXTEND = ".EXTEND;\n";
	
	/** Start of an element number. */
	static final String ELEMENT_NO_START = "(";
	
	/** End of an element number. */
	static final String ELEMENT_NO_END = ")";
	
	/** Assignment operator. */
	static final String ASSIGN = " := ";
	
	/** The NULL keyword. */
	static final String NULL = "NULL";
	
	/** Closing of a variable initialization and a command. */
	static final String END_LINE = ";\n";
	
	/** Initialization value to use when starting arrays. */
	private static final String NUMBER_ZERO = "NUMBER" + ASSIGN + "0";
	
	/** Used to increment the index in a for loop for Collections. */
	static final String PLUS_ONE = " + 1";
	
	/** Start of a comment line. */
	static final String COMMENT = "-- ";
	
	/** A line break. */
	static final String NEW_LINE = "\n";
	
	/** The count attribute of a Collection. */
	static final String COUNT = ".COUNT";
	
	/** Declare strings to this length. */
	static final String VARCHAR2_4000 = "VARCHAR2(4000)";
	
	/** This doubles the size of a Collection. */
	static final String TIMES_TWO = " * 2";
	
	/** DOT. */
	static final String DOT = ".";
	
	/** Used in a loop over all elements in a Collection. */
	static final String FIRST = ".FIRST" + END_LINE;

	/** Used in a loop over all elements in a Collection. */
	static final String WHILE = "WHILE ";
	
	/** Used in a loop over all elements in a Collection. */
	static final String IS_NOT_NULL_LOOP = " IS NOT NULL LOOP\n";
	
	/** Used in a loop over all elements in a Collection. */
	static final String NEXT = DOT + "NEXT(";
	
	/** Used in a loop over all elements in a Collection. */
	static final String END_LOOP = "END LOOP;\n";
	
	/** Conditional generation based on the NULLness of a value. */
	static final String IF = "IF ";
	
	/** Conditional generation based on the NULLness of a value. */
	static final String IS_NOT_NULL_THEN = " IS NOT NULL THEN\n";
	
	/** A string version of the word NOT NULL. */
	static final String NOT_NULL_STRING = "'NOT NULL'";
	
	/** NOT NULL. */
	static final String NOT_NULL = "NOT NULL";
	
	/** The implied else in generated code. */
	static final String ELSE = "ELSE";
	
	/** A string version of the word NULL. */
	static final String NULL_STRING = "'" + NULL + "'";
	
	/** Used after either the true or false value in generated code. */
	static final String END_IF = "END IF;";
	
	/** Used when passing parameters to a procedure call. */
	static final String START_PARAMETERS = "(\n      ";
	
	/** Used when passing parameters to a procedure call. */
	static final String NEXT_PARAMETER = "\n     ,";
	
	/** Named association in parameter passing to a procedure call. */
	static final String PARAMETER_VALUE = " => ";
	
	/** Used when passing parameters to a procedure call as a text marker. */
	static final String SUBSTITUTION_MARKER = "?";
	
	/** Used when ending parameter passing to a procedure call. */
	static final String END_PARAMETERS = ");\n";
	
	/** End of the generated block. */
	static final String END = "END;";
	
	/** The overload about which this contains information. */
	private ProcedureOverload overload;
	
	/** The generated SQL for the call. */
	private final SqlWriter sql;
	
	/**
	 * Buffer for the declaration of variables.
	 */
	private SqlWriter declaresBuf;
	
	/**
	 * Buffer for the initialization of parameter values
	 * (booleans to integers, etc.).
	 */
	private SqlWriter initializingBuf;
	
	/**
	 * Buffer for the procedure call statement.
	 */
	private SqlWriter procBuf;
	
	/**
	 * Buffer for out parameter type indexing.
	 */
	private SqlWriter outBuf;
	
	/**
	 * Set of variable names registered for a call with prefix counts.
	 */
	private Map<String,Integer> usedVariables;
	
	/**
	 * Name of outVar and parameter used in receiving out parameters.
	 */
	private String outVarName;
	
	/**
	 * Name of index and parameter used in collecting out parameters.
	 */
	private String outVarElementName;
	
	/**
	 * Construct SQL for this combination of name/value pairs.
	 * @param overload the overload that uses these parameter names for this
	 * call.
	 * @param call the overall call to a procedure (can be any overload).
	 * @throws SolutionsPlsqlException if anything goes wrong.
	 */
	protected ProcedureOverloadCall(
			ProcedureOverload overload, PlsqlCall call)
			throws SolutionsPlsqlException {
		this.overload = overload;
		usedVariables = new HashMap<String,Integer>();
		// Declarations are gathered apart and placed before BEGIN later, because types may add
		// variables while the call is still being written.
		initializingBuf = new SqlWriter(BEGIN);
		procBuf = new SqlWriter();
		procBuf.append(INDENT);
		// If this is a function, then the function's value is
		// assigned to the return variable.
		if (overload.isFunction()) {
			// The return value is written as the assignment target ahead of the procedure name,
			// giving "return_var := name(...)".
			overload.getFunctionReturnParameter().getType().appendCallSql(
					procBuf, this, null,
					"return_var", false, true, "return");
			procBuf.append(ASSIGN);
		}
		procBuf.append(overload.getDefinition().getFullName());
		procBuf.append(START_PARAMETERS);
		ProcedureParameter[] parameters = overload.getParameters();
		// The call lists the parameter names.
		boolean firstParam = true;
		for (int i = 0; i < parameters.length; ++i) {
			ProcedureParameter param = parameters[i];
			// Values are looked up by declared name here, while matchesCall looks them up by value
			// name.
			ParameterValue paramValue = call.getParameterValue(param.getName());
			// Parameters without a value are left out of the call so PL/SQL uses their defaults;
			// OUT parameters are always passed so their results can be read.
			if(paramValue != null || param.isOut()) {
				// Return value always handled by ASSIGN branch, not here.
				if (param.isFunctionReturn()) {
					continue;
				}
				if (firstParam) {
					firstParam = false;
				} else {
					procBuf.append(NEXT_PARAMETER);
				}
				// Named association, as in "p_a => ?", keeps the call correct when defaulted
				// parameters are left out.
				procBuf.append(param.getName().toLowerCase());
				
				procBuf.append(PARAMETER_VALUE);
				// The parameter type writes the value of that parameter.
				param.getType().appendCallSql(
						procBuf, this,
						paramValue != null ? paramValue.getValue() : null,
						param.getName(), param.isIn(), param.isOut(),
						param.getName());
			}
		}
		procBuf.append(END_PARAMETERS);
		
		// Generate the code.
		if (declaresBuf != null) {
			sql = declaresBuf;
			sql.append(initializingBuf);
		} else {
			sql = initializingBuf;
		}
		sql.append(procBuf);
		// The out variable assignment is written only when outBuf exists, since types fill that
		// collection from outBuf code.
		if (outBuf != null) {
			sql.append(outBuf);
			if (outVarName != null) {
				sql.append(INDENT);
				// The collection is bound as a marker here, which is what makes its position
				// available for registerOutParameter in call.
				sql.addParameter(outVarName);
				sql.append(ASSIGN);
				sql.append(outVarName);
				sql.append(END_LINE);
			}
		}
		sql.append(END);
		sql.finish();
		
		// Don't need the rest of construction information anymore.
		declaresBuf = null;
		initializingBuf = null;
		procBuf = null;
		outBuf = null;
		usedVariables = null;
	}
	
	/**
	 * Get the overload about which this contains information.
	 * @return the overload about which this contains information.
	 */
	protected ProcedureOverload getOverload() {
		return overload;
	}
	
	/**
	 * Submit this call. If needed, test case information will be generated.
	 * @param call the overall call to a procedure (can be any overload).
	 * @param testCasePrefix the prefix for this call's factors in the
	 *  generated test case (used for debugging and test cases); can be null
	 *  if no test case is needed.
	 * @throws SolutionsPlsqlException if anything goes wrong.
	 */
	protected void call(PlsqlCall call, String testCasePrefix) throws SolutionsPlsqlException {
		call.getDebug().out(sql.getSql(), 5);
		call.getDebug().out(call.summarizeParameters(), 5);
		CallableStatement cs = null;
		try {
			if(call.getTestCaseGenerator() != null) {
				call.getTestCaseGenerator().save(
						testCasePrefix + "-request.txt",
						new ObjectTreeXMLAdapter().toEscapedXML(call.getRequestNode()));
				call.getTestCaseGenerator().save(
						testCasePrefix + "-request.sql",
						sql.getSql());
			}
			List<ParameterValue> parameterValues = call.getParameterValues();
			cs = call.getConnection().prepareCall(sql.getSql());
			// Bind the values of the IN parameters.
			for(int i = 0; i < parameterValues.size(); ++i) {
				ParameterValue paramValue = parameterValues.get(i);
				// Each value must have been bound to a parameter by matchesCall on this overload
				// before the statement is run.
				if(paramValue.getParameter() == null) {
					throw new IllegalStateException(
							"Parameter value not initialized: "
							+ overload.getDefinition().getFullName() 
							+ "." + paramValue.getName());
				}
				if(paramValue.getParameter().isIn()) {
					paramValue.getParameter().getType()
						.setCallableStatement(call.getConnection(),
								cs, sql,
								paramValue.getValue(),
								overload, paramValue.getName());
				}
			}
			for (int p = 0; p < overload.getParameters().length; ++p) {
				ProcedureParameter param = overload.getParameters()[p];
				if (param.isOut()) {
					param.getType().registerOutParameter(
							cs, sql, param, param.getValueName());
				}
			}
			Iterator<String> outVarIterator;
			// The collection is registered by the upper-case type name, since the JDBC driver
			// looks up array types by that name.
			if(outVarName != null) {
				cs.registerOutParameter(
						sql.getParameterPosition(outVarName),
						Types.ARRAY, VTABTYPE.toUpperCase());
			}
			cs.execute();
			if(outVarName != null) {
				// Arrays are turned into Iterator instances for use below.
				Array array = cs.getArray(sql.getParameterPosition(outVarName));
				// The cast assumes the collection holds strings; each OUT parameter then reads its
				// values from the iterator in parameter order.
				String[] outVarStrings = (String[])array.getArray();
				outVarIterator = Arrays.asList(outVarStrings).iterator();
			} else { // fail if a parameter asks for out_var values
				// With no collection generated, any type that tries to read from it fails right
				// away instead of reading nothing.
				outVarIterator = new Iterator<String>() {
					public boolean hasNext() {
						throw new IllegalStateException(
								"No out_var generated in call to "
								+ getOverload().getDefinition().getFullName());
					}
					public String next() {
						throw new IllegalStateException(
								"No out_var generated in call to "
								+ getOverload().getDefinition().getFullName());
					}
					public void remove() {
						throw new IllegalStateException(
								"No out_var generated in call to "
								+ getOverload().getDefinition().getFullName());
					}
				};
			}
			for (int p = 0; p < overload.getParameters().length; ++p) {
				// Add the value of each OUT parameter to the result.
				ProcedureParameter param = overload.getParameters()[p];
				if (param.isOut()) {
					Object valueObject = param.getResultObject(call, cs, sql, outVarIterator);
					param.addValueNode(call.getResultNode(), valueObject);
				}
			}
			call.getDebug().out(call.getResultXml(), 5);
			if(call.getTestCaseGenerator() != null) {
				call.getTestCaseGenerator().save(testCasePrefix + "-response.txt",
				                                 call.getResultXml());
			}
		} catch (Exception ex) {
			SolutionsPlsqlException plsqlEx = new SolutionsPlsqlException(
					SolutionsPlsqlException.FAIL_CALLING,
					new String[] {
							overload.getDefinition().getFullName(),
							ex.toString(), sql.getSql(),
							call.summarizeParameters() },
					ex);
			if(call.getTestCaseGenerator() != null) {
				call.getTestCaseGenerator().save(
						testCasePrefix + "-failure.xml",
						plsqlEx);
			}
			throw plsqlEx;
		} finally {
			if(cs != null) {
				try {
					cs.close();
				} catch(Exception ex) {
					Logger.log(ex);
				}
			}
		}
	}
	
	/**
	 * Get the buffer for declares (generated by conversions); if there were
	 * conversions, this will contain a DECLARE and the initializing buffer
	 * will be appended to it.
	 * @return the buffer for declarations.
	 */
	protected SqlWriter getDeclaresBuf() {
		// Being non-null shows the constructor is still running, since it nulls the buffers when
		// it finishes.
		if (initializingBuf == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		if (declaresBuf == null) {
			declaresBuf = new SqlWriter(DECLARE);
		}
		return declaresBuf;
	}

	/**
	 * Get the buffer for initialization (generated by conversions and
	 * functions).
	 * @return the buffer for initialization (e.g., booleans into integers).
	 */
	protected SqlWriter getInitializingBuf() {
		if (initializingBuf == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		return initializingBuf;
	}

	/**
	 * Get the buffer for the procedure statement.
	 * @return the procedure statement buffer.
	 */
	protected SqlWriter getProcBuf() {
		if (procBuf == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		return procBuf;
	}

	/**
	 * Get the buffer for out parameter post processing.
	 * @return the out parameter post processing buffer.
	 */
	protected SqlWriter getOutBuf() {
		// This is checked against procBuf, not outBuf, because outBuf is created lazily here and
		// would be null at first.
		if (procBuf == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		if (outBuf == null) {
			outBuf = new SqlWriter(NEW_LINE);
		}
		return outBuf;
	}

	/**
	 * Get the name of the out variable (create and register it if needed).
	 * @return the out variable name
	 */
	protected String getOutVarName() {
		if (initializingBuf == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		if (outVarName == null) {
			// The variable is declared once per call and reused by every OUT parameter, each
			// taking the next element.
			outVarName = uniqueVariableName("lsa_out_var");
			getDeclaresBuf().append(INDENT);
			getDeclaresBuf().append(outVarName);
			getDeclaresBuf().append(declarationTypeSpaces(outVarName));
			getDeclaresBuf().append(VTABTYPE);
			getDeclaresBuf().append(ASSIGN);
			getDeclaresBuf().append(VTABTYPE);
			getDeclaresBuf().append(NEW_COLLECTION);
			getDeclaresBuf().append(END_LINE);
		}
		return outVarName;
	}
	
	/**
	 * Get the name of the out element variable (create and register it if
	 * needed).
	 * @return the out element variable name
	 */
	protected String getOutElementVarName() {
		if (initializingBuf == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		if (outVarElementName == null) {
			outVarElementName = uniqueVariableName("ln_out_index");
			getDeclaresBuf().append(INDENT);
			getDeclaresBuf().append(outVarElementName);
			getDeclaresBuf().append(declarationTypeSpaces(outVarElementName));
			getDeclaresBuf().append(NUMBER_ZERO);
			getDeclaresBuf().append(END_LINE);
		}
		return outVarElementName;
	}

	/**
	 * Generate code to assign the value to the next element in the out
	 * parameter variable.
	 * @param buf the buffer to receive the code
	 * @param indent the indentation for each new line
	 * @param valueExpression the expression returning the value to assign
	 */
	protected void assignOutVarElement(
			SqlWriter buf, String indent, String valueExpression) {
		// Each element is written as EXTEND, then increment the index, then assign, so the first
		// value goes to element 1.
		buf.append(indent);
		buf.append(getOutVarName());
		buf.append(EXTEND);
		buf.append(indent);
		buf.append(getOutElementVarName());
		buf.append(ASSIGN);
		buf.append(getOutElementVarName());
		buf.append(PLUS_ONE);
		buf.append(END_LINE);
		buf.append(indent);
		buf.append(getOutVarName());
		buf.append(ELEMENT_NO_START);
		buf.append(getOutElementVarName());
		buf.append(ELEMENT_NO_END);
		buf.append(ASSIGN);
		buf.append(valueExpression);
		buf.append(END_LINE);
	}
	
	/**
	 * Generate a unique variable name based on the specified name.
	 * @param baseName the name to use as the base for a unique name; it is
	 * converted to lower case.
	 * @return the unique name.
	 */
	protected String uniqueVariableName(String baseName) {
		baseName = baseName.toLowerCase();
		if (usedVariables == null) {
			throw new IllegalStateException("Not generating SQL");
		}
		Integer count = usedVariables.get(baseName);
		if (count == null) {
			// The first use keeps the bare name and later uses add a count: "x", then "x2", then
			// "x3".
			usedVariables.put(baseName, new Integer(1));
			return baseName;
		}
		count = new Integer(count.intValue() + 1);
		usedVariables.put(baseName, count);
		return baseName + count.toString();
	}
	
	/**
	 * Generate the spaces that pad the specified name to the width of
	 * DECLARATION_TYPE_SPACES.
	 * @param variableName the variable name to be used.
	 * @return the spaces for that name.
	 * @see #DECLARATION_TYPE_SPACES
	 */
	protected String declarationTypeSpaces(String variableName) {
		// A name must be shorter than the padding so at least one space stays between the name and
		// its type.
		if(variableName.length() >= DECLARATION_TYPE_SPACES.length()) {
			throw new IllegalStateException(
					"Variable name too long: " + variableName);
		}
		// Padding plus name always has the padding's full width, so a 10-character name gets 24
		// spaces out of 34.
		return DECLARATION_TYPE_SPACES.substring(variableName.length());
	}
	
	/**
	 * Get the key (function/procedure and parameter names and value types)
	 * within this call that identifies which overloading should be called and
	 * how.
	 * @param call the overall call (which includes this overloading).
	 * @return this overloading's key within this call. This is a sorted List
	 * of the function/procedure, the parameter names and the keys added by
	 * the parameter types.
	 * @throws SolutionsPlsqlException if a parameter type can't add its keys.
	 */
	protected static Object getParametersKey(
			PlsqlCall call) throws SolutionsPlsqlException {
		List<ParameterValue> parameters = call.getParameterValues();
		List<String> key = new ArrayList<String>(parameters.size() + 1);
		key.add(call.getFunctionOrProcedure());
		for(int i = 0; i < parameters.size(); ++i) {
			ParameterValue paramValue = parameters.get(i);
			key.add(paramValue.getName());
			// The type can add keys from the value, so values of one name that need different SQL
			// get different cache entries; a value that no parameter claimed would fail here.
			paramValue.getParameter().getType().addParameterKeys(
					key, paramValue.getValue(), paramValue.getName());
		}
		Collections.sort(key);
		return key;
	}
}
