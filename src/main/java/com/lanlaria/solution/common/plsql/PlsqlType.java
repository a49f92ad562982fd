package com.lanlaria.solution.common.plsql;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The description of a Oracle PL/SQL or SQL data type used in a parameter for
 * a PL/SQL function or procedure.
 */
public abstract class PlsqlType {
   /** Metadata key for the kind of a stored value. */
	public static final String TYPE = "type";

	/** Map key for the parsed type of the datatype. */
	public static final String DATA_TYPE = "data-type";

	/**
	 * Protected so only subclasses in the type hierarchy create instances.
	 */
	protected PlsqlType() {}

   /** The name of this data type in the database.
    * @return the name of this data type.
    */
	public abstract String getName();

	//---------------------------------------------------------------------
	// Initialization calls.
	//---------------------------------------------------------------------

	/** Create this datatype, using the PL/SQL type map.
	 * Simple datatypes can be initialized in the constructor. User-defined
	 * subtypes must be initialized here when the complete list of datatypes
	 * is known, so that inter-type references can be handled.
	 * @param descriptions the PL/SQL type map.
	 * @throws SolutionsPlsqlException if there is a problem with the datatype
	 * definition cache.
	 */
	protected abstract void initialize(PlsqlDescriptions descriptions, Connection conn)
	   throws SolutionsPlsqlException;

	/**
	 * After an object type and all its attributes are loaded, finish all further
	 * type initialization.
	 */
	protected abstract void finishInitialization() throws SolutionsPlsqlException;

   /** Add a child datatype to this datatype. If this is an object type, one of
    * its attributes is a collection or object and should be noted in the
    * object type. If this is a collection, a record or collection is the
    * collection's type and should be noted.
    * @param attributeName the attribute name under which this child appears.
    * @param typePosition the subtype position.
    * @throws SolutionsPlsqlException
    */
   protected abstract void addChildType(String attributeName, int typePosition,
         PlsqlType childType) throws SolutionsPlsqlException;

   //---------------------------------------------------------------------
   // Parsing command calls.
   //---------------------------------------------------------------------

   /** Parse the value of a parameter for this datatype.
    * @param valueElement the parameter-value Element.
    * @param parameter the ProcedureParameter that the datatype applies to.
    * @param startName the parameter name to begin the name list.
    * @return the object corresponding to the parameter data.
    * @throws SolutionsPlsqlException if there is a problem creating the parameter
    * data.
    */
   protected abstract Object parseValue(Element valueElement,
         ProcedureParameter parameter, String startName)
      throws SolutionsPlsqlException;

   /** Validate the parameter's value.
    * @param value the parsed parameter value.
    * @param parameter the procedure parameter.
    * @throws SolutionsPlsqlException if the value is not correct.
    */
   protected abstract void validate(Object value,
         ProcedureParameter parameter, String startName)
      throws SolutionsPlsqlException;

   //---------------------------------------------------------------------
   // Stored procedure command calls.
   //---------------------------------------------------------------------

   /** Add this parameter's data that uniquely identifies the call.
    * @param keyNames Collection into which data is added.
    * @param value the parsed parameter value.
    */
   protected abstract void addParameterKeys(List<String> keyNames,
         Object value, String startName)
      throws SolutionsPlsqlException;

   /** Add the PL/SQL code so that this datatype calls the stored procedure.
	 * This handles building call parameters and adding it to a SQL statement.
	 * @param buf the SQL statement being built.
    * @param call the ProcedureOverloadCall.
	 * @param value the parameter's value.
	 * @param valueExp the parameter's name.
	 * @param inputParam are input variables read.
    * @param isOutput are output variables generated.
	 * @throws SolutionsPlsqlException if there is a problem updating datatype
	 * cache or adding code to buf.
	 */
	protected abstract void appendCallSql(SqlWriter buf, ProcedureOverloadCall call,
			Object value, String valueExp, boolean inputParam, boolean isOutput,
			String startName) throws SolutionsPlsqlException;

	/** Add parameter-variable declaration.
	 * Add a declaration of outVariable to a PL/SQL block.<br>
	 * outVariable must be a variable created previously, or expected to be
	 * created later.
	 * @param buf the SQL statement being built.
	 * @param call the overloaded subprogram call.
	 * @param blankString the index line (an indentation).
	 * @param outTypeString the parameter-variable definition.
	 * @param outVariable the name of the output variable
	 * @throws SolutionsPlsqlException if there is a problem updating datatype
	 * cache or adding code to buf.
	 */
    protected abstract void appendOutVarSql(SqlWriter buf, ProcedureOverloadCall call,
	         String blankString, String outTypeString, String outVariable,
	         String startName) throws SolutionsPlsqlException;

    //---------------------------------------------------------------------
	// SQL call statement execution calls.
	//---------------------------------------------------------------------

	/** Set the value represented by this subtype in the CallableStatement used
	 * to execute the stored function.
	 * @param conn the Connection to use to create the statements.
	 * @param cs the CallableStatement being created.
	 * @param sql the SQL for the call.
	 * @param value the parsed parameter value.
	 * @param overload the overloaded subprogram.
	 * @param startName the parameter path.
	 * @throws SolutionsPlsqlException if there is a problem adding a parameter
	 * value to the CallableStatement.
	 */
	protected abstract void setCallableStatement(Connection conn, CallableStatement cs,
			SqlWriter sql, Object value, ProcedureOverload overload, String startName)
         throws SolutionsPlsqlException;

