package com.lanlaria.solution.common.plsql;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A synonym for another type.
 */
public class PlsqlSynonymType extends PlsqlType {
   /**
    * Owner and name of this synonym itself; getName joins them as "owner.synonym".
    */
   private String typeOwner;
   private String synonymName;
   /**
    * Owner and name of the type the synonym points to, as given at construction; resolved into
    * targetType only by initialize.
    */
   private String targetOwner;
   private String targetName;
   /**
    * Stays null until initialize runs; every delegating method goes through getTargetType, so any
    * use before then throws IllegalStateException.
    */
   private PlsqlType targetType;

   public PlsqlSynonymType(String typeOwner, String synonymName,
            String targetOwner, String targetName) {
      this.typeOwner = typeOwner;
      this.synonymName = synonymName;
      this.targetOwner = targetOwner;
      this.targetName = targetName;
   }

   /**
    * The synonym's own qualified name, e.g. owner "HR" and synonym "EMP_T" give "HR.EMP_T", not
    * the target's name.
    */
   public String getName() {
      return typeOwner + "." + synonymName;
   }

   /** The name of the type being made a synonym.
    * @return the type.
    */
   public String getTarget() {
      return targetOwner + "." + targetName;
   }

   /** The owner of this type.
    * @return the type owner.
    */
   public String getTypeOwner() {
      return typeOwner;
   }

   /** The name of this synonym.
    * @return the name of this synonym.
    */
   public String getSynonymName() {
      return synonymName;
   }

   /** The owner of this synonym's target.
    * @return the owner name of the synonym's target.
    */
   public String getTargetOwner() {
      return targetOwner;
   }

   /** The name of this synonym's target.
    * @return the name of this synonym's target.
    */
   public String getTargetName() {
      return targetName;
   }

   /** The datatype this synonym points directly to.
    * @return the datatype that is this synonym's target.
    * @throws IllegalStateException if the synonym is not initialized.
    */
   public PlsqlType getTargetType() {
      // Guards the window between construction and initialize, so misuse fails with the synonym's
      // name rather than a NullPointerException deeper in.
      if (targetType == null) {
         throw new IllegalStateException("Synonym subtype not initialized for "
            + getName());
      }

      return targetType;
   }

   /** Return true if the target type is a simple datatype.
    * @return is the target type is a basic SQL datatype.
    */
   public boolean isSimpleType() {
      // The kind tests answer for the target, so callers treat a synonym exactly like the type it
      // names.
      return getTargetType().isSimpleType();
   }

   /**
    * Return true if the target is an object type.
    * @return true if the target type is an object type.
    */
   public boolean isObject() {
      return getTargetType().isObject();
   }

   /** Return true if the target is a collection type.
    * @return true if the target is a collection type.
    */
   public boolean isCollection() {
      return getTargetType().isCollection();
   }

   /**
    * Only looks up the direct target; if that is itself a synonym, the chain is resolved by that
    * type's own initialize, not here.
    */
   protected void initialize(PlsqlDescriptions descriptions, Connection conn)
         throws SolutionsPlsqlException {
      // The null first and fourth arguments are passed as they stand; only target owner and name
      // identify the lookup.
      targetType = descriptions.getType(null, getTargetOwner(), getTargetName(),
            null, conn);
   }

   /**
    * Child types belong to the target, so they are recorded there; this object keeps no children
    * of its own.
    */
   protected void addChildType(String attributeName, int position,
            PlsqlType childType) throws SolutionsPlsqlException {
      getTargetType().addChildType(attributeName, position, childType);
   }

   /**
    * Nothing to finish here because all state lives in the target, which finishes its own
    * initialization.
    */
   protected void finishInitialization() {
   }

   /**
    * Parsing, validation, SQL building, binding and result extraction all forward unchanged to the
    * target type, so a synonym behaves identically to its target at call time.
    */
   protected Object parseValue(Element valueElement,
            ProcedureParameter parameter, String startName)
         throws SolutionsPlsqlException {
      return getTargetType().parseValue(valueElement, parameter, startName);
   }

   protected void validate(Object value, ProcedureParameter parameter,
         String startName)
         throws SolutionsPlsqlException {
      getTargetType().validate(value, parameter, startName);
   }

   protected void addParameterKeys(List<String> keyNames, Object parameterValue,
            String startName)
         throws SolutionsPlsqlException {
      getTargetType().addParameterKeys(keyNames, parameterValue, startName);
   }

   protected void appendCallSql(SqlWriter buf, ProcedureOverloadCall call,
            Object value, String valueExp, boolean inputParam,
            boolean isOutput, String startName)
         throws SolutionsPlsqlException {
      getTargetType().appendCallSql(buf, call, value, valueExp, inputParam,
            isOutput, startName);
   }

   protected void appendOutVarSql(SqlWriter buf, ProcedureOverloadCall call,
            String blankString, String outTypeString, String exp,
            String startName)
         throws SolutionsPlsqlException {
      getTargetType().appendOutVarSql(buf, call, blankString, outTypeString,
            exp, startName);
   }

   protected void setCallableStatement(Connection conn, CallableStatement cs,
            SqlWriter sql, Object value, ProcedureOverload overload, String exp)
         throws SolutionsPlsqlException {
      getTargetType().setCallableStatement(conn, cs, sql, value, overload, exp);
   }

   protected void registerOutParameter(CallableStatement cs, SqlWriter sql,
            ProcedureParameter parameter, String exp)
         throws SolutionsPlsqlException {
      getTargetType().registerOutParameter(cs, sql, parameter, exp);
   }

   protected Object getSqlResult(CallableStatement cs, SqlWriter sql,
            ProcedureParameter parameter, String exp)
         throws SolutionsPlsqlException {
      return getTargetType().getSqlResult(cs, sql, parameter, exp);
   }

   protected Object getResultObject(Object value, ProcedureParameter parameter,
            Iterator<String> outVarIterator, String exp)
         throws SolutionsPlsqlException {
      return getTargetType().getResultObject(value, parameter, outVarIterator,
            exp);
   }

   protected Object extractOutVarResult(ProcedureParameter parameter,
            Iterator<String> outVarIterator, String exp)
         throws SolutionsPlsqlException {
      return getTargetType().extractOutVarResult(parameter, outVarIterator,
            exp);
   }

   protected void setValueNode(ObjectTreeNode resultNode, Object value,
            String startName)
         throws SolutionsPlsqlException {
      getTargetType().setValueNode(resultNode, value, startName);
   }

   /**
    * Has no throws clause, but still throws IllegalStateException if called before initialize.
    */
   protected void exampleXml(ObjectTreeNode node) {
      getTargetType().exampleXml(node);
   }

   //---------------------------------------------------------------------
   // Object value display.
   //---------------------------------------------------------------------

   public void describe(StringBuffer buf) {
      // Unlike the other methods, this reads only the stored names, so it works even before
      // initialize, e.g. "HR.EMP_T (synonym for HR.EMPLOYEE_T)".
      buf.append(getName());
      buf.append(" (synonym for ");
      buf.append(getTarget());
      buf.append(")");
   }

}
