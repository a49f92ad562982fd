/*
 * Describes one Oracle PL/SQL procedure or function and works out which of its overloads a call
 * should use. loadArguments builds the overload array by joining dbms_describe output (names,
 * default flags, in/out modes) with all_arguments rows (types, including nested types), matched on
 * overload number and position. It must run before anything that reads getOverloads(), because
 * until then the array is null. To resolve a call, the call is matched against each overload, an
 * overload with no missing out parameters is preferred, and the choice is cached per parameter
 * key. call() then binds each ParameterValue to its ProcedureParameter and hands execution to that
 * overload.
 */
package com.lanlaria.solution.common.plsql;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ProcedureDefinition
{
   /**
    * Anonymous PL/SQL block with twelve binds: bind 1 is the object name, and binds 2 to 12 return
    * overload, position, level, argument_name, default_value, datatype, in_out, length, precision,
    * scale and radix, in that order. loadArguments relies on this order, so bind 6 is
    * default_value and bind 8 is in_out. Each dbms_describe output table is copied into an ims_api
    * collection, the type registered for the out binds. The copy loop runs to
    * l_argument_name.COUNT, and l_spare is not returned.
    */
   private static final String DESCRIBE_PROCEDURE =
      "DECLARE\n"+
      "   l_overload                       dbms_describe.number_table;\n"+ // number_table
      "   l_overload2                      ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_position                       dbms_describe.number_table;\n"+ // number_table
      "   l_position2                      ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_level                          dbms_describe.number_table;\n"+ // number_table
      "   l_level2                         ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_argument_name                  dbms_describe.varchar2_table;\n"+ // varchar2_table
      "   l_argument_name2                 ims_api.vtabtype := ims_api.vtabtype();\n"+
      "   l_datatype                       dbms_describe.number_table;\n"+ // number_table
      "   l_datatype2                      ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_default_value                  dbms_describe.number_table;\n"+ // number_table
      "   l_default_value2                 ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_in_out                         dbms_describe.number_table;\n"+ // number_table
      "   l_in_out2                        ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_length                         dbms_describe.number_table;\n"+ // number_table
      "   l_length2                        ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_precision                      dbms_describe.number_table;\n"+ // number_table
      "   l_precision2                     ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_scale                          dbms_describe.number_table;\n"+ // number_table
      "   l_scale2                         ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_radix                          dbms_describe.number_table;\n"+ // number_table
      "   l_radix2                         ims_api.ntabtype := ims_api.ntabtype();\n"+
      "   l_spare                          dbms_describe.number_table;\n"+ // number_table
      "BEGIN\n"+
      "   dbms_describe.describe_procedure(\n"+
      "      object_name      => ?\n"+
      "     ,reserved1        => NULL\n"+
      "     ,reserved2        => NULL\n"+
      "     ,overload         => l_overload\n"+
      "     ,position         => l_position\n"+
      "     ,level            => l_level\n"+
      "     ,argument_name    => l_argument_name\n"+
      "     ,datatype         => l_datatype\n"+
      "     ,default_value    => l_default_value\n"+
      "     ,in_out           => l_in_out\n"+
      "     ,length           => l_length\n"+
      "     ,precision        => l_precision\n"+
      "     ,scale            => l_scale\n"+
      "     ,radix            => l_radix\n"+
      "     ,spare            => l_spare\n"+
      "   );\n"+
      "   l_overload2.EXTEND(l_overload.COUNT);\n"+
      "   l_position2.EXTEND(l_position.COUNT);\n"+
      "   l_level2.EXTEND(l_level.COUNT);\n"+
      "   l_argument_name2.EXTEND(l_argument_name.COUNT);\n"+
      "   l_datatype2.EXTEND(l_datatype.COUNT);\n"+
      "   l_default_value2.EXTEND(l_default_value.COUNT);\n"+
      "   l_in_out2.EXTEND(l_in_out.COUNT);\n"+
      "   l_length2.EXTEND(l_length.COUNT);\n"+
      "   l_precision2.EXTEND(l_precision.COUNT);\n"+
      "   l_scale2.EXTEND(l_scale.COUNT);\n"+
      "   l_radix2.EXTEND(l_radix.COUNT);\n"+
      "   FOR i IN 1..l_argument_name.COUNT LOOP\n"+
      "      l_overload2(i) := l_overload(i);\n"+
      "      l_position2(i) := l_position(i);\n"+
      "      l_level2(i) := l_level(i);\n"+
      "      l_argument_name2(i) := l_argument_name(i);\n"+
      "      l_default_value2(i) := l_default_value(i);\n"+
      "      l_datatype2(i) := l_datatype(i);\n"+
      "      l_in_out2(i) := l_in_out(i);\n"+
      "      l_length2(i) := l_length(i);\n"+
      "      l_precision2(i) := l_precision(i);\n"+
      "      l_scale2(i) := l_scale(i);\n"+
      "      l_radix2(i) := l_radix(i);\n"+
      "   END LOOP;\n"+
      "   ? := l_overload2;\n"+
      "   ? := l_position2;\n"+
      "   ? := l_level2;\n"+
      "   ? := l_argument_name2;\n"+
      "   ? := l_default_value2;\n"+
      "   ? := l_datatype2;\n"+
      "   ? := l_in_out2;\n"+
      "   ? := l_length2;\n"+
      "   ? := l_precision2;\n"+
      "   ? := l_scale2;\n"+
      "   ? := l_radix2;\n"+
      "END;";

   /**
    * In/out codes as read from bind 8. loadArguments tests them with != rather than ==, so any
    * other code counts as both in and out: for code 2, setIn gets 2 != 1 (true) and setOut gets 2
    * != 0 (true).
    */
   private static final int IN = 0;
   private static final int OUT = 1;
   
   /**
    * Reads type information for every argument row of the object, including nested rows, where
    * data_level is greater than 0. Bind 1 is the owner and bind 2 is the object name. Exactly one
    * of the two package clauses is appended, followed by the ORDER BY.
    */
   private static final String ARGUMENT_TYPE =
      "SELECT argument_name, overload, position, data_type, type_owner, type_name, type_subname, data_level\n"+
      "   FROM all_arguments\n"+
      "   WHERE owner = ?\n"+
      "   AND object_name = ?";
   /**
    * Adds a third bind, which getAllArguments sets only when the package name is non-null.
    */
   private static final String ARGUMENT_TYPE_PACKAGE =
      "\n   AND package_name = ?";
   private static final String ARGUMENT_TYPE_NULL_PACKAGE =
      "\n   AND package_name IS NULL";
   /**
    * Rows must arrive in overload and sequence order so that a nested row always follows its
    * parent row. getAllArguments builds its level stack on this and attaches each child to the
    * last type seen one level up.
    */
   private static final String ARGUMENT_TYPE_ORDER_BY =
      "\n   ORDER BY overload, sequence";
   
   // Cache values set in the constructor.
   private String schemaName;
   private String packageName;
   private String name;
   
   /**
    * Null until loadArguments runs, and then holds one entry per distinct overload number in
    * dbms_describe order. It is an empty array when the describe returns no rows.
    */
   private ProcedureOverload [] procedureOverloads;
   /**
    * Cache from ProcedureOverload.getParametersKey(call) to the overload chosen by matchOverload.
    * Only successful matches are stored, because a failing match throws before the put.
    */
   private Map<Object,ProcedureOverload> procedureOverloadsByParameter = new HashMap<Object,ProcedureOverload>();

   protected ProcedureDefinition(String schemaName, String packageName, String name, Debug parentDebug)
   {
      this.schemaName = schemaName;
      this.packageName = packageName;
      this.name = name;
   }
   
   public String getSchemaName()
   {
      return schemaName;
   }
   
   public String getPackageName()
   {
      return packageName;
   }
   
   public String getName()
   {
      return name;
   }
   
   public String getFullName()
   {
      return makeFullName(schemaName, packageName, name);
   }
   
   public ProcedureOverload [] getOverloads()
   {
      return procedureOverloads;
   }
   
   /**
    * Collects parameter names from every overload that matchesFunctionOrProcedure accepts,
    * skipping function return values. The TreeSet drops names shared by several overloads and
    * returns them sorted, so two overloads that both take P_ID yield a single "P_ID".
    */
   public String [] getPossibleParameterNames(PlsqlCall call)
   {
      Set<String> parameterNames = new TreeSet<String>();
      for (int i = 0; i < getOverloads().length; i++)
      {
         ProcedureOverload overload = getOverloads()[i];
         if (overload.matchesFunctionOrProcedure(call, false))
         {
            for (int p = 0; p < overload.getParameters().length; p++)
            {
               ProcedureParameter param = overload.getParameters()[p];
               if (!param.isFunctionReturn())
               {
                  parameterNames.add(param.getName());
               }
            }
         }
      }
      String [] result = new String[parameterNames.size()];
      parameterNames.toArray(result);
      return result;
   }
   
   /**
    * Uses the same cached resolution as call(), but does not bind parameter values to parameters.
    */
   public void validateParameters(PlsqlCall call) throws SolutionsPlsqlException
   {
      ProcedureOverload overload = resolveOverload(call);
      overload.validateParameters(call);
   }

   /**
    * Resolution must come first, because overload.call depends on each ParameterValue already
    * pointing at its ProcedureParameter.
    */
   public void call(PlsqlCall call, String testCasePrefix) throws SolutionsPlsqlException
   {
      ProcedureOverload overload = resolveParameters(call);
      overload.call(call, testCasePrefix);
   }
   
   /**
    * After the overload is chosen, each supplied value is looked up by name in that overload and
    * linked to the parameter it found. Whatever getParameter returns for an unknown name is stored
    * as is.
    */
   public ProcedureOverload resolveParameters(PlsqlCall call) throws SolutionsPlsqlException
   {
      ProcedureOverload overload = resolveOverload(call);
      Iterator<ParameterValue> iter = call.getParameterValues().iterator();
      while(iter.hasNext())
      {
         ParameterValue paramValue = iter.next();
         ProcedureParameter param = overload.getParameter(paramValue.getName());
         paramValue.setParameter(param);
      }
      return overload;
   }
   
   /**
    * First checks the cache. On a miss it runs the full match and stores the result, so later
    * calls with the same parameter key skip matchOverload. If matchOverload throws, nothing is
    * cached and the next call tries again.
    */
   private ProcedureOverload resolveOverload(PlsqlCall call) throws SolutionsPlsqlException
   {
      Object parametersKey = ProcedureOverload.getParametersKey(call);
      ProcedureOverload overload = null;
      overload = procedureOverloadsByParameter.get(parametersKey);
      if (overload == null)
      {
         overload = matchOverload(call);
         procedureOverloadsByParameter.put(parametersKey, overload);
      }
      return overload;
   }

   /**
    * Chooses among the overloads that matchesCall accepts. An overload with no missing out
    * parameters beats one that has some. Two acceptable candidates that both lack out parameters,
    * or that both lack none, count as ambiguous. Example: A matches with 2 missing and B with 0,
    * so B replaces A and any earlier ambiguity is cleared. A later C with 0 missing then sets
    * ambiguousMatch to C.
    */
   ProcedureOverload matchOverload(PlsqlCall call) throws SolutionsPlsqlException
   {
      // Reused for every overload and cleared before each matchesCall, so its size always belongs
      // to the overload just tested.
      List<String> missingOutParameters = new ArrayList<String>(10);
      ProcedureOverload matchingOverload = null;
      ProcedureOverload ambiguousMatch = null;
      // Set to -1 before any match, and after that it holds the missing-out count of the current
      // best overload.
      int matchingOverloadMissingOutParameters = -1;
      for (int i = 0; i < getOverloads().length; i++)
      {
         ProcedureOverload overload = getOverloads()[i];
         missingOutParameters.clear();
         if (overload.matchesCall(call, false, missingOutParameters))
         {
            if (matchingOverload != null)
            {
               // Skips the new overload when the current best has no missing outs and the new one
               // has some, because the current best is strictly better.
               if (matchingOverloadMissingOutParameters != 0 || missingOutParameters.isEmpty())
               {
                  // Replaces the current best only when the new overload has no missing outs and
                  // the current best had some. Any other combination reaching this point is
                  // ambiguous: for example, 2 and 1 missing, or 0 and 0.
                  if (missingOutParameters.isEmpty() && matchingOverloadMissingOutParameters != 0)
                  {
                     matchingOverload = overload;
                     matchingOverloadMissingOutParameters = missingOutParameters.size();
                     ambiguousMatch = null;
                  }
                  else
                  {
                     ambiguousMatch = overload;
                  }
               }
            }
            else
            {
               matchingOverload = overload;
               matchingOverloadMissingOutParameters = missingOutParameters.size();
            }
         }
      }
      
      // Logs sample inputs for every overload before raising AMBIGUOUS_CALL, with the first and
      // the conflicting overload in the message. The assert is checked only when assertions are
      // enabled.
      if (ambiguousMatch != null)
      {
         logExampleInputXsl();
         assert matchingOverload != null : "matchingOverload must have been set if ambiguousMatch != null";
         throw new SolutionsPlsqlException(SolutionsPlsqlException.AMBIGUOUS_CALL,
            new String[] { getFullName(), matchingOverload.describe(), ambiguousMatch.describe() } );
      }
      
      if (matchingOverload != null)
      {
         // If there's only one procedure overload and it matches, the above call to matchesCall()
         // will have figured out the required out variables.
         // If there's multiple overloads, we need to make one more call to matchesCall().
         if (getOverloads().length > 1)
         {
            missingOutParameters.clear();
            matchingOverload.matchesCall(call, false, null);
         }
         return matchingOverload;
      }
      
      // When no overload matches, the exception is built first and its message is logged at debug
      // level 3. It is thrown only after the diagnostic pass below.
      SolutionsPlsqlException ex =
         new SolutionsPlsqlException(SolutionsPlsqlException.NO_MATCHING_OVERLOAD,
            new String[] { getFullName(), call.summarizeParameters(), describe() } );
      call.getDebug().out(ex.getMessage(), 3);
      
      call.getDebug().out("Additional debug for the procedure matching follows...", 5);
      // Runs each overload again with the second argument true, which gives the level 5 detail
      // that the message above announces. An overload that matches now, after failing with false,
      // means the two runs disagree and is reported as an IllegalStateException.
      for (int i = 0; i < getOverloads().length; i++)
      {
         ProcedureOverload overload = getOverloads()[i];
         if (overload.matchesCall(call, true, null))
         {
            throw new IllegalStateException("Overload didn't previously match: "+overload.describe());
         }
      }
      
      logExampleInputXsl();
      
      throw ex;
   }
   
   /**
    * Asks each overload to log its example input. Used just before an ambiguous-call or no-match
    * exception is thrown.
    */
   private void logExampleInputXsl()
   {
      for (int i = 0; i < getOverloads().length; i++)
      {
         ProcedureOverload overload = getOverloads()[i];
         overload.logExampleInputXsl();
      }
   }
   
   /**
    * Writes the full name, then for each overload its description, a sample input and a sample
    * output, with a blank line after each block.
    */
   public void example(PrintWriter pw)
   {
      pw.println(getFullName());
      pw.println();
      for (int i = 0; i < getOverloads().length; i++)
      {
         ProcedureOverload overload = getOverloads()[i];
         pw.println(overload.describe());
         pw.println("  Sample input:");
         pw.println(overload.exampleInputXsl());
         pw.println("  Sample output:");
         pw.println(overload.exampleOutputXml());
         pw.println();
      }
   }
   
   /**
    * Runs the describe block for getFullName(), then pairs each level 0 row with the typed
    * ProcedureParameter built by getAllArguments under the same overload.position key. Nested rows
    * are skipped here because getAllArguments has already attached them as child types. Errors
    * from the describe are wrapped as DESCRIBE_PROC.
    */
   void loadArguments(PlsqlDescriptions descriptions, Connection connection) throws SolutionsPlsqlException
   {
      CallableStatement describeProcedureStmt = null;
      Number [] overloads;
      Number [] positions;
      Number [] levels;
      String [] argumentNames;
      Number [] defaultValues;
      Number [] inOuts;
      
      try
      {
         // The getFullName() string, such as SCHEMA.PKG.PROC, is the object name passed to
         // dbms_describe.
         describeProcedureStmt = connection.prepareCall(DESCRIBE_PROCEDURE);
         describeProcedureStmt.setString(1, getFullName());
         describeProcedureStmt.registerOutParameter(2, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(3, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(4, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(5, Types.ARRAY, "IMS_API.VTABTYPE");
         describeProcedureStmt.registerOutParameter(6, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(7, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(8, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(9, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(10, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(11, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.registerOutParameter(12, Types.ARRAY, "IMS_API.NTABTYPE");
         describeProcedureStmt.execute();
         
         // The arrays are read out before the finally block closes the statement. A SQLException
         // leaves them unassigned, but the catch always throws, so the code below only sees fully
         // read arrays.
         overloads = (Number []) describeProcedureStmt.getArray(2).getArray();
         positions = (Number []) describeProcedureStmt.getArray(3).getArray();
         levels = (Number []) describeProcedureStmt.getArray(4).getArray();
         argumentNames = (String []) describeProcedureStmt.getArray(5).getArray();
         defaultValues = (Number []) describeProcedureStmt.getArray(6).getArray();
         inOuts = (Number []) describeProcedureStmt.getArray(8).getArray();
      }
      catch(SQLException ex)
      {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.DESCRIBE_PROC,
            new String[] { getFullName(), ex.toString() }, ex);
      }
      finally
      {
         if (describeProcedureStmt != null)
         {
            try
            {
               describeProcedureStmt.close();
            }
            catch (Exception ex) { Logger.log(ex); }
         }
      }
      
      // No rows from the describe gives an empty overload array, and all_arguments is then not
      // queried at all.
      if (positions.length > 0)
      {
         Map<String,ProcedureParameter> parametersByOverloadAndPosition =
            getAllArguments(descriptions, connection);
         
         int lastOverload = -1;
         ProcedureOverload overload = null;
         List<ProcedureOverload> overloadsList = new ArrayList<ProcedureOverload>(1);
         // The rows of one overload arrive together, so a new ProcedureOverload starts whenever
         // the overload number changes. Example: overload numbers 1,1,2 give two overloads, and
         // the first is finished when the third row starts the second.
         for (int i = 0; i < positions.length; i++)
         {
            if (overloads[i].intValue() != lastOverload)
            {
               // Let the last overload finish up
               if (overload != null)
               {
                  overload.finishParameters();
               }
               
               // Start a new overload
               overload = new ProcedureOverload(this, overloads[i].intValue());
               overloadsList.add(overload);
               
               lastOverload = overloads[i].intValue();
            }
            // Only level 0 rows are parameters. The key built from this row's overload and
            // position must exist in the all_arguments map, or the lookup fails with an
            // IllegalStateException that lists the map.
            if (levels[i].intValue() == 0)
            {
               // Top-level parameter
               ProcedureParameter parameter =
                  parametersByOverloadAndPosition.get(
                     overloadAndPositionKey(overloads[i].intValue(), positions[i].intValue()) );
               if (parameter == null)
               {
                  throw new IllegalStateException("Unable to find parameter match for overload="+overloads[i].intValue()+", position="+positions[i].intValue()+", name="+argumentNames[i]+" in "+parametersByOverloadAndPosition);
               }
               parameter.setName(argumentNames[i]);
               // A non-zero default_value from dbms_describe marks the parameter as having a
               // default.
               parameter.setDefaultValue(defaultValues[i].intValue() != 0);
               parameter.setIn(inOuts[i].intValue() != OUT);
               parameter.setOut(inOuts[i].intValue() != IN);
               
               if (overload == null)
               {
                  throw new IllegalStateException("No overloads found for function/procedure "+getFullName());
               }
               overload.addParameter(parameter);
            }
         }
         // The last overload has no following overload number to close it, so finishParameters is
         // called for it here, after the loop.
         if (overload == null)
         {
            throw new IllegalStateException("No overloads found for function/procedure "+getFullName());
         }
         overload.finishParameters();
         
         procedureOverloads = new ProcedureOverload[overloadsList.size()];
         overloadsList.toArray(procedureOverloads);
      }
      else
      {
         procedureOverloads = new ProcedureOverload[0];
      }
   }
   
   /**
    * Builds a map from overload.position keys to top-level ProcedureParameters that carry their
    * resolved types. Nested types are wired up through a stack, levelTypes, where entry n is the
    * current type at data_level n. Database errors are wrapped as ALL_ARGUMENTS_FOR_PROC.
    */
   private Map<String,ProcedureParameter> getAllArguments(PlsqlDescriptions descriptions, Connection connection) throws SolutionsPlsqlException
   {
      StringBuffer argumentTypeSql = new StringBuffer(ARGUMENT_TYPE);
      if (getPackageName() != null)
      {
         argumentTypeSql.append(ARGUMENT_TYPE_PACKAGE);
      }
      else
      {
         argumentTypeSql.append(ARGUMENT_TYPE_NULL_PACKAGE);
      }
      argumentTypeSql.append(ARGUMENT_TYPE_ORDER_BY);

      PreparedStatement argumentTypeStmt = null;
      ResultSet rs = null;
      Map<String,ProcedureParameter> parametersByOverloadAndPosition = null;
      try
      {
         argumentTypeStmt = connection.prepareStatement(argumentTypeSql.toString());
         
         int paramIndex = 1;
         // Names are upper-cased for the comparison against all_arguments. The package bind is
         // added only when the package clause has a placeholder, so the bind count always matches
         // the SQL.
         argumentTypeStmt.setString(paramIndex++, getSchemaName().toUpperCase());
         argumentTypeStmt.setString(paramIndex++, getName().toUpperCase());
         if (getPackageName() != null)
         {
            argumentTypeStmt.setString(paramIndex++, getPackageName().toUpperCase());
         }

         List<Object> levelTypes = new ArrayList<Object>();
         parametersByOverloadAndPosition = new HashMap<String,ProcedureParameter>();
         rs = argumentTypeStmt.executeQuery();
         while(rs.next())
         {
            int overload = rs.getInt("overload");
            int position = rs.getInt("position");
            int level = rs.getInt("data_level");
            // A row at a shallower or equal level closes every deeper type, so
            // finishInitialization runs only after all of a type's children have been added.
            // Example: levels 0,1,1,0 push T0 and then T1, pop and finish T1 when the second level
            // 1 row arrives, and pop T2 and T0 when the final level 0 row arrives.
            while (level < levelTypes.size())
            {
               PlsqlType type = (PlsqlType) levelTypes.remove(levelTypes.size() - 1);
               type.finishInitialization();
            }
            PlsqlType type =
               descriptions.getType(rs.getString("data_type"), rs.getString("type_owner"),
                  rs.getString("type_name"), rs.getString("type_subname"), connection);
            // After the pops the stack size never exceeds level, so setElement appends here. A row
            // that skips a level, such as 0 followed by 2, makes it throw.
            setElement(levelTypes, level, type);
            if (level == 0)
            {
               ProcedureParameter parameter = new ProcedureParameter(position);
               parameter.setType(type);
               parametersByOverloadAndPosition.put(overloadAndPositionKey(overload, position), parameter);
            }
            else
            {
               // The entry one level up is the enclosing type, and the child is registered under
               // its argument name and position.
               PlsqlType parentType = (PlsqlType) levelTypes.get(level - 1);
               parentType.addChildType(rs.getString("argument_name"), position, type);
            }
         }
         // Types still on the stack at the end of the rows have had no closing row, so they are
         // finished here, deepest first.
         while (!levelTypes.isEmpty())
         {
            PlsqlType type = (PlsqlType) levelTypes.remove(levelTypes.size() - 1);
            type.finishInitialization();
         }
      }
      catch(SQLException ex)
      {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.ALL_ARGUMENTS_FOR_PROC,
            new String[] { getFullName(), ex.toString() }, ex);
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception ex)
            {
               Logger.log(ex);
            }
         }
         if (argumentTypeStmt != null)
         {
            try
            {
               argumentTypeStmt.close();
            }
            catch (Exception ex)
            {
               Logger.log(ex);
            }
         }
      }
      return parametersByOverloadAndPosition;
   }
   
   /**
    * The dot keeps keys distinct: overload 1 position 12 gives "1.12", and overload 11 position 2
    * gives "11.2".
    */
   private String overloadAndPositionKey(int overload, int position)
   {
      return String.valueOf(overload)+'.'+String.valueOf(position);
   }
   
   /**
    * Replaces the element at index, or appends when index equals the size. An index past the end
    * throws, so the list can never contain gaps.
    */
   private static <E> void setElement(List<E> list, int index, E element)
   {
      if (list.size() > index)
      {
         list.set(index, element);
      }
      else if (list.size() == index)
      {
         list.add(element);
      }
      else
      {
         throw new IllegalStateException("Attempt to add element beyond end of list.  Size = " + list.size() + ", index = " + index );
      }
   }
   
   /**
    * Joins the overload descriptions with newlines. It falls back to the full name when the
    * overloads are not loaded yet or there are none.
    */
   public String describe()
   {
      StringBuffer buf = new StringBuffer();
      if (getOverloads() != null && getOverloads().length != 0)
      {
         for (int i = 0; i < getOverloads().length; i++)
         {
            if (i > 0)
            {
               buf.append('\n');
            }
            getOverloads()[i].describe(buf);
         }
      }
      else
      {
         buf.append(getFullName());
      }
      return buf.toString();
   }
   
   @Override
   public String toString()
   {
      return describe();
   }
   
   /**
    * Gives "SCHEMA.PKG.PROC" with a package and "SCHEMA.PROC" when packageName is null. Names keep
    * their case here, while getAllArguments upper-cases them for its query.
    */
   protected static String makeFullName(String schemaName, String packageName, String name)
   {
      return schemaName+"."+(packageName != null ? packageName+"." : "")+name;
   }   
}