	/** Register the type of the execution statement.
	 * @param cs the CallableStatement being created.
    * @param sql the SQL for the call
	 * @param parameter the parameter being set.
	 * @throws SolutionsPlsqlException if there is a problem adding a parameter
	 * value to the CallableStatement.
	 */
	protected abstract void registerOutParameter(CallableStatement cs, SqlWriter sql,
			ProcedureParameter parameter, String startName)
         throws SolutionsPlsqlException;

	/** Get the result of a stored procedure call for this subtype, from the
	 * parameter variable.
   * @param cs the CallableStatement being created.
	 * @param sql the SQL for the call.
	 * @param parameter the parameter being set.
	 * @throws SolutionsPlsqlException if there is a problem adding a parameter
	 * value to the CallableStatement.
	 */
    protected abstract Object getSqlResult(CallableStatement cs, SqlWriter sql,
            ProcedureParameter parameter, String startName)
         throws SolutionsPlsqlException;

	/** Get the result of a stored procedure call for this subtype, from value
	 * returned to the CallableStatement by the function call.
	 * @param value the value obtained from CallableStatement.
	 * @param parameter the procedure parameter being handled.
	 * @param outVarIterator values of variables waiting to be handled.
	 * @param startName the name of recreated parameter's tag.
	 * @throws SolutionsPlsqlException if there is a problem getting the result
	 * from the call.
	 */
	protected abstract Object getResultObject(Object value,
	         ProcedureParameter parameter, Iterator<String> outVarIterator,
	         String startName)
         throws SolutionsPlsqlException;

	/** Get the result of a stored procedure call for this subtype, from the
	 * next value in outVarIterator.
	 * @param parameter the procedure parameter being handled.
	 * @param outVarIterator values of variables waiting to be handled.
	 * @throws SolutionsPlsqlException if there is a problem getting the result
	 * from the call.
	 */
	protected abstract Object extractOutVarResult(ProcedureParameter parameter,
            Iterator<String> outVarIterator, String startName)
         throws SolutionsPlsqlException;

	/** Append the results of parse a parameter value.
	 * @param resultNode the Element to which the parsed value is set.
	 * @param value the parsed value.
	 * @throws SolutionsPlsqlException if there is a problem setting the value in
	 * the supplied result Element.
	 */
	protected abstract void setValueNode(ObjectTreeNode resultNode,
			Object value, String startName) throws SolutionsPlsqlException;

	/** Get an example Element for this datatype.
	 * @param exampleNode the node to which example data is added.
	 */
	protected abstract void exampleXml(ObjectTreeNode exampleNode);

	/**
	 * Defaults answer false; a subclass overrides only the kind it represents, and a synonym
	 * forwards to its target.
	 */
	public boolean isSimpleType() { return false; }

    public boolean isObject() { return false; }

    public boolean isCollection() { return false; }

    /**
     * Not overridden by the synonym class, so a synonym answers false here whatever its target is.
     */
    public boolean isPackageSubtype() { return false; }

	//---------------------------------------------------------------------
	// Object value display.
	//---------------------------------------------------------------------

	/** Describe this subtype in human-readable form.
	 * @param buf the StringBuffer used to describe this subtype.
	 */
	public void describe(StringBuffer buf) {
	   // Default description is just the name; subclasses append detail after it.
	   buf.append(getName());
	}

	/** Show the full text description of this subtype.
    * @return the text description.
    */
	public final String toString() {
	   // toString is final so every subclass's text comes from describe; override describe, not
	   // toString.
	   StringBuffer buf = new StringBuffer();
	   describe(buf);
	   return buf.toString();
	}

	//---------------------------------------------------------------------
	// Object serialization.
	//---------------------------------------------------------------------

	/** Recreate a Java object of the correct type from its node
    * representation.
    * @param objectNode a parameter data node containing the object's
	 * serialized representation.
    * @param startName the nodes' ancestor map key.
	 * @return the reconstructed object, of the correct type for the value of
	 * a parameter of this subtype.
	 * @throws SolutionsPlsqlException if the node's type is not recognized.
	 */
	protected static Object recreateValue(ObjectTreeNode objectNode, String startName)
			throws SolutionsPlsqlException {
		// Dispatch depends on the node's "type" metadata being exactly one of "simple", "object"
		// or "collection"; comparisons are case-sensitive.
		String typeName = objectNode.getMetadata(TYPE);
		// The literal comes first so a node with no type metadata (null) falls through to the
		// exception instead of throwing NullPointerException.
		if ("simple".equals(typeName)) {
			return PlsqlSimpleType.recreateSimpleValue(objectNode, startName);
		} else if ("object".equals(typeName)){
			return PlsqlObjectType.recreateObjectValue(objectNode, startName);
		} else if ("collection".equals(typeName)){
			return PlsqlCollectionType.recreateCollectionValue(objectNode, startName);
		}
		// Any unrecognized or missing type ends here; error code 29 carries the bad type name
		// (possibly null) and the start name for the message.
		throw new SolutionsPlsqlException(SolutionsPlsqlException.UNEXPECTED_REPLAY_TYPE,
            new String[] {typeName, startName});
	}
}
