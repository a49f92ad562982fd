package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The descriptions of PL/SQL procedures.
 * Call getProcedureDefinition() to retrieve a ProcedureDefinition,
 * which contains the definitions of the procedure arguments.
 */
public class PlsqlDescriptions
{
    private static final String ALL_TYPES_BY_OWNER =
	    "SELECT type_name, typecode FROM all_types WHERE owner = ?";
    private static final String ALL_SYNONYMS_BY_OWNER =
	    "SELECT synonym_name, table_owner, table_name FROM all_synonyms WHERE owner = ?";

    private Map<String, ProcedureDefinition> procedureDefinitions =
            new HashMap<String, ProcedureDefinition>();
    private Map<String, PlsqlType> types = new HashMap<String, PlsqlType>();
    private Set<String> typeOwners = new HashSet<String>();

    /**
     * Returns the definition for a PL/SQL procedure.
     * @param qualifiedProcedureName - either "schema.package.proc" or "schema.proc"
     * @param connection
     * @param parentDebug
     * @return
     * @throws SolutionsPlsqlException
     */
    public ProcedureDefinition getProcedureDefinition(String qualifiedProcedureName,
	    Connection connection, Debug parentDebug) throws SolutionsPlsqlException
    {
	// A name with no dot is rejected here; a single dot means a standalone procedure, as in
	// "schema.proc".
	int firstDotIndex = qualifiedProcedureName.indexOf('.');
	if (firstDotIndex < 0) {
	    throw new IllegalArgumentException("Expecting a '.' in procedure name: " + qualifiedProcedureName);
	}
	
	// Everything before the first dot is the schema. With two or more dots, the text after the
	// second dot, further dots included, becomes the procedure name.
	String schemaName = qualifiedProcedureName.substring(0, firstDotIndex);
	String packageName;
	String procedureName;
	int secondDotIndex = qualifiedProcedureName.indexOf('.', firstDotIndex+1);
	if (secondDotIndex >= 0) {
	    packageName = qualifiedProcedureName.substring(firstDotIndex + 1, secondDotIndex);
	    procedureName = qualifiedProcedureName.substring(secondDotIndex + 1);
	} else {
	    packageName = null;
	    procedureName = qualifiedProcedureName.substring(firstDotIndex + 1);
	}
	return getProcedureDefinition(schemaName, packageName, procedureName, connection, parentDebug);
    }

    /**
     * Returns the definition for a PL/SQL procedure.
     * @param schemaName
     * @param packageName - may be null
     * @param procedureName - mandatory
     * @param connection
     * @param db
     * @return
     * @throws SolutionsPlsqlException
     */
    public ProcedureDefinition getProcedureDefinition(String schemaName, String packageName, String procedureName,
	    Connection connection, Debug db) throws SolutionsPlsqlException
    {
	ProcedureDefinition retVal;
	
	// The key is upper-cased, so "scott.pkg.proc" and "SCOTT.PKG.PROC" share one cached
	// definition; the names passed on keep their original case.
	String key = ProcedureDefinition.makeFullName(schemaName, packageName, procedureName).toUpperCase();
	// Loading happens inside the lock, so concurrent callers for any procedure wait, but each
	// definition is loaded at most once and only stored after loadArguments succeeds; a failed
	// load leaves nothing cached and is retried on the next call.
	synchronized (procedureDefinitions) {
	    retVal = procedureDefinitions.get(key);
	    if (retVal == null) {
		retVal = new ProcedureDefinition(schemaName, packageName, procedureName, db);
		retVal.loadArguments(this, connection);
		procedureDefinitions.put(key, retVal);
	    }
	}

	return retVal;
    }

    /**
     * Returns an object representing the specified type.
     * Works for PL/SQL simple types, e.g. "INTEGER(9)" -
     * the dataType may include parantheses.
     * Also works if typeName is specified (as an object TYPE);
     * the typeOwner is then mandatory.
     * @pre dataType != null and/or typeName != null
     * @param dataType - NUMBER, VARCHAR2, etc.
     * @param typeOwner
     * @param typeName
     * @param typeSubname
     * @param connection
     * @return PlsqlType
     * @throws SolutionsPlsqlException
     */
    protected PlsqlType getType(String dataType, String typeOwner, String typeName, String typeSubname,
	    Connection connection)
    throws SolutionsPlsqlException
    {
	return getType(dataType, typeOwner, typeName, typeSubname, connection, true);
    }

