package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
   Class used to wrap a collection or table type.
*/

public class PlsqlCollectionType extends PlsqlComplexType
{
   /**
      The <em>id</em> of a collection element item.
   */
   public static final String ELEMENT = "element";

   /**
      The <em>id</em> of a collection element index item.
   */
   public static final String INDEX = "index";

   /**
      The <em>id</em> attribute that indicates whether a collection is indexed.
   */
   public static final String INDEXED = "indexed";
      
   /**
      The <em>type</em> attribute value that indicates a collection.
   */
   public static final String COLLECTION_TYPE = "collection";

   /**
      The suffix appended to an element path to name the placeholder that holds
      the element's index.
   */
   private static final String INDEX_SUFFIX = "-index";

   /**
      The query used to find the element type of a collection or table.
   */
   private static final String ALL_COLL_TYPES =
      "SELECT elem_type_owner, elem_type_name FROM all_coll_types " +
      "WHERE owner = ? AND type_name = ?";
   
   /**
      The collection element type.
   */
   private PlsqlType elementType;
   
   /////////////////////////// Constructors ////////////////////////////////

   /**
      Creates a named type instance.
      
      @param dataType     the datatype of the collection
      @param typeOwner    the owner of the type
      @param typeName     the name of the type
   */
   protected PlsqlCollectionType(String dataType, String typeOwner, String typeName)
   {
      super(dataType, typeOwner, typeName);
   }
      
   /**
      Creates a named type instance.
      
      @param dataType     the datatype of the collection
      @param typeOwner    the owner of the type
      @param typeName     the name of the type
      @param typeSubname  the subname of the type
   */
   protected PlsqlCollectionType(String dataType, String typeOwner,
                                 String typeName, String typeSubname)
   {
      super(dataType, typeOwner, typeName, typeSubname);
   }
      
   /////////////////////////// Abstract Method Implementations ///////////////

   public boolean isCollection()
   {
      return true;
   }
   
   /**
      Gets the array element type.

      @return  the element type

      @exception IllegalStateException
                 if the element type has not been initialized
   */
   public PlsqlType getElementType()
   {
      if (elementType == null)
      {
         throw new IllegalStateException("Element type not initialized for " +
                                         getName());
      }
      
      return elementType;
   }
   
   /**
      Indicates whether a collection is indexed.

      @return  true if the collection is indexed, false otherwise
   */
   private boolean isIndexed()
   {
      // A collection declared inside a package is treated as an index-by table, keyed by its index
      // values, not by position.
      return isPackageSubtype();
   }

   /**
      Indicates whether the collection supports OUT parameters.  Not true of indexed collections
      or of collections of complex types.
      
      @return  true if the collection supports OUT parameters
   */
   private boolean supportsOutParameter()
   {
      // An array bound to a placeholder can only carry simple elements of a schema-level
      // collection, so every other collection is returned through the OUT variables.
      return getElementType().isSimpleType() && !isPackageSubtype();
   }
   /////////////////////////// Base Class Implementations ////////////////////

   protected void initialize(PlsqlDescriptions descriptions,
                             Connection        connection)
      throws SolutionsPlsqlException
   {
      // Package subtypes are skipped because the dictionary query covers only schema-level types;
      // their element type has to arrive through addChildType instead.
      if ((elementType == null) && !isPackageSubtype())
      {
         String elemTypeOwner = null;
         String elemTypeName = null;
         PreparedStatement statement = null;
         ResultSet resultSet = null;
         
         try
         {
            // Only the statement is closed in the finally block; the result set is not closed on
            // its own and relies on the statement being closed.
            statement = connection.prepareStatement(ALL_COLL_TYPES);
            statement.setString(1, getTypeOwner());
            statement.setString(2, getTypeName());
            resultSet = statement.executeQuery();
            // A missing row means the type does not exist for that owner, which is reported as
            // error 6 and not as a SQL failure.
            if (!resultSet.next())
            {
               throw new SolutionsPlsqlException(SolutionsPlsqlException.ALL_COLL_TYPES_NO_ELEMENT,
                                                 new String[] { getTypeOwner(), getTypeName() });
            }
            
            elemTypeOwner = resultSet.getString("elem_type_owner");
            elemTypeName = resultSet.getString("elem_type_name");
         }
         catch(SQLException e)
         {
            throw new SolutionsPlsqlException(SolutionsPlsqlException.ALL_COLL_TYPES_FAILURE,
                                              new String[] { getTypeOwner(), getTypeName(), e.toString() },
                                              e);
         }
         finally
         {
            if (statement != null)
            {
               try
               {
                  statement.close();
               }
               catch(Exception e)
               {
                  Logger.log(e);
               }
            }
         }
         
         // A null owner is read as a built-in element type, so the bare name goes in the first
         // argument; otherwise owner and name are passed as a qualified type.
         elementType = descriptions.getType(elemTypeOwner == null ? elemTypeName : null,
                                            elemTypeOwner,
                                            elemTypeOwner == null ? null : elemTypeName,
                                            null,
                                            connection);
      }
   }

