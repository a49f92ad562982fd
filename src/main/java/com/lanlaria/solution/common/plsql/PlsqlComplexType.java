package com.lanlaria.solution.common.plsql;

/**
   Abstract base class for complex types - those types that reference other
   types, such as collections.
*/

public abstract class PlsqlComplexType extends PlsqlType
{
   /**
      Indicates the data type of the type.
   */
   private String dataType;
   
   /**
      Indicates the typeowner of the type.
   */
   private String typeOwner;
   
   /**
      Indicates the name of the type.
   */
   private String typeName;
   
   /**
      Indicates the subname of the type.
   */
   private String typeSubname;

   /////////////////////////// Constructors ////////////////////////////////

   /**
      Creates a named type instance.
      
      @param dataType    the type datatype
      @param typeOwner   the owner of the type
      @param typeName    the name of the type
   */
   protected PlsqlComplexType(String dataType, String typeOwner, String typeName)
   {
      this.dataType = dataType;
      this.typeOwner = typeOwner;
      this.typeName = typeName;
   }
   
   /**
      Creates a named type instance.
      
      @param dataType    the type datatype
      @param typeOwner   the owner of the type
      @param typeName    the name of the type
      @param typeSubname the subname of the type, set for package subtypes
   */
   protected PlsqlComplexType(String dataType,
                              String typeOwner,
                              String typeName,
                              String typeSubname)
   {
      this.dataType = dataType;
      this.typeOwner = typeOwner;
      this.typeName = typeName;
      this.typeSubname = typeSubname;
   }
   
   /////////////////////////// Accessors ////////////////////////////////
   
   public String getName()
   {
      if (isPackageSubtype())
      {
         // Package subtypes carry three parts, owner.package.type, and the other types carry two
         // parts, owner.type.
         return typeOwner + "." + typeName + "." + typeSubname;
      }
      else
      {
         return typeOwner + "." + typeName;
      }
   }
   
   public boolean isPackageSubtype()
   {
      return typeSubname != null;
   }
   
   /**
      Gets the type's datatype.
   */
   public String getDataType()
   {
      return dataType;
   }
   
   
   public String getTypeOwner()
   {
      return typeOwner;
   }
   
   public String getTypeName()
   {
      return typeName;
   }
   
   public String getTypeSubname()
   {
      return typeSubname;
   }
   
   /////////////////////////////// Base Class Overrides ////////////////////////////

   protected String declareVar(ProcedureOverloadCall overloadCall,
                               String                parameterName)
   {
      String varName = overloadCall.uniqueVariableName(parameterName);
      
      // write the variable declaration to the declaration buffer, using
      // the variable name and the type name

      SqlWriter declaresBuf = overloadCall.getDeclaresBuf();

      declaresBuf.append("   ");
      declaresBuf.append(varName);
      declaresBuf.append(overloadCall.declarationTypeSpaces(varName));

      // Types owned by PUBLIC are reached through public synonyms, so the owner prefix is left out
      // and the name is written alone.
      if (!"PUBLIC".equalsIgnoreCase(getTypeOwner()))
      {
         declaresBuf.append(getTypeOwner().toLowerCase());
         declaresBuf.append(".");
      }
      
      declaresBuf.append(getTypeName().toLowerCase());

      // The subname keeps its original case while the owner and type name are lowercased.
      if (isPackageSubtype())
      {
         declaresBuf.append(".");
         declaresBuf.append(getTypeSubname());
      }

      declaresBuf.append(";\n");
      
      return varName;
   }
   
   /**
      Appends call SQL for object.

      @param buf            the buffer where the SQL text is appended
      @param overloadCall   contains necessary context data (e.g. variable names)
      @param value          the parameter value
      @param parameterName  the name of the parameter
      @param isIn           whether the parameter is an input parameter
      @param isOut          whether the parameter is an output parameter
      @param path           a descriptive representation of the path to the value
      
      @exception SolutionsPlsqlException
                 thrown if SQL could not be appended successfully         
    */
   protected final void appendCallSql(SqlWriter             buf,
                                      ProcedureOverloadCall overloadCall,
                                      Object                value,
                                      String                parameterName,
                                      boolean               isIn,
                                      boolean               isOut,
                                      String                path)
      throws SolutionsPlsqlException
   {      
      // A null OUT value still needs a placeholder or variable, so appendOutParamSql is called
      // with inline substitution allowed; a null IN value is just the literal NULL.
      if (value == null)
      {
         if (isOut)
         {
            appendOutParamSql(buf, overloadCall, null, value, true, parameterName, path);
         }
         else
         {
            buf.append("NULL");
         }
      }
      else if (isIn)
      {
         // append declaration necessary to instantiate parameter
         
         String varName = declareVar(overloadCall, parameterName);
         
         // The initialization goes into the separate initializing buffer, so it runs before the
         // call even though the variable name is written into the call right after.
         appendInitializationSql(overloadCall, varName, value, parameterName, path);
         
         // write the variable name to the main procedure call buffer

         buf.append(varName);
         
         // if this is an OUT parameter as well, need to create it here

         if (isOut)
         {
            // For IN OUT the variable already exists, so inline substitution is turned off and the
            // result has to be copied out of that variable.
            appendOutParamSql(buf, overloadCall, varName, value, false, parameterName, path);
         }
      }
      else if (isOut)
      {
         // write out parameter definition
         appendOutParamSql(buf, overloadCall, null, value, true, parameterName, path);
      }
      else
      {
         throw new IllegalStateException("Parameter is neither in nor out: " + path);
      }
   }
   
   /**
      Appends the SQL necessary to initialize a parameter with non-null value.  

      @param overloadCall     contains necessary context data (e.g. variable names)
      @param varName          the name of the initialized variable
      @param value            the non-null parameter value
      @param parameterName    the name of the parameter (used with nested types)
      @param parameterPath    the canonical path to the current element value
      
      @exception SolutionsPlsqlException
                 thrown if SQL could not be appended successfully         
   */
   protected abstract void appendInitializationSql(ProcedureOverloadCall overloadCall,
                                                   String                varName,
                                                   Object                value,
                                                   String                parameterName,
                                                   String                parameterPath)
      throws SolutionsPlsqlException;
                                                   
   /**
      Appends the SQL necessary produce an OUT parameter value.  The output varies
      by type.  Callers are responsible for constructing the top-level elements.
      
      @param buf                    the buffer to which the SQL parameter call is appended
      @param overloadCall           contains necessary context data (e.g. variable names)
      @param varName                the pre-assigned variable name, if any
      @param value                  the OUT parameter value to retrieve
      @param inlineSubstitutionValid whether inline substitution of parameters in the parameter 
                                    declaration is valid
      @param parameterName          the name of the parameter (used with nested types)
      @param parameterPath          the canonical path to the current element value
      
      @exception SolutionsPlsqlException
                 thrown if SQL could not be appended successfully         
   */
   protected abstract void appendOutParamSql(SqlWriter buf,
                                             ProcedureOverloadCall overloadCall,
                                             String varName,
                                             Object value,
                                             boolean inlineSubstitutionValid,
                                             String parameterName,
                                             String parameterPath)
      throws SolutionsPlsqlException;                                          
}
