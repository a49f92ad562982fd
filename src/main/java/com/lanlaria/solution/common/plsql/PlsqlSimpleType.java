package com.lanlaria.solution.common.plsql;

import com.lanlaria.solution.common.telnet.ClobUtils;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A simple Oracle type.
 * 
 */
public class PlsqlSimpleType extends PlsqlType {

    /** Value for {@link #getName} indicating the type is a CLOB. */
    public static final String CLOB = "CLOB";

    /** Value for {@link #getName} indicating the type is a NUMBER. */
    public static final String NUMBER = "NUMBER";

    /** Value for the resultNode's type metadata on simple values. */
    public static final String SIMPLE_TYPE = "simple";

    /** The Oracle data type name. */
    private String dataType;

    /**
     * Constructs a simple type.
     *
     * @param dataType value for {@link #getName()}
     */
    protected PlsqlSimpleType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Gets the Oracle data type name for this type.
     */
    public String getName() {
        return dataType;
    }

    public boolean isSimpleType() {
        return true;
    }

    /**
     * Initializes this type, getting all needed details from the metadata description of users'
     * types.
     *
     * @param descriptions registered descriptions of all types
     * @param connection managed connection for the metadata retrieval
     */
    protected void initialize(PlsqlDescriptions descriptions, Connection connection) {
        // Nothing to do
    }

    /**
     * Adds a child type. This is used to register a child type that was not directly retrieved from
     * the metadata. Simple types have no child types, so this always fails.
     *
     * @param attributeName name (or null for unnamed)
     * @param position position (-1 for not a positioned attribute)
     * @param type the added child type
     */
    protected void addChildType(String attributeName, int position, PlsqlType type) {
        throw new IllegalStateException("Attempt to add a child type to a simple type");
    }

    /**
     * Marks initialization as complete. Has no impact for simple types.
     */
    protected void finishInitialization() {
    }

    /**
     * Parses an XML value. The returned value is an object of the appropriate type for the type's
     * name. Will be called only for types that are XML-compatible.
     * 
     * @param element the element to be parsed
     * @param parameter the parameter being parsed
     * @param path the user-perspective path into the parameter
     * @return the parsed value as an appropriate object
     * @throws SolutionsPlsqlException if the value cannot be parsed for any reason, or is illegal
     */
    protected Object parseValue(Element element, ProcedureParameter parameter, String path) throws SolutionsPlsqlException {
        String xmlValue = XmlUtils.getElementText(element);
        
        return parseValue(xmlValue, parameter, path);
    }

    /**
     * Validates a value assumed to be compatible with this type.
     * 
     * @param valueObject the value to be validated
     * @param parameter the parameter being validated
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException if the value cannot be processed for any reason, or is
     *             illegal
     */
    protected void validate(Object valueObject, ProcedureParameter parameter, String path) throws SolutionsPlsqlException {
        parseValue(valueObject, parameter, path);
    }

    /**
     * Adds parameter keys for this type. Each key should include more than the value set for the
     * entire parameter, as the parameter keys are used for caching the result metadata, not the
     * call metadata. A simple type doesn't add anything to the key since it is a single unique
     * value.
     * 
     * @param key the key array to which values are to be added
     * @param valueObject the parsable value, from <code>getValue</code> or the parsed default value
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     */
    protected void addParameterKeys(List<String> key, Object valueObject, String path) throws SolutionsPlsqlException {
        // No-op - nothing to add
    }

    /**
     * Appends the SQL needed to call the procedure and set a value for this type. For complex types
     * which involve collections or sub-objects, may append ? parameters. For simple types, adds a
     * ? parameter.
     * 
     * @param buf the SQL buffer to which the SQL is to be appended
     * @param overloadCall the overloadCall for the call into BizLogicUtil
     * @param valueObject the parsable value, from <code>getValue</code> or the parsed default value
     * @param parameterName the parameter name (for use in XML containers etc.). Unused in scalar
     *            types.
     * @param isIn whether the value is passed in
     * @param isOut whether the value is passed out
     * @param path the user-perspective path into the parameter
     */
    protected void appendCallSql(SqlWriter buf, ProcedureOverloadCall overloadCall, Object valueObject, String parameterName, boolean isIn, boolean isOut, String path) {
        // Just add a parameter reference
        buf.addParameter(path);
    }

    /**
     * Appends the SQL needed to retrieve a value from this type to the given buffer, where the
     * procedure call executed has been passed the mega out variable defined in the generated
     * overloaded call.
     *
     * @param buf the SQL buffer to which the SQL is to be appended
     * @param overloadCall the overloadCall for the call into BizLogicUtil
     * @param valueExpression the SQL expression to get the value out of this field
     * @param parameterName the parameter name (for use in XML containers etc.). Unused in scalar
     *            types.
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     * @see #appendCallSql
     * @see #extractOutVarResult
     */
    protected void appendOutVarSql(SqlWriter buf, ProcedureOverloadCall overloadCall, String indent, String valueExpression, String parameterName, String path)
    throws SolutionsPlsqlException {
        // Append to the out variable
        overloadCall.assignOutVarElement(buf, indent, valueExpression);
    }