   /**
      Adds a child type.  For a collection type, the only child type is the element type,
      which must be registered at position 1.

      @param  id       the <em>id</em> of the child
      @param  position the position of the child (must be 1)
      @param  type     the child type
                                      
      @exception SolutionsPlsqlException
                 thrown if a different element type is already registered
   */
   protected void addChildType(String id, int position, PlsqlType type)
      throws SolutionsPlsqlException
   {
      // A collection has exactly one child, the element type, so any position other than 1 is a
      // programming error and not a data error.
      if (position != 1)
      {
         throw new UnsupportedOperationException("Attempt to add a collection element type" +
                                                 " at position " + position);
      }
      
      if (elementType == null)
      {
         elementType = type;
      }
      else if (elementType != type)
      {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.REDEFINE_COLLECTION_ELEMENT_TYPE,
                                           new String[] { getName(),
                                                          elementType.getName(),
                                                          type.getName() });
      }
   }

   /**
      Finishes initialization of the table type.

      @exception IllegalStateException
                 thrown if the element type has not been set
   */
   protected void finishInitialization()
   {
      if (elementType == null)
      {
         throw new IllegalStateException("Collection element type not initialized");
      }
   }

   /**
      Parses a collection value from an XML element.

      @param  element   the XML element
      @param  parameter the procedure parameter whose value is being parsed
      @param  path      the canonical path to the current element value

      @return  the object corresponding to the XML value
      
      @exception SolutionsPlsqlException
                 thrown if the XML value could not be parsed successfully
   */
   protected Object parseValue(Element element,
                               ProcedureParameter parameter,
                               String path)
      throws SolutionsPlsqlException
   {
      List<Object> list = null;
      Map<Object,Object> map = null;
      Object result;
      
      if (isIndexed())
      {
         map = new TreeMap<Object,Object>();
         result = map;
      }
      else
      {
         list = new ArrayList<Object>();
         result = list;
      }
      
      NodeList childNodes = element.getChildNodes();
      int elementCount = 0;
      
      for (int i = 0; i < childNodes.getLength(); i++)
      {
         if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
         {
            Element childElement = (Element)childNodes.item(i);
            elementCount++;
            
            if (!ELEMENT.equals(XmlUtils.getLocalName(childElement)))
            {
               throw new SolutionsPlsqlException(SolutionsPlsqlException.EXPECT_COLLECTION_ELEMENT,
                                                 new String[] { XmlUtils.getLocalName(childElement),
                                                                getName(),
                                                                path });
            }
         
            // The path uses the child's position among all child nodes, text nodes included, so it
            // can skip numbers, as in (2) then (4).
            Object childValue = getElementType().parseValue(childElement,
                                                            parameter,
                                                            appendPathFor(path, i));

            if (isIndexed())
            {
               // getAttribute returns an empty string for a missing attribute, so the empty check
               // is the one that applies and the position is used instead.
               Object indexObject = childElement.getAttribute(INDEX);
            
               if ((indexObject == null) || (((String)indexObject).length() == 0))
               {
                  // The fallback index is the one-based count of elements seen, so text nodes
                  // between elements do not affect it.
                  indexObject = new Integer(elementCount);
               }               
               
               // A TreeMap needs mutually comparable keys, so mixing String indexes with Integer
               // fallbacks in one collection throws ClassCastException.
               map.put(indexObject,  childValue);
            }
            else
            {
               list.add(childValue);
            }
         }
      }

      return result;
   }
   
   /**
      Validates a collection value object.  The implementation simply checks 
      whether the value object is a list or map object.

      @param  value     the value to be validated 
      @param  parameter the procedure parameter
      @param  path      the canonical path to the current element value
                                 
      @exception SolutionsPlsqlException
                 thrown if the value is not valid
   */
   protected void validate(Object value,
                           ProcedureParameter parameter,
                           String path)
      throws SolutionsPlsqlException
   {
      if (!(value instanceof List) && !(value instanceof Map))
      {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.EXPECTING_COLLECTION,
                                           new String[] { parameter.getName(), getName(), path,
                                                          String.valueOf(value) });
      }
   }
   
   /**
      Appends a collection parameter's keys to argument overload key.  The keys reference the
      collection elements.
      
      @param  keys   the list in which to add collection keys
      @param  value  the raw collection parameter object
      @param  path   the canonical path to the current element value
      
      @exception SolutionsPlsqlException
                 thrown if the value cannot be converted to a map
   */
   protected void addParameterKeys(List<String> keys, Object value, String path)
      throws SolutionsPlsqlException
   {
      if (value == null)
      {
         keys.add(path + "=NULL");
      }
      else
      {
         Map<Object,Object> map = map(value, path);
         
         // The element count is part of the key, so lists of different lengths never share an
         // overload key, and an empty list gives path(0).
         keys.add(path + "(" + map.size() + ")");

         Iterator<Object> counter = map.keySet().iterator();
         while(counter.hasNext())
         {
            Object index = counter.next();
            getElementType().addParameterKeys(keys, map.get(index), appendPathFor(path, index));
         }
      }
   }
   
   /**
      Appends the SQL necessary to initialize a collection parameter with non-null value.

      <p>
      The method writes the code necessary to initialize each element of the collection value.

      @param overloadCall     contains necessary context data (e.g. variable names)
      @param varName          the name of the initialized variable
      @param value            the non-null parameter value
      @param parameterName    the name of the parameter
      @param parameterPath    the canonical path to the current element value
      
      @exception SolutionsPlsqlException
                 thrown if the value is neither a map nor a list
   */
   protected void appendInitializationSql(ProcedureOverloadCall overloadCall,
                                          String                varName,
                                          Object                value,
                                          String                parameterName,
                                          String                parameterPath)
      throws SolutionsPlsqlException
   {
      Map<Object,Object> map = map(value, parameterPath);

      SqlWriter initializingBuf = overloadCall.getInitializingBuf();

      // Nested tables and varrays must be constructed before EXTEND; an index-by table needs no
      // constructor and is assigned by key directly.
      if (!isIndexed())
      {
         initializingBuf.append("   ");
         initializingBuf.append(varName);
         initializingBuf.append(" := ");
         initializingBuf.append(getName().toLowerCase());
         initializingBuf.append("()");
         initializingBuf.append(";\n");
      }
      
      Iterator<Object> counter = map.keySet().iterator();
      // childCount numbers the auxiliary names, giving param_1, param_2 and so on, so that nested
      // declarations stay unique within one call.
      int childCount = 1;
      
      while(counter.hasNext())
      {
         Object indexValue = counter.next();
         String elementPath = appendPathFor(parameterPath, indexValue);
         
         SqlWriter initBuf = new SqlWriter(varName);

         if (!isIndexed())
         {
            initBuf.append(".EXTEND;\n");
            initBuf.append("   ");
            initBuf.append(varName);
         }

         initBuf.append("(");
         
         if (isIndexed())
         {
            // An indexed key is bound through a placeholder instead of written inline, and
            // setCallableStatement later binds it under the same path and suffix.
            initBuf.addParameter(elementPath + INDEX_SUFFIX);
         }
         else
         {
            // For a non-indexed collection the key is the one-based position from map(), which
            // matches the slot just created by EXTEND.
            initBuf.append(String.valueOf(indexValue));
         }
         
         initBuf.append(")");
         initBuf.append(" := ");
         
         // Elements are always IN only, so the element type writes either its literal value or a
         // declared variable into the assignment.
         getElementType().appendCallSql(initBuf,
                                        overloadCall,
                                        map.get(indexValue),
                                        parameterName + "_" + childCount,
                                        true,
                                        false,
                                        elementPath);

         initBuf.append(";\n");
         
         initializingBuf.append("   ");
         initializingBuf.append(initBuf);
         
         childCount++;
      }
   }

   /**
      Appends the SQL necessary to produce an OUT parameter value.

      <p>
      A collection of simple values is returned as an array bound to a placeholder.  Any other
      collection is written out element by element to the OUT variables.
      
      @param buf                     the buffer to which the SQL parameter call is appended
      @param overloadCall            contains necessary context data (e.g. variable names)
      @param varName                 the pre-assigned variable name, if any
      @param value                   the OUT parameter value to retrieve
      @param inlineSubstitutionValid whether the parameter placeholder may be written inline
      @param parameterName           the name of the parameter
      @param parameterPath           the canonical path to the current element value
      
      @exception SolutionsPlsqlException
                 thrown if SQL could not be appended successfully         
   */
   protected void appendOutParamSql(SqlWriter             buf,
                                    ProcedureOverloadCall overloadCall,
                                    String                varName,
                                    Object                value,
                                    boolean               inlineSubstitutionValid,
                                    String                parameterName,
                                    String                parameterPath)
      throws SolutionsPlsqlException
   {
      if (supportsOutParameter())
      {
         // With no pre-declared variable the placeholder itself is the argument; for IN OUT, the
         // initialized variable is copied into the placeholder after the call.
         if (inlineSubstitutionValid)
         {
            buf.addParameter(parameterPath);
         }
         else
         {
            if (varName == null)
            {
               throw new IllegalStateException("IN OUT parameter - varName should have been set up by caller");
            }
            
            SqlWriter outBuf = overloadCall.getOutBuf();
            outBuf.append("   ");
            outBuf.addParameter(parameterName);
            outBuf.append(" := ");
            outBuf.append(varName);
            outBuf.append(";\n");
         }
      }
      else
      {
         if (varName == null)
         {
            // A pure OUT collection that cannot be bound as an array needs a local variable to
            // receive it, and that variable becomes the call argument.
            varName = declareVar(overloadCall, parameterName);
            buf.append(varName);
         }
         
         appendOutVarSql(overloadCall.getOutBuf(), overloadCall, "   ", varName, parameterName, parameterPath);
      }
   }

   /**
      Appends to the caller-provided SQL writer the SQL necessary to output a collection
      through the OUT variables.

      <p>
      The output is the number of entries, followed by each entry index and value.  The entry
      values are written by the element type, so they include any descendants.

      The values are available when the <em>extractOutVarResult</em> method is invoked.
      
      @param buf              the buffer to which the SQL is appended
      @param overloadCall     contains necessary context data (e.g. variable names)
      @param indent           the indent to apply to each line
      @param value            the variable or function that returns this value
      @param parameterName    the variable name to use when defining auxiliary variables
      @param parameterPath    the canonical path to the current element value
      
      @see #extractOutVarResult(ProcedureParameter, Iterator, String)                                                     
   */
   protected void appendOutVarSql(SqlWriter buf,
                                  ProcedureOverloadCall overloadCall,
                                  String indent,
                                  String value,
                                  String parameterName,
                                  String parameterPath)
      throws SolutionsPlsqlException
   {
      buf.append(indent);
      buf.append("-- ");
      buf.append(value);
      buf.append(" is a collection - append the number of elements, then each element key + value");
      buf.append("\n");
      
      // The count is written first so that extractOutVarResult knows how many index and value
      // groups follow.
      overloadCall.assignOutVarElement(buf, indent, value + ".COUNT");
      
      // The index variable is VARCHAR2 so that it can hold both PLS_INTEGER and string keys of
      // index-by tables; FIRST and NEXT walk sparse collections without gaps.
      String indexVarName = overloadCall.uniqueVariableName(parameterName + "_index");
      SqlWriter declaresBuf = overloadCall.getDeclaresBuf();
      declaresBuf.append("   ");
      declaresBuf.append(indexVarName);
      declaresBuf.append(overloadCall.declarationTypeSpaces(indexVarName));
      declaresBuf.append("VARCHAR2(4000)");
      declaresBuf.append(";\n");
      
      buf.append(indent);
      buf.append(indexVarName);
      buf.append(" := ");
      buf.append(value);
      buf.append(".FIRST;\n");
      
      buf.append(indent);
      buf.append("WHILE ");
      buf.append(indexVarName);
      buf.append(" IS NOT NULL LOOP\n");

      String childIndent = indent + "   ";
      
      overloadCall.assignOutVarElement(buf, childIndent, indexVarName);
      buf.append("\n");
      
      String elementValue = value + "(" + indexVarName + ")";
      
      getElementType().appendOutVarSql(buf,
                                       overloadCall,
                                       childIndent,
                                       elementValue,
                                       parameterName,
                                       appendPathFor(parameterPath, indexVarName));
      
      // NEXT is the last statement in the loop body, so the loop ends when NEXT returns NULL after
      // the last key; an empty collection never enters the loop.
      buf.append(childIndent);
      buf.append(indexVarName);
      buf.append(" := ");
      buf.append(value);
      buf.append(".NEXT(");
      buf.append(indexVarName);
      buf.append(");\n");
      
      buf.append(indent);
      buf.append("END LOOP;\n");
   }
      
   /**
      Binds the collection element values to their SQL placeholders.  For indexed collections,
      the element indexes are bound as well.
      
      @param connection       the connection for which the callable statement was created
      @param statement        the statement being prepared for execution
      @param sql              the buffer that contains the SQL bound to the statement
      @param parameterValue   the parameter value bound to the placeholder
      @param overload         the overload named by the statement
      @param parameterPath    the canonical path that references the value to which the SQL is bound
      
      @exception SolutionsPlsqlException
                 thrown if the value is neither a map nor a list, or an index cannot be bound
   */
   protected void setCallableStatement(Connection        connection,
                                       CallableStatement statement,
                                       SqlWriter         sql,
                                       Object            parameterValue,
                                       ProcedureOverload overload,
                                       String            parameterPath)
      throws SolutionsPlsqlException
   {
      Map<Object,Object> map = map(parameterValue, parameterPath);

      // A null value binds nothing, since appendCallSql wrote a literal NULL and created no
      // placeholders for it.
      if (map != null)
      {
         Iterator<Object> iter = map.keySet().iterator();
         while(iter.hasNext())
         {
            Object index = iter.next();
            String elementPath  = appendPathFor(parameterPath, index);

            if (isIndexed())
            {  
               try
               {
                  // The index is always bound as a string, whatever the type of its key.
                  statement.setString(sql.getParameterPosition(elementPath + INDEX_SUFFIX),
                                      String.valueOf(index));
               }
               catch(SQLException e)
               {
                  throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_SET_INDEX_PARAM,
                                                    new String[] { overload.describe(),
                                                                   elementPath + INDEX_SUFFIX, 
                                                                   String.valueOf(parameterValue),
                                                                   e.toString() },
                                                    e);
               }
            }

            getElementType().setCallableStatement(connection,
                                                  statement,
                                                  sql,
                                                  map.get(index),
                                                  overload,
                                                  elementPath);
         }
      }
   }

   /**
      Registers collection parameter with statement.

      @param statement         the callable statement
      @param sql               the buffer that contains the SQL
      @param parameter         the procedure parameter
      @param path              the canonical path that references the value to which the SQL is bound

      @exception SolutionsPlsqlException
                 thrown if table parameter could not be registered with SQL
   */
   protected void registerOutParameter(CallableStatement statement,
                                       SqlWriter sql,
                                       ProcedureParameter parameter,
                                       String path)
      throws SolutionsPlsqlException                                         
   {
      // Only array-returnable collections have a placeholder to register; the others come back
      // through the OUT variables.
      if (supportsOutParameter())
      {
         try
         {
            statement.registerOutParameter(sql.getParameterPosition(path),
                                           Types.ARRAY,
                                           getName());
         }
         catch(SQLException e)
         {
            throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_REGISTER_OUT_PARAM,
                                              new String[] { parameter.getOverload().describe(),
                                                             parameter.getName(),
                                                             e.toString() },
                                              e);
         }
      }
   }
   
   /**
      Gets a collection parameter from callable statement.

      @param  statement the callable statement
      @param  sql       the buffer that contains the SQL
      @param  parameter the procedure parameter
      @param  path      the canonical path

      @return  the array value, or null if the collection does not support OUT parameters
      
      @exception SolutionsPlsqlException
                 thrown if the parameter could not be retrieved from the statement
   */
   protected Object getSqlResult(CallableStatement statement,
                                 SqlWriter sql,
                                 ProcedureParameter parameter,
                                 String path)
      throws SolutionsPlsqlException
   {
      Array result = null;

      if (supportsOutParameter())
      {
         try
         {
            result = statement.getArray(sql.getParameterPosition(path));
         }
         catch(SQLException e)
         {
            throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_GET_OUT_PARAM,
                                              new String[] { parameter.getOverload().describe(),
                                                             parameter.getName(), 
                                                             e.toString() },
                                              e);
         }
      }
      
      return result;
   }

   
   /**
      Returns a collection of values to be associated with a collection variable.
      
      @param  sqlValue        the value returned by the SQL call
      @param  parameter       the procedure parameter whose value is being retrieved
      @param  indexValues     a sequence of index values returned by the SQL call (may be modified)
      @param  path            the canonical path to the current element value

      @return  the collection object

      @exception SolutionsPlsqlException
                 thrown if the result object could not be retrieved from the SQL results

      @see #extractOutVarResult(ProcedureParameter, Iterator, String)                                                     
   */
   protected Object getResultObject(Object sqlValue,
                                    ProcedureParameter parameter,
                                    Iterator<String> indexValues,
                                    String path)
      throws SolutionsPlsqlException
   {
      Object result;
      
      if (supportsOutParameter())
      {     
         Array array = (Array)sqlValue;

         Object[] elements = null;
         
         try
         {
            // The element count comes from the array itself, not from indexValues, and nested
            // calls may still read more values from that iterator.
            elements = (Object[])array.getArray();
         }
         catch(SQLException e)
         {
            throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_GET_COLLECTION_ELEMENTS,
                                              new String[] { parameter.getOverload().describe(),
                                                             parameter.getName(),
                                                             path,
                                                             e.toString() },
                                              e);
         }
         
         List<Object> list = new ArrayList<Object>(elements.length);
         
         for (int i = 0; i < elements.length; i++)
         {
            list.add(getElementType().getResultObject(elements[i],
                                                      parameter,
                                                      indexValues, 
                                                      appendPathFor(path, i)));
         }

         result = list;
      }
      else
      {
         result = extractOutVarResult(parameter, indexValues, path);
      }

      return result;
   }   

   /**
      Extracts the value of a collection from a sequence of index values.  The first value in the
      list is used to identify how many entries are in the list.  The Map returned contains the index
      as a key, and the element value as the result.

      @param parameter        the procedure parameter whose value is being extracted
      @param indexValues      the sequence of index values returned by the SQL call (may be modified)
      @param path             a descriptive representation of the path to the current element

      @return  the collection map

      @exception SolutionsPlsqlException
                 thrown if the result object could not be retrieved from the SQL results
   */
   protected Object extractOutVarResult(ProcedureParameter parameter,
                                        Iterator<String> indexValues,
                                        String path)
      throws SolutionsPlsqlException
   {
      int count;
      // The values are read in the order appendOutVarSql writes them: first the count, then for
      // each entry its key followed by the element's own values.
      String indexValue = indexValues.next();
      
      try
      {
         count = Integer.parseInt(indexValue);
      }
      catch(NumberFormatException e)
      {
         throw new IllegalStateException("Unexpected count value for " + path + ": " + indexValue);
      }

      Map<Object,Object> result = new LinkedHashMap<Object,Object>();
      
      for (int i = 0; i < count; i++)
      {
         // Keys stay as the returned strings and keep the order in which FIRST and NEXT
         // returned them.
         Object index = indexValues.next();
         Object value = getElementType().extractOutVarResult(parameter, indexValues, appendPathFor(path, index));
         result.put(index, value);
      }
      
      return result;
   }
   
   /**
      Sets the XML value node for this table type.  This method invokes the method on the 
      element type to add child references to the value node for each collection item.
      
      @param  valueNode       the node to which the value is added
      @param  value           the object value
      @param  parameterPath   the structured path to the element/value
      
      @exception SolutionsPlsqlException
                 thrown if collection cannot be converted to a map
   */
   protected void setValueNode(ObjectTreeNode valueNode, Object value, String parameterPath)
      throws SolutionsPlsqlException
   {
      valueNode.setMetadata("type", COLLECTION_TYPE);
      valueNode.setMetadata(INDEXED, String.valueOf(isIndexed()));
      
      if (value != null)
      {
         Map<Object,Object> map = map(value, parameterPath);
         
         valueNode.setMetadata("count", String.valueOf(map.size()));
         
         Iterator<Object> counter = map.keySet().iterator();
         while(counter.hasNext())
         {
            Object index = counter.next();
            ObjectTreeNode elementNode = valueNode.addChild(ELEMENT);
            elementNode.setMetadata("index", String.valueOf(index));
            getElementType().setValueNode(elementNode,
                                          map.get(index),
                                          appendPathFor(parameterPath, index));
         }
      }
   }

   /**
      Builds a map for the collection parameter object.  A list is keyed by the
      one-based position of each element.

      @param  value     the raw collection parameter object
      @param  path      the canonical path to the current element value

      @return the map containing the collection keys/values, or null for a null value
      
      @exception SolutionsPlsqlException
                 thrown if the value is neither a map nor a list
   */
   private Map<Object,Object> map(Object value, String path) throws SolutionsPlsqlException
   {
      if (value == null)
      {
         return null;
      }
      else if (value instanceof Map)
      {
         // A Map is used as it is, so its key order decides the order of the generated SQL and of
         // the bindings, and only a sorted map gives a stable order.
         return (Map)value;
      }
      else if (value instanceof List)
      {
         List<?> list = (List)value;
         
         Map<Object,Object> map = new TreeMap<Object,Object>();
         
         for (int i = 0; i < list.size(); i++)
         {
            // Keys are one-based to match PL/SQL collection subscripts; the list [a, b] becomes
            // {1=a, 2=b}.
            map.put(new Integer(i + 1), list.get(i));
         }

         return map;
      }
      else
      {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.EXPECTING_COLLECTION_NO_PARAM_NAME,
                                           new String[] { getName(), path, String.valueOf(value) });
      }
   }
   
   /**
      Appends a collection index reference to a parameter path.
      
      @param  parameterPath the parameter path
      @param  value         the value to append
      
      @return the extended parameter path
   */
   private String appendPathFor(String parameterPath, Object value)
   {
      // A null path is treated as empty, so the result is just the index, as in "(3)".
      return (parameterPath != null ? parameterPath : "") + "(" + value + ")";
   }
   
   /**
      Appends a collection index reference to a parameter path.
      
      @param  parameterPath   the parameter path
      @param  index           the zero-based index; the one-based index is appended
      
      @return the extended parameter path
   */
   private String appendPathFor(String parameterPath, int index)
   {
      return appendPathFor(parameterPath, String.valueOf(index + 1));
   }

   /**
      Appends an example <em>element</em> node to the collection parameter element node.
      The node gets an <em>index</em> attribute if the collection is indexed, followed by the XML 
      representation of the collection element type.
      
      @param parameterNode   the parameter/collection node
   */
   protected void exampleXml(ObjectTreeNode parameterNode)
   {
      ObjectTreeNode element = parameterNode.addChild(ELEMENT);
      
      if (isIndexed())
      {
         element.setMetadata(INDEX, "1");
      }

      getElementType().exampleXml(element);
   }

   /**
      Recreates a collection parameter from a set of returned result nodes.

      @param  resultNode the element value node
      @param  path       the structured path to the element/value
      
      @return the collection parameter value
      
      @exception SolutionsPlsqlException
                 thrown if object cannot be recreated
   */
   protected static Object recreateCollectionValue(ObjectTreeNode resultNode, String path)
      throws SolutionsPlsqlException
   {
      // A node with no children gives null, so an empty collection and a null collection cannot be
      // told apart here.
      if (resultNode.getChildCount() == 0)
      {
         return null;
      }
      
      Map<Object,Object> map = null;
      List<Object> list = null;
      Object result;
      boolean indexed = CallUtils.isTrue(resultNode.getMetadata(INDEXED));

      if (indexed)
      {
         map = new TreeMap<Object,Object>();
         result = map;
      }
      else
      {
         list = new ArrayList<Object>();
         result = list;
      }
      
      Iterator<ObjectTreeNode> childElements = resultNode.getChildren();
      
      while(childElements.hasNext())
      {
         ObjectTreeNode elementNode = childElements.next();
         String index = elementNode.getMetadata("index");
         
         Object elementValue = recreateValue(elementNode, path + "." + elementNode.getElementName());
         
         if (indexed)
         {
            // Indexed keys come back as strings from the metadata, while non-indexed values rely
            // on the child order.
            map.put(index, elementValue);
         }
         else
         {
            list.add(elementValue);
         }
      }
      
      return result;
   }
         
}
