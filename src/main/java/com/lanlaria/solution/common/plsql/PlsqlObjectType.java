package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An object or PL/SQL record.
 * 
 */
public class PlsqlObjectType extends PlsqlComplexType {

    /** Value for {@link #getDataType} indicating the type is a PL/SQL record. */
    public static final String PLSQL_RECORD = "PL/SQL RECORD";

    /** Value for {@link #getDataType} indicating the type is an SQL object. */
    public static final String OBJECT = "OBJECT";

    /** Value for the resultNode's type metadata on SQL object or PL/SQL record values. */
    public static final String OBJECT_TYPE = "object";

    /** SQL to get the data dictionary details on an object type's attributes. */
    private static final String ALL_TYPE_ATTRS =
        "SELECT attr_name, attr_type_owner, attr_type_name, attr_no " + " FROM all_type_attrs WHERE owner = ? AND type_name = ?";

    /** Initial attribute details. */
    private List<PlsqlObjectAttribute> initialAttributes = new ArrayList<PlsqlObjectAttribute>();

    /** All attributes, in order of their declaration. */
    private PlsqlObjectAttribute[] attributes;

    /**
     * Constructs a complex type.
     * 
     * @param dataType value for {@link #getDataType()}
     * @param typeOwner value for {@link PlsqlType#getTypeOwner}
     * @param typeName value for {@link PlsqlType#getTypeName}
     */
    protected PlsqlObjectType(String dataType, String typeOwner, String typeName) {
        super(dataType, typeOwner, typeName);
    }

    /**
     * Constructs a complex type.
     * 
     * @param dataType value for {@link #getDataType()}
     * @param typeOwner value for {@link PlsqlType#getTypeOwner}
     * @param typeName value for {@link PlsqlType#getTypeName}
     * @param typeSubname value for {@link PlsqlType#getTypeSubname}
     */
    protected PlsqlObjectType(String dataType, String typeOwner, String typeName, String typeSubname) {
        super(dataType, typeOwner, typeName, typeSubname);
    }

    public boolean isObject() {
        return true;
    }

    /** Indicates whether this object can be null. */
    private boolean canBeNull() {
        // A PL/SQL record has no NULL of its own, so only SQL objects get the NULL / NOT NULL
        // guard in the generated SQL and the matching indicator in the out variable.
        return !PLSQL_RECORD.equalsIgnoreCase(getDataType());
    }

    /** Indicates whether this object is a record. */
    private boolean isRecord() {
        // Compared ignoring case, so a data type of "pl/sql record" also counts as a record.
        return PLSQL_RECORD.equalsIgnoreCase(getDataType());
    }

    /** Gets an ordered array of attributes. */
    public PlsqlObjectAttribute[] getAttributes() {
        // Attributes exist only after finishInitialization has run, so calling this earlier is a
        // programming error, not a data error.
        if (attributes == null) {
            throw new IllegalStateException("Type attributes not initialized for " + getName());
        }
        return attributes;
    }

    /** Gets the attribute specified by attribute name. */
    public PlsqlObjectAttribute getAttribute(String attributeName) {
        // A null, empty or blank name matches only an attribute whose own name is null, such as an
        // unnamed element type registered through addChildType.
        boolean nullName = (attributeName == null || attributeName.trim().length() == 0);
        for (int i = 0; i < getAttributes().length; i++) {
            if (nullName) {
                if (getAttributes()[i].getName() == null) {
                    return getAttributes()[i];
                }
            } else {
                assert attributeName != null;
                // Matching ignores case, since XML element names and map keys are lowercased while
                // dictionary attribute names may be upper case.
                if (attributeName.equalsIgnoreCase(getAttributes()[i].getName())) {
                    return getAttributes()[i];
                }
            }
        }
        return null;
    }