    /**
     * Sets the supplied value in the callable statement for the supplied parameter SQL. Any
     * newly-created additions to the connection should be registered against the connection's
     * temporary resource stack (see
     * {@link com.lanlaria.solution.common.telnet.ConnectionInfo#registerTemporary}). <STRONG>These need
     * to be immediately registered rather then when iterating through the parameters, since it's
     * the order of the registered elements that matters to ensure proper resource closeout.</STRONG>
     * <P>
     * This method may have to set multiple parameters in the call, or may have to use a stored
     * in-connection utility method to access other functionality on the typed elements of the
     * value.
     * <P>
     * <CODE>conn</CODE> may be null: it is advised that only callers with no current
     * <CODE>conn</CODE> such as {@link #validate} pass in null, as this will prevent the class
     * from opening the connection to do its work. If passed a null connection, and the type needs
     * a connection to properly initialize the callable statement, an exception will be thrown.
     *
     * @param conn the managed connection of the current Telnet session
     * @param cs the callable statement being used for this parameter
     * @param sql object describing all parameters of the call
     * @param valueObject the parsable value, from <code>getValue</code> or the parsed default value
     * @param overload the overloaded call being initialized
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     */
    protected void setCallableStatement(Connection conn, CallableStatement cs, SqlWriter sql, Object valueObject, ProcedureOverload overload, String path)
    throws SolutionsPlsqlException {
        // String.valueOf gives "null" for a null value, but that text is used only in the error
        // message; nulls are bound with setNull.
        String valueString = String.valueOf(valueObject);

        try {
            // Set the value
            int position = sql.getParameterPosition(path);
            if (valueObject != null) {
                // Only CLOB values longer than 30000 characters are sent as a temporary CLOB;
                // shorter values go through setString.
                if (CLOB.equalsIgnoreCase(getName()) && (valueString.length() > 30000)) {
                    // Create a new CLOB for the data
                    Clob clob = new ClobUtils(conn).createTemporaryClob(valueString);
                    cs.setClob(position, clob);
                } else {
                    // Try to set as simple string
                    cs.setString(position, valueString);
                }
            } else {
                // Nulls are always bound as VARCHAR, whatever the declared data type.
                cs.setNull(position, Types.VARCHAR);
            }

        } catch (SQLException ex) {
            throw new SolutionsPlsqlException(
                SolutionsPlsqlException.FAIL_SET_PARAM,
                new String[] {
                    overload.describe(), path, valueString, ex.toString()
                },
                ex);
        }
    }

    /**
     * Registers the output parameter for the supplied parameter SQL.
     * 
     * @param cs the callable statement being used for this parameter
     * @param sql object describing all parameters of the call
     * @param parameter the currently-active parameter
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     * @see #getResultObject
     */
    protected void registerOutParameter(CallableStatement cs, SqlWriter sql, ProcedureParameter parameter, String path)
    throws SolutionsPlsqlException {

        try {
            int position = sql.getParameterPosition(path);
            // Every simple OUT value is registered as VARCHAR and read with getString, and
            // getResultObject then turns it back into its type.
            cs.registerOutParameter(position, java.sql.Types.VARCHAR);

        } catch (SQLException ex) {
            throw new SolutionsPlsqlException(
                SolutionsPlsqlException.FAIL_REGISTER_OUT_PARAM,
                new String[] {
                    parameter.getOverload().describe(), parameter.getName(), ex.toString()
                },
                ex);
        }
    }

    /**
     * Gets the return object(s) for the supplied parameter SQL.
     * 
     * @param cs the callable statement being used for this parameter
     * @param sql object describing all parameters of the call
     * @param parameter the currently-active parameter
     * @param path the user-perspective path into the parameter
     * @return the return object for the supplied parameter SQL, typically <CODE>null</CODE> for non-atomic types
     * @throws SolutionsPlsqlException on error
     */
    protected Object getSqlResult(CallableStatement cs, SqlWriter sql, ProcedureParameter parameter, String path)
    throws SolutionsPlsqlException {
        String sqlValue;
        try {
            int position = sql.getParameterPosition(path);
            sqlValue = cs.getString(position);

        } catch (SQLException ex) {
            throw new SolutionsPlsqlException(
                SolutionsPlsqlException.FAIL_GET_OUT_PARAM,
                new String[] {
                    parameter.getOverload().describe(), parameter.getName(), ex.toString()
                },
                ex);
        }
        return sqlValue;
    }

