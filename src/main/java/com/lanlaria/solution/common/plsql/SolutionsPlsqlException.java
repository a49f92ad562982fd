/*
 * Reports PL/SQL call failures as a safe exception carrying a numeric error code, optional string
 * arguments and an optional cause. Each code constant is an index into ERR_MESSAGES, the table of
 * message templates this class hands to its superclass constructor, so a code and the template at
 * the same array position must stay aligned. Callers choose a code and pass the values its
 * template refers to by number, and the superclass receives the code, arguments, cause and table
 * together. Failed test-case requests can also be rebuilt as this exception type through the
 * static recreate method.
 */
package com.lanlaria.solution.common.plsql;

import com.lanlaria.solution.common.safe.SolutionsSafeException;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;

public class SolutionsPlsqlException extends SolutionsSafeException
{
	/**
	 * Each code equals the array index of its template in ERR_MESSAGES; for example FAIL_CALLING
	 * is 11, so it selects the template at position 11, which refers to {0} through {3}, so a
	 * caller should supply four arguments. Adding a code means appending a template at the
	 * matching position, since shifting entries would change the text that every existing code
	 * reports.
	 */
	public static final int ALL_TYPES_FOR_SCHEMA = 1;
	public static final int TYPE_NOT_IN_ALL_TYPES = 2;
	public static final int ALL_ARGUMENTS_FOR_PROC = 3;
	public static final int DESCRIBE_PROC = 4;
	public static final int ALL_COLL_TYPES_FAILURE = 5;
	public static final int ALL_COLL_TYPES_NO_ELEMENT = 6;
	public static final int ALL_TYPE_ATTRS_FAILURE = 7;
	public static final int NO_MATCHING_OVERLOAD = 8;
	public static final int FAIL_SET_PARAM = 9;
	public static final int FAIL_REGISTER_OUT_PARAM = 10;
	public static final int FAIL_CALLING = 11;
	public static final int FAIL_GET_OUT_PARAM = 12;
	public static final int FAIL_GET_OBJECT_ATTRIBUTES = 13;
	public static final int FAIL_GET_COLLECTION_ELEMENTS = 14;
	public static final int AMBIGUOUS_CALL = 15;
	public static final int FAIL_PARSE_PARAMETER_VALUE = 17;
	public static final int REDEFINE_COLLECTION_ELEMENT_TYPE = 18;
	public static final int NEW_OBJECT_ATTRIBUTE = 19;  // Throw exception if object is already registered and finalized
	public static final int REDEFINE_OBJECT_ATTRIBUTE = 20;
	public static final int UNKNOWN_ATTRIBUTE_ON_OBJECT = 21;
	public static final int EXPECT_COLLECTION_ELEMENT = 22;
	public static final int UNSUPPORTED_PACKAGE_SUBTYPE = 23;
	public static final int EXPECTING_COLLECTION = 24;
	public static final int EXPECTING_MAP = 25;
	public static final int FAIL_VALIDATE_PARAMETERS = 26;
	public static final int FAIL_SET_INDEX_PARAM = 27;
	public static final int EXPECTING_COLLECTION_NO_PARAM_NAME = 28;
	public static final int UNEXPECTED_REPLAY_TYPE = 29;
	public static final int ALL_SYNONYMS_FOR_SCHEMA = 30;
	public static final int FAIL_WRITE_TO_CLOB = 31;
	public static final int FAIL_CREATE_TEMPORARY_CLOB = 32;
	public static final int NO_CLOB_RETURNED = 33;
	public static final int FAIL_CREATE_AXIOM_CLOB = 34;
	
	/**
	 * Passes ERR_MESSAGES along with the code and arguments so the superclass works from this
	 * class's templates; the exception may be null when there is no underlying cause.
	 */
	public SolutionsPlsqlException(int errorCode, String[] args, Exception exception)
	{
		super(errorCode, args, exception, ERR_MESSAGES);
	}
	
	/**
	 * Convenience form for failures with no underlying cause; it delegates with a null exception.
	 */
	public SolutionsPlsqlException(int errorCode, String[] args)
	{
		this(errorCode, args, null);
	}

	/**
	 * Delegates to the inherited overload, naming this class as the exception type to produce from
	 * the given test-case failure.
	 */
	public static SolutionsPlsqlException recreateTestCaseFailure(TestCaseRequestFailureException e)
	{
		return recreateTestCaseFailure(e, SolutionsPlsqlException.class);
	}