    /**
     * Package-access version of getType().
     * Allows returning the type without initializing it.
     * @param dataType
     * @param typeOwner
     * @param typeName
     * @param typeSubname
     * @param connection
     * @param initialize
     * @return
     * @throws SolutionsPlsqlException
     */
    PlsqlType getType(String dataType, String typeOwner, String typeName, String typeSubname,
	    Connection connection, boolean initialize)
    throws SolutionsPlsqlException
    {
	String key;
	if (typeName != null) {
	    if (typeOwner == null) {
		throw new IllegalStateException("Type name specified without type owner");
	    }
	    // Object types are keyed "OWNER.NAME" or "OWNER.NAME.SUBNAME", in the same upper-case form
	    // getTypeCodes uses, so a bulk-loaded type is found by this lookup.
	    key = typeOwner.toUpperCase() + "." + typeName.toUpperCase();
	    if (typeSubname != null) {
		key += "." + typeSubname.toUpperCase();
	    }
	} else {
	    key = dataType.toUpperCase();
	}

	PlsqlType retVal;
	// Types are cached here, so they are shared by all procedures.
	synchronized (this.types) {
	    retVal = this.types.get(key);
	    if (retVal == null) {
		// A type is built directly when it has no owner (a simple type such as "INTEGER(9)") or
		// when it has a subname (a PL/SQL RECORD or PL/SQL TABLE). Any other owned type, or one
		// given without a dataType, must come from the owner's catalogue.
		if (dataType != null && (typeOwner == null || typeSubname != null)) {
		    retVal = newType(dataType, typeOwner, typeName, typeSubname);
		} else {
		    // Load all types and synonyms of the owner, then look again.
		    getTypeCodes(typeOwner, connection);

		    // getTypeCodes loads each owner only once, so a type created after that first load is
		    // not found here and raises error 2 for the rest of this object's life.
		    retVal = this.types.get(key);
		    if (retVal == null) {
			throw new SolutionsPlsqlException(SolutionsPlsqlException.TYPE_NOT_IN_ALL_TYPES,
				new String[] {typeOwner, typeName});
		    }
		}
		this.types.put(key, retVal);
	    }

	    // Initialization runs on every call, cached or new, still under the types lock, so it must
	    // cope with being called again for the same type.
	    if (initialize) {
		retVal.initialize(this, connection);
	    }
	}
        return retVal;
    }

    private void getTypeCodes(String typeOwner, Connection connection)
            throws SolutionsPlsqlException {
	// The owner is recorded before querying, so if either query fails the owner is not queried
	// again and its missing types fail with error 2 from then on.
	if (this.typeOwners.add(typeOwner)) {
	    PreparedStatement typesStatement = null;
	    ResultSet typesResult = null;
	    try {
		typesStatement = connection.prepareStatement(ALL_TYPES_BY_OWNER);
		typesStatement.setString(1, typeOwner);
		typesResult = typesStatement.executeQuery();
		while (typesResult.next()) {
		    String typeName = typesResult.getString("type_name");
		    String typeCode = typesResult.getString("typecode");
		    String key = typeOwner.toUpperCase()
			    + "." + typeName.toUpperCase();
		    // Entries put here overwrite any cached type with the same key, and the caller holds
		    // the types lock throughout.
		    this.types.put(key, newType(typeCode, typeOwner, typeName, null));
		}
	    }
	    catch (SQLException ex) {
	        throw new SolutionsPlsqlException(SolutionsPlsqlException.ALL_TYPES_FOR_SCHEMA,
	                new String[] {typeOwner, ex.toString()}, ex);
	    }
	    finally {
		if (typesResult != null) {
		    try { typesResult.close(); } catch (Exception ex) { Logger.log(ex); }
		}
		if (typesStatement != null) {
		    try { typesStatement.close(); } catch (Exception ex) { Logger.log(ex); }
		}
	    }

	    PreparedStatement synonymsStatement = null;
	    ResultSet synonymsResult = null;
	    try {
		synonymsStatement = connection.prepareStatement(ALL_SYNONYMS_BY_OWNER);
		synonymsStatement.setString(1, typeOwner);
		synonymsResult = synonymsStatement.executeQuery();
		while (synonymsResult.next()) {
		    String synonymName = synonymsResult.getString("synonym_name");
		    String tableOwner = synonymsResult.getString("table_owner");
		    String tableName = synonymsResult.getString("table_name");
		    String key = typeOwner.toUpperCase()
			    + "." + synonymName.toUpperCase();
		    // Synonyms are loaded after types, so a synonym sharing a name with a type of the same
		    // owner replaces it in the cache.
		    this.types.put(key,
			    new PlsqlSynonymType(typeOwner, synonymName, tableOwner, tableName));
		}
	    }
	    catch (SQLException ex) {
	        throw new SolutionsPlsqlException(SolutionsPlsqlException.ALL_SYNONYMS_FOR_SCHEMA,
	                new String[] {typeOwner, ex.toString()}, ex);
	    }
	    finally {
		if (synonymsResult != null) {
		    try { synonymsResult.close(); } catch (Exception ex) { Logger.log(ex); }
		}
		if (synonymsStatement != null) {
		    try { synonymsStatement.close(); } catch (Exception ex) { Logger.log(ex); }
		}
	    }
	}
    }

    private PlsqlType newType(String dataType, String typeOwner, String typeName, String typeSubname) {
	// The dataType match ignores case. Anything unrecognised, including a size such as
	// "NUMBER(9)", becomes a simple type.
	if ("OBJECT".equalsIgnoreCase(dataType)) {
	    return new PlsqlObjectType(dataType, typeOwner, typeName);
	} else if ("PL/SQL RECORD".equalsIgnoreCase(dataType)) {
	    return new PlsqlObjectType(dataType, typeOwner, typeName, typeSubname);
        } else if ("TABLE".equalsIgnoreCase(dataType)) {
            return new PlsqlCollectionType(dataType, typeOwner, typeName);
        } else if ("VARRAY".equalsIgnoreCase(dataType)) {
            return new PlsqlCollectionType(dataType, typeOwner, typeName);
	} else if ("COLLECTION".equalsIgnoreCase(dataType)) {
	    return new PlsqlCollectionType(dataType, typeOwner, typeName);
	} else if ("PL/SQL TABLE".equalsIgnoreCase(dataType)) {
	    return new PlsqlCollectionType(dataType, typeOwner, typeName, typeSubname);
	} else {
	    return new PlsqlSimpleType(dataType);
	}
    }
}