    /**
     * Gets the returned object. Typically this is a reference to the previous column and the return
     * object that is passed as sqlValue is ignored - the object as a whole is treated as a unit,
     * rather than considering each in-line component of the previous return object.
     * <P>
     * The outVarIterator should only be consumed if it is needed. Methods that depend directly on
     * the primary return detail should ignore the outVarIterator and leave it unmodified, while
     * methods that need to iterate through the components may do so, leaving the iterator
     * progressed as far as is needed.
     * 
     * @param sqlValue the previously-retrieved value
     * @param parameter the currently-active parameter
     * @param outVarIterator unpacking the output variable when referring to an appended value
     * @param path the user-perspective path into the parameter
     * @return the return object for the supplied parameter SQL
     * @throws SolutionsPlsqlException on error
     */
    protected Object getResultObject(Object sqlValue, ProcedureParameter parameter, Iterator<String> outVarIterator, String path)
    throws SolutionsPlsqlException {

        // Return object is parsed version of output
        return parseValue(sqlValue, parameter, path);
    }

    /**
     * Gets the returned object directly from an output variable.
     * 
     * @param parameter the currently-active parameter
     * @param outVarIterator currently-iterating out variable
     * @param path the user-perspective path into the parameter
     * @return the return object for the supplied parameter SQL
     * @throws SolutionsPlsqlException on error
     * @see #appendOutVarSql
     */
    protected Object extractOutVarResult(ProcedureParameter parameter, Iterator<String> outVarIterator, String path)
    throws SolutionsPlsqlException {
        // Get next result
        return parseValue(outVarIterator.next(), parameter, path);
    }

    /**
     * Sets the supplied object as a child of the supplied resultNode. Any direct scalar child
     * values should be entered directly into the resultNode; any elaborate complex values should be
     * created as children.
     *
     * @param resultNode the resultNode for the returnValue document
     * @param valueObject the scalar value to convert into the node
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on object access issues
     */
    protected void setValueNode(ObjectTreeNode resultNode, Object valueObject, String path)
    throws SolutionsPlsqlException {
        resultNode.setMetadata("type", SIMPLE_TYPE);
        resultNode.setMetadata("data-type", getName());
        if (valueObject != null) {
            resultNode.setBodyText(String.valueOf(valueObject));
        }
    }

    /**
     * Parses the value of the simple item. Data type dependent.
     * 
     * @param value the value to be validated
     * @param parameter the parameter being validated
     * @param path the user-perspective path into the parameter
     * @return the parsed value as an appropriate object
     * @throws SolutionsPlsqlException if the value cannot be processed for any reason, or is
     *             illegal
     */
    private Object parseValue(Object value, ProcedureParameter parameter, String path)
    throws SolutionsPlsqlException {
        Object resultObject;
        // Only string input is converted, so a value that is already a BigDecimal, or a null,
        // passes through unchanged.
        if (NUMBER.equalsIgnoreCase(getName()) && (value instanceof String)) {
            // Attempt to get as Bigdecimal number
            try {
                // BigDecimal keeps the exact decimal digits, for example "1.10" stays at scale 2
                // instead of turning into a binary double.
                resultObject = new BigDecimal((String) value);
            } catch (NumberFormatException ex) {
                throw new SolutionsPlsqlException(
                    SolutionsPlsqlException.FAIL_PARSE_PARAMETER_VALUE,
                    new String[] {
                        parameter.getOverload().describe(), parameter.getName(), getName(), path, (String) value, ex.toString()
                    },
                    ex);
            }

        } else {
            // Pass through unchanged
            resultObject = value;
        }
        return resultObject;
    }

    /**
     * Appends the example XML for the type to the supplied node, which has already been
     * constructed with the name (if applicable) and metadata. For simple types, this sets the
     * example value to the data type.
     * 
     * @param parameterNode node for writing the type metadata
     */
    protected void exampleXml(ObjectTreeNode parameterNode) {
        parameterNode.setBodyText(getName());
    }

    /**
     * Recreate an object of the appropriate type for a simple item. The data type for the simple
     * item is set in the <code>data-type</code> metadata attribute. The resultNode is generally
     * the one originally produced by this class in a previous call.
     *
     * @param resultNode the result node for the value part of the returnValue
     * @param path the user-perspective path into the parameter 
     * @return new, typed instance representing the resultNode
     * @see #setValueNode
     */
    protected static Object recreateSimpleValue(ObjectTreeNode resultNode, String path) {
        // An empty body can't be told apart from null, so an empty string read back becomes null.
        if (resultNode.getBodyText() == null || resultNode.getBodyText().length() == 0) {
            // No value specified in the XML - assume it to be null
            return null;
        }

        // Create an object based on the data type
        String dataType = resultNode.getMetadata("data-type");
       if (NUMBER.equalsIgnoreCase(dataType)) {
            // No number check happens here, so a non-numeric body throws NumberFormatException,
            // not SolutionsPlsqlException.
            return new BigDecimal(resultNode.getBodyText());
        } else {
            // Pass through as simple value
            return resultNode.getBodyText();
        }
    }

}