    /**
     * Initialize the attributes of the object. After the initialization is complete, the
     * getAttributes method may be called.
     * 
     * @param descriptions registered descriptions of all types
     * @param connection managed connection for the metadata retrieval
     * @throws SolutionsPlsqlException on any metadata database lookup failures
     */
    protected void initialize(PlsqlDescriptions descriptions, Connection connection) throws SolutionsPlsqlException {

        // Package subtypes are not read from all_type_attrs; their attributes come only through
        // addChildType before finishInitialization.
        if (attributes == null && !isPackageSubtype()) {
            // Not initialized
            if (initialAttributes == null) {
                // The list is nulled by finishInitialization, so reaching here means attributes
                // were sorted and then cleared again.
                throw new IllegalStateException("Attributes already initialized");
            }

            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = connection.prepareStatement(ALL_TYPE_ATTRS);
                ps.setString(1, getTypeOwner());
                ps.setString(2, getTypeName());
                rs = ps.executeQuery();

                while (rs.next()) {
                    String attrTypeOwner = rs.getString("attr_type_owner");
                    String attrTypeName = rs.getString("attr_type_name");
                    // A null attr_type_owner marks a built-in type, which is looked up by name
                    // alone; otherwise it is looked up by owner and type name.
                    PlsqlType attrType =
                        descriptions.getType(
                            attrTypeOwner != null ? null : attrTypeName,
                            attrTypeOwner,
                            attrTypeOwner != null ? attrTypeName : null,
                            null,
                            connection,
                            false);
                    // attr_no is the declared position, and finishInitialization later sorts by
                    // it, so the query needs no ORDER BY.
                    initialAttributes.add(new PlsqlObjectAttribute(this, rs.getInt("attr_no"), rs.getString("attr_name"), attrType));
                }

            } catch (SQLException ex) {
                throw new SolutionsPlsqlException(
                    SolutionsPlsqlException.ALL_TYPE_ATTRS_FAILURE,
                    new String[] {
                        getTypeOwner(), getTypeName(), ex.toString()
                    },
                    ex);
            } finally {
                // Only the statement is closed here; the result set is left to close along with
                // it.
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception ex) {
                        Logger.log(ex);
                    }
                }
            }

            // Work through the child attributes
            for (PlsqlObjectAttribute attribute : initialAttributes) {
                // Child types are initialized only after the result set has been read, so nested
                // lookups do not run while this cursor is still open.
                attribute.getType().initialize(descriptions, connection);
            }

            // Sort the attributes into position order
            finishInitialization();

        }
    }

    /**
     * Adds a child type. This is used to register a child type that was not directly retrieved from
     * the metadata. e.g. the data type of a collection element is implied by the collection type,
     * but the element type has no name. The element type is just an anonymous part of that type.
     * 
     * @param attributeName name (or null for unnamed)
     * @param position position (-1 for not a positioned attribute)
     * @param type the added child type
     * @throws SolutionsPlsqlException if this attribute has already been added under a different
     *             name, position or type
     * @see PlsqlType#addChildType
     */
    protected void addChildType(String attributeName, int position, PlsqlType type) throws SolutionsPlsqlException {
        // While the list still exists, additions are just collected; after finishInitialization a
        // repeat call has to describe an attribute that is already there.
        if (initialAttributes != null) {
            // Add simply to the current list
            initialAttributes.add(new PlsqlObjectAttribute(this, position, attributeName, type));

        } else {
            // Validate that the new attribute matches the original
            PlsqlObjectAttribute existingAttribute = getAttribute(attributeName);
            if (existingAttribute == null) {
                throw new SolutionsPlsqlException(
                    SolutionsPlsqlException.NEW_OBJECT_ATTRIBUTE,
                    new String[] {
                        getName(), new PlsqlObjectAttribute(this, position, attributeName, type).describe()
                    });
            }

            // Types are compared by identity, so the same type must come back from the
            // descriptions each time it is looked up.
            if (position != existingAttribute.getPosition() || type != existingAttribute.getType()) {
               throw new SolutionsPlsqlException(
                    SolutionsPlsqlException.REDEFINE_OBJECT_ATTRIBUTE,
                    new String[] {
                         getName(),
                         existingAttribute.describe(),
                         new PlsqlObjectAttribute(this, position, attributeName, type).describe()
                    });
             }
        }
    }

    /**
     * Sets the initial attributes, etc. fields in ordered arrays, in the order of their positions.
     * Marks initialization as complete by nulling the initial* fields.
     */
    protected void finishInitialization() {
        if (attributes == null) {
            // Not already processed
            if (initialAttributes == null) {
                throw new IllegalStateException("Attributes already initialized");
            }
            // Any position ties keep whatever order the comparator gives them, because Arrays.sort
            // on objects is a stable merge sort.
            attributes = new PlsqlObjectAttribute[initialAttributes.size()];
            initialAttributes.toArray(attributes);
            Arrays.sort(attributes, new PlsqlObjectAttribute.PositionComparator());
            // Nulling the list marks initialization as complete; initialize, addChildType and this
            // method all test for it.
            initialAttributes = null;

        } else if (initialAttributes != null) {
            // Attributes already sorted while the list is non-null means a child was added after
            // initialization finished.
            throw new IllegalStateException("No further attributes should have been added");
        }
    }

    /**
     * Parses an XML object / record value. The returned value is an object of a type defined by the
     * caller. Elements of the result instance refer to elements from parsing each of the
     * attributes. Will be called only for types that are XML-compatible.
     * 
     * @param element the element to be parsed
     * @param parameter the parameter being parsed
     * @param path the user-perspective path into the parameter
     * @return the parsed value as an appropriate object
     * @throws SolutionsPlsqlException if the value cannot be parsed for any reason, or is illegal
     */
    protected Object parseValue(Element element, ProcedureParameter parameter, String path) throws SolutionsPlsqlException {
        // The map is keyed by lowercased element name, which is the same key that later lookups
        // build with getName().toLowerCase().
        Map<String, Object> map = new HashMap<String, Object>(getAttributes().length);
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
           // Text, whitespace and comment nodes between attribute elements are ignored.
           if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element)children.item(i);
                String attributeName = XmlUtils.getLocalName(childElement).toLowerCase();
                PlsqlObjectAttribute attribute = getAttribute(attributeName);
                if (attribute == null) {
                    throw new SolutionsPlsqlException(
                        SolutionsPlsqlException.UNKNOWN_ATTRIBUTE_ON_OBJECT,
                        new String[] {
                            attributeName, getName(), path
                        });
                }
                // A repeated element silently replaces the earlier value for that attribute.
                // Attributes with no element stay out of the map, so later lookups get null for
                // them.
                map.put(attributeName, attribute.getType().parseValue(childElement, parameter, path));
            }
        }
        return map;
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
        // Only the value's shape is checked here; the attribute values inside the map are not
        // validated.
        if (!(valueObject instanceof Map)) {
            throw new SolutionsPlsqlException(
                SolutionsPlsqlException.EXPECTING_MAP, new String[] {
                    parameter.getName(), getName(), path, String.valueOf(valueObject)
                });
        }
    }

    /**
     * Adds parameter keys for this type. Each key should include more than the value set for the
     * entire parameter, as the parameter keys are used for caching the result metadata, not the
     * call metadata.
     * 
     * @param key the key array to which values are to be added
     * @param valueObject the parsable value, from <code>getValue</code> or the parsed default value
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     */
    protected void addParameterKeys(List<String> key, Object valueObject, String path) throws SolutionsPlsqlException {
        Map<String, Object> map = (Map<String, Object>)valueObject;

        // A null object adds a single key, while a non-null one adds one key per attribute, so
        // NULL and all-null-attributes stay distinct.
        if (map == null) {
            // NULL-valued
            key.add(path + "=NULL");
        } else {
            // Each attribute
            for (int i = 0; i < getAttributes().length; i++) {
                PlsqlObjectAttribute attribute = getAttributes()[i];
                attribute.getType().addParameterKeys(key, map.get(attribute.getName().toLowerCase()), appendPathFor(path, attribute));
            }
        }
    }

    /**
     * Appends any initialization SQL required by this type to the given overload's initialization
     * buffer. The SQL may be a call to a constructor for constructor-bearing types, or a direct
     * assignment of an array value.
     * 
     * @param overloadCall the overloaded call being initialized
     * @param varName name of PL/SQL variable for this complex type
     * @param valueObject the parsable value, from <code>getValue</code> or the parsed default value
     * @param parameterName the parameter name (for use in XML containers etc.)
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     * @see #appendCallSql
     */
    protected void appendInitializationSql(ProcedureOverloadCall overloadCall, String varName, Object valueObject, String parameterName, String path) throws SolutionsPlsqlException {
        Map<String, Object> map = (Map<String, Object>)valueObject;

        SqlWriter initBuf;

        // An object is built with one constructor call that uses named arguments. A record has no
        // constructor, so each field is assigned on its own line.
        if (!isRecord()) {
            // Object constructor call
            initBuf = new SqlWriter("   ");
            initBuf.append(varName);
            initBuf.append(" := ");
            // The constructor name is the lowercased type name, for example a type T_ADDR with
            // attributes street and zip gives "v := t_addr(\n      street => ?\n     ,zip => ?);".
            initBuf.append(getName().toLowerCase());
            initBuf.append("(\n      ");
            boolean firstParam = true;
            for (int i = 0; i < getAttributes().length; i++) {
                PlsqlObjectAttribute attribute = getAttributes()[i];
                if (firstParam) {
                    firstParam = false;
                } else {
                    initBuf.append("\n     ,");
                }
                initBuf.append(attribute.getName().toLowerCase());
                initBuf.append(" => ");
                // The value map must be non-null here, because it is read with map.get and has no
                // null check.
                attribute.getType().appendCallSql(
                    initBuf,
                    overloadCall,
                    map.get(attribute.getName().toLowerCase()),
                    attribute.getName().toLowerCase(),
                    true,
                    false,
                    appendPathFor(path, attribute));
            }

            initBuf.append(");\n");

        } else {
            // PL/SQL record attribute assignments
            initBuf = new SqlWriter();
            for (int i = 0; i < getAttributes().length; i++) {
                PlsqlObjectAttribute attribute = getAttributes()[i];
                initBuf.append("   ");
                initBuf.append(varName);
                initBuf.append(".");
                initBuf.append(attribute.getName().toLowerCase());
                initBuf.append(" := ");
                attribute.getType().appendCallSql(
                    initBuf,
                    overloadCall,
                    map.get(attribute.getName().toLowerCase()),
                    attribute.getName().toLowerCase(), 
                    true,
                    false, 
                    appendPathFor(path, attribute));
                initBuf.append(";\n");
            }
        }

        SqlWriter initializingBuf = overloadCall.getInitializingBuf();
        // The whole statement is built in its own buffer first and then appended in one step, so
        // each attribute's SQL lands inside it.
        initializingBuf.append(initBuf);
    }

    /**
     * Appends the SQL needed to call the procedure and set a value for this type. For complex types
     * which involve collections or sub-objects, may append ? parameters.
     * 
     * @param buf the SQL buffer to which the SQL is to be appended
     * @param overloadCall the overloadCall for the call into BizLogicUtil
     * @param varName name of the PL/SQL variable, or null to declare a new one
     * @param valueObject the parsable value, from <code>getValue</code> or the parsed default value
     * @param inlineSubstitutionValid indicates whether direct substitution is permitted; if not,
     *            then a buffered variable must be introduced
     * @param parameterName the parameter name (for use in XML containers etc.)
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     */
    protected void appendOutParamSql(SqlWriter buf, ProcedureOverloadCall overloadCall, String varName, Object valueObject, boolean inlineSubstitutionValid, String parameterName, String path)
    throws SolutionsPlsqlException {
        if (varName == null) {
            // A new variable is declared and put in the call only when the caller has none; its
            // attributes are then unpacked in the out block.
            varName = declareVar(overloadCall, parameterName);
            buf.append(varName);
        }

        appendOutVarSql(overloadCall.getOutBuf(), overloadCall, "   ", varName, parameterName, path);
    }

    /**
     * Appends the SQL needed to retrieve a value from this type to the given buffer, where the
     * procedure call executed has been passed the mega out variable defined in the generated
     * overloaded call.
     * 
     * @param buf the SQL buffer to which the SQL is to be appended
     * @param overloadCall the overloadCall for the call into BizLogicUtil
     * @param valueExpression the SQL expression to get the value out of this field
     * @param parameterName the parameter name (for use in XML containers etc.)
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on error
     */
    protected void appendOutVarSql(SqlWriter buf, ProcedureOverloadCall overloadCall, String indent, String valueExpression, String parameterName, String path)
    throws SolutionsPlsqlException {
        buf.append(indent);
        buf.append("-- ");
        buf.append("Work through the attributes on ");
        buf.append(valueExpression);
        buf.append("\n");

        String extraIndent = indent + "   ";

        if (canBeNull()) {
            // May be NULL
            buf.append(indent);
            buf.append("IF ");
            buf.append(valueExpression);
            buf.append(" IS NOT NULL THEN\n");
            // The 'NOT NULL' marker is written first, ahead of the attribute values, which is the
            // order extractOutVarResult reads them back in.
            overloadCall.assignOutVarElement(buf, extraIndent, "'NOT NULL'");
            buf.append("\n");

        } else {
            // PL/SQL record - no direct NULL value
            buf.append(indent);
            // The BEGIN ... END block has no condition; it only keeps records nested the same way
            // as the IF branch.
            buf.append("BEGIN\n");
        }

        // Describe each attribute
        for (int i = 0; i < getAttributes().length; i++) {
            PlsqlObjectAttribute attribute = getAttributes()[i];
            if (i > 0) {
                buf.append("\n");
            }
            String attributeValueExpression = valueExpression + "." + attribute.getName().toLowerCase();
            // Each attribute adds its own elements to the out variable in declaration order.
            // extractOutVarResult has to consume them in that same order.
            attribute.getType().appendOutVarSql(buf, overloadCall, extraIndent, attributeValueExpression, attribute.getName().toLowerCase(), appendPathFor(path, attribute));
        }

        if (canBeNull()) {
            // May be NULL
            buf.append(indent);
            buf.append("ELSE");
            buf.append("-- ");
            buf.append(valueExpression);
            buf.append("\n");

            // When the object is NULL, only the 'NULL' marker is written and no attribute values
            // follow it.
            overloadCall.assignOutVarElement(buf, extraIndent, "'NULL'");

            buf.append(indent);
            buf.append("END IF;");

        } else {
            // PL/SQL record - no direct NULL value
            buf.append(indent);
            buf.append("END;");
        }

        buf.append("-- ");
        buf.append(valueExpression);
        buf.append("\n");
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
        Map<String, Object> map = (Map<String, Object>)valueObject;

        // For a null object nothing is bound. The attributes' ? placeholders come from
        // appendCallSql and are not reached on this path.
        if (map != null) {
            // Set each attribute's value
            for (int i = 0; i < getAttributes().length; i++) {
                PlsqlObjectAttribute attribute = getAttributes()[i];
                attribute.getType().setCallableStatement(conn, cs, sql, map.get(attribute.getName().toLowerCase()), overload, appendPathFor(path, attribute));
            }
        }
    }

    /**
     * Registers the output parameter(s) for the supplied parameter SQL.
     * <P>
     * Note that this is for methods with direct OUT parameters; methods using the bizLogicUtilCall
     * routine return data in a packaged out variable.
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
       // No atomic values at this level
    }

    /**
     * Gets the return object(s) for the supplied parameter SQL.
     * <P>
     * Note that this is for methods with direct OUT parameters; methods using the bizLogicUtilCall
     * routine return data in a packaged out variable.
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
        // No atomic return values
        return null;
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
        // Use the out variable
        return extractOutVarResult(parameter, outVarIterator, path);
    }

    /**
     * Gets the returned object directly from an output variable.
     *
     * Note that the outVarIterator may be read until a NOT NULL or NULL leading line is read.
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
        // Object value may be null
        String nullNotNull;
        // Records write no indicator line, so reading one here would throw the stream out of step.
        if (canBeNull()) {
            // NOT NULL / NULL indicator required
            nullNotNull = outVarIterator.next();
        } else {
            // PL/SQL record always has a value
            nullNotNull = "NOT NULL";
        }

        // Control on NULL indicator
        Map<String, Object> map;
        if ("NOT NULL".equals(nullNotNull)) {
            // Has a value
            map = new HashMap<String, Object>(getAttributes().length);
            for (int i = 0; i < getAttributes().length; i++) {
                PlsqlObjectAttribute attribute = getAttributes()[i];
                // Each attribute takes exactly the out lines it needs, so the order here must
                // match the order used in appendOutVarSql.
                Object attributeResultObject = attribute.getType().extractOutVarResult(parameter, outVarIterator, appendPathFor(path, attribute));
                map.put(attribute.getName().toLowerCase(), attributeResultObject);
            }
        } else if ("NULL".equals(nullNotNull)) {
            // Value is null
            map = null;
        } else {
            // Invalid indicator
            throw new IllegalStateException("Unexpected NULL/NOT NULL indicator for " + path + ": " + nullNotNull);
        }

        return map;
    }

    /**
     * Sets the supplied object as a child of the supplied resultNode. Any direct scalar child
     * values should be entered directly into the resultNode; any elaborate complex values should be
     * created as children.
     *
     * @param resultNode the resultNode for the returnValue document
     * @param valueObject the complex object value to convert into the node
     * @param path the user-perspective path into the parameter
     * @throws SolutionsPlsqlException on object access issues
     */
    protected void setValueNode(ObjectTreeNode resultNode, Object valueObject, String path)
    throws SolutionsPlsqlException {
        // The type is set even for a null value, so a node with no children can be read back as a
        // NULL object.
        resultNode.setMetadata("type", OBJECT_TYPE);
        if (valueObject != null) {
            Map<String, Object> map = (Map<String, Object>)valueObject;

            // Set each attribute's value
            for (int i = 0; i < getAttributes().length; i++) {
                PlsqlObjectAttribute attribute = getAttributes()[i];
                ObjectTreeNode attributeNode = resultNode.addChild(attribute.getName().toLowerCase());
                attribute.getType().setValueNode(attributeNode, map.get(attribute.getName().toLowerCase()), appendPathFor(path, attribute));
            }
        }
    }

    /**
     * Appends an attribute's name to a path, returning the path for the attribute.
     *
     * @param path the user-perspective path into the parameter
     * @return the path for the attribute
     */
    private String appendPathFor(String path, PlsqlObjectAttribute attribute) {
        if (path != null) {
            path = path + "." + attribute.getName();
        } else {
            path = attribute.getName();
        }
        return path;
    }

    /**
     * Appends the example XML for the type to the supplied node, which has already been
     * constructed with the name (if applicable) and metadata.
     * 
     * @param parameterNode node for writing the type metadata
     */
    protected void exampleXml(ObjectTreeNode parameterNode) {
        for (int i = 0; i < getAttributes().length; i++) {
            PlsqlObjectAttribute attribute = getAttributes()[i];
            ObjectTreeNode attributeNode = parameterNode.addChild(attribute.getName().toLowerCase());
            attribute.getType().exampleXml(attributeNode);
        }
    }

    /**
     * Recreate an Object's map from serialized XML. The resultNode is generally the one originally
     * produced by this class in a previous call.
     *
     * @param resultNode the results resultNode for the type
     * @param path the user-perspective path into the parameter 
     * @return new, typed instance representing the resultNode
     * @throws SolutionsPlsqlException on bad form for XML
     * @see #setValueNode
     */
    protected static Object recreateObjectValue(ObjectTreeNode resultNode, String path)
    throws SolutionsPlsqlException {
       // An object with no children reads back as null. A non-null object with zero attributes
       // would also come back as null.
       if (resultNode.getChildCount() == 0) {
          // NULL object
          return null;
       } else {
          // Has attributes
          Map<String, Object> map = new HashMap<String, Object>();
          Iterator<ObjectTreeNode> iter = resultNode.getChildren();
          while (iter.hasNext()) {
             ObjectTreeNode attributeNode = iter.next();
             // Keys come from the element names written by setValueNode, which are already
             // lowercase.
             map.put(attributeNode.getElementName(), PlsqlType.recreateValue(attributeNode, path + "." + attributeNode.getElementName()));
          }
          return map;
       }
    }

}