	/**
	 * Position 0 is an empty entry so that codes can start at 1, and position 16 holds a template
	 * with no matching constant in this class. Placeholders refer to entries of the args array by
	 * index, not by where they appear in the text: template 17 shows {2} before {1}, so args[2] is
	 * the type name and args[1] the parameter value name. Embedded \n sequences make multi-line
	 * messages.
	 */
	protected static final String [] ERR_MESSAGES = {
		"",																																			// 0
		"Failed to retrieve Oracle types for schema {0}.  {1}",																						// 1
		"{0}.{1} not found in ALL_TYPES",																											// 2
		"Failed to retrieve procedure/function argument types for {0}.\n{1}",																		// 3
		"Failed to describe procedure/function {0}.  {1}",																							// 4
		"Failed to retrieve collection element type for {0}.{1}.  {2}",																				// 5
		"No matches found for collection type {0}.{1} in ALL_COLL_TYPES",																			// 6
		"Failed to retrieve type attributes for {0}.{1}.  {2}",																						// 7
		"Unable to match parameters in procedure/function {0}.\n - Parameter(s) specified:\n{1}\n - Procedure definition(s):\n{2}\nExample XSL sent to Safe Event Log (EventLog.log file)",	// 8
		"Failed to set parameter \"{1}\" on procedure/function {0} (to \"{2}\").\n{3}",																// 9
		"Failed to register out parameter \"{1}\" on procedure/function {0}.\n{2}",																	// 10
		"Failure calling procedure/function \"{0}\".\n{1}\n - Procedure/function SQL:\n{2}\n - Parameter(s) specified:\n{3}",						// 11
		"Failed to get out/return parameter value \"{1}\" on procedure/function {0}.\n{2}",															// 12
		"Failed to get object attributes for out/return parameter value \"{1}\" (path {2}) on procedure/function {0}.\n{3}",							// 13
		"Failed to get collection elements for out/return parameter value \"{1}\" (path {2}) on procedure/function {0}.\n{3}",							// 14
		"Ambiguous arguments to procedure/function {0}.  First two matching overloads:\n{1}\n{2}\nExample XSL sent to Safe Event Log (EventLog.log file)",			// 15
		"Failed to reconstruct test case request failure - unsupported exception class: \n{0}: {1}",											// 16
		"Failed to parse parameter type \"{2}\" for parameter value \"{1}\" (path {3}) on procedure/function {0}.\n  Invalid value: \"{4}\"\n  Reason: {5}",	// 17
		"Attempt to redefine collection element type.  Collection type = \"{0}\", existing element type = \"{1}\", new element type = \"{2}\"\n  If the type definition is being changed, either restart the isolated process, or consider using allow-call-cache=\"false\"",	// 18
		"Attempt to add new attribute to finalized object type.  Object type = \"{0}\", new attribute = \"{1}\".\n  If the type definition is being changed, either restart the isolated process, or consider using allow-call-cache=\"false\"",	// 19
		"Attempt to redefine attribute on object type.  Object type = \"{0}\", existing attribute = \"{1}\", new attribute = \"{2}\"\n  If the type definition is being changed, either restart the isolated process, or consider using allow-call-cache=\"false\"",	// 20
		"Attribute {0} not known for PL/SQL object type {1} (path {2})",																// 21
		"PL/SQL Collection elements should use \"element\" as tag name, found \"{0}\".  Collection type is {1} (path {2})",			// 22
		"Unsupported PL/SQL package subtype ({0}) for parameter \"{1}\" on procedure/function {2}",									// 23
		"Failed to parse parameter type \"{1}\" for parameter value \"{0}\" (path {2}) - expecting collection of values.\n  Invalid value: \"{3}\"",								// 24
		"Failed to parse parameter type \"{1}\" for parameter value \"{0}\" (path {2}) - expecting structure object type (Map).\n  Invalid value: \"{3}\"",								// 25
		"Failed to match parameter types for procedure/function {0} - reasons follow.\nExample XSL sent to Safe Event Log (EventLog.log file)\n\n{1}",	// 26
		"Failed to set collection index parameter \"{1}\" on procedure/function {0} (to \"{2}\").\n{3}",									// 27
		"Failed to parse parameter type \"{0}\" (path {1}) - expecting collection of values.\n  Invalid value: \"{2}\"",															// 28
		"Unrecognised type attribute ({0}) in replay XML (path {1})",																	// 29
		"Failed to retrieve Oracle synonyms for schema {0}.  {1}",																		// 30
		"Failed to write to Clob.\n{0}",																		// 31
		"Failed to create temporary Clob.\n{0}",																		// 32
		"Illegal State: No row returned from axiom_clobs for clob id {0}",																		// 33
		"Failed to create Axiom Clob.\n{0}"																		// 34
	};
}
