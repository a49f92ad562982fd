package com.lanlaria.solution.common.telnet;

import axiom.safe.exceptions.SafeException;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.plsql.SolutionsPlsqlException;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class has methods for creating CLOBs in the Axiom_Clobs table and 
 * temporary CLOBs.
 */
public class ClobUtils {

   private Connection connection;

   public ClobUtils(Connection connection) {
      this.connection = connection;
   }

   /**
    * Inserts clobContents into a CLOB field in the axiom_clobs table.
    *
    * @param clobContents String the contents of interest
    * @return long the clob_id of the clob that has been created.
    * @throws SolutionsPlsqlException if things go wrong
    */
   public long createAxiomClob(String clobContents) throws SolutionsPlsqlException {
      CallableStatement clob_id_cs = null;
      PreparedStatement insert_clob_ps = null;
      ResultSet insert_clob_rs = null;

      try {
         // The row is inserted with an empty CLOB and its id is returned in the same block. The
         // content is written through a locator afterwards.
         String exec = "BEGIN " +
                                        "insert into axiom.axiom_clobs(clob_id, axiom_clob) " +
                                        "VALUES (axiom.s_axiom_clobs_id.nextval, EMPTY_CLOB()) " +
                                        "RETURNING clob_id INTO ?; " +
                                        "END;";
         clob_id_cs = connection.prepareCall(exec);
         clob_id_cs.registerOutParameter(1, Types.NUMERIC);
         clob_id_cs.execute();
         long clobId = clob_id_cs.getLong(1);

         // FOR UPDATE locks the row so that the CLOB can be written through the locator. The write
         // is not committed here; committing is the caller's job.
         insert_clob_ps = connection.prepareStatement("select axiom_clob from axiom.axiom_clobs where clob_id = ? for update");
         insert_clob_ps.setLong(1, clobId);
         insert_clob_rs = insert_clob_ps.executeQuery();
         if (!insert_clob_rs.next()) {
            throw new SolutionsPlsqlException(SolutionsPlsqlException.NO_CLOB_RETURNED, new String[] { String.valueOf(clobId) });
         }
         Clob clob = insert_clob_rs.getClob("axiom_clob");
         genericWriteToCLOB(clob, clobContents);

         return clobId;
      } catch (SolutionsPlsqlException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_CREATE_AXIOM_CLOB, new String[] { ex.toString() }, ex);
      } finally {
         if (insert_clob_rs != null) {try {insert_clob_rs.close();} catch (Exception ex) {Logger.log(ex);}}
         if (insert_clob_ps != null) {try {insert_clob_ps.close();} catch (Exception ex) {Logger.log(ex);}}
         if (clob_id_cs != null) {try {clob_id_cs.close();} catch (Exception ex) {Logger.log(ex);}}
      }
   }

   /**
    * Creates a temporary CLOB.  Note that these clobs are never persisted
    * to the database.
    *
    * @param clobContents String to be inserted as a clob
    * @return Clob Temporary clob
    * @throws SolutionsPlsqlException if things go wrong
    */
   public Clob createTemporaryClob(String clobContents) throws SolutionsPlsqlException {
      CallableStatement cs = null;
      Clob clob;
      try {
         // The second argument, TRUE, requests a cached temporary LOB. The contents are written
         // after the statement is closed.
         cs = connection.prepareCall("BEGIN dbms_lob.createtemporary(?, TRUE); END;");
         cs.registerOutParameter(1, Types.CLOB);
         cs.execute();
         clob = cs.getClob(1);
      } catch (SQLException ex) {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_CREATE_TEMPORARY_CLOB, new String[] { ex.toString() }, ex);
      } finally {
         if (cs != null) {try {cs.close();} catch (Exception ex) {Logger.log(ex);}}
      }

      genericWriteToCLOB(clob, clobContents);

      return clob;
   }

   /**
    * Writes the contents to the Clob through its putString method, looked up by reflection.
    *
    * @param clob Clob Clob that we are writing to
    * @param clobContents String to put into Clob
    * @throws com.lanlaria.solution.common.plsql.SolutionsPlsqlException if things go wrong
    */
   private void genericWriteToCLOB(Clob clob, String clobContents) throws SolutionsPlsqlException {
      try {
         // putString is looked up at runtime because java.sql.Clob does not declare it. A driver
         // Clob without that method fails with code 31.
         Method putString = clob.getClass().getMethod("putString", long.class, String.class);
         // LOB positions are 1-based, so writing starts at the first character.
         putString.invoke(clob, new Long(1), clobContents);
      } catch (Exception e) {
         throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_WRITE_TO_CLOB, new String[] { e.toString() }, e);
      }
   }


   /**
    * Returns the current sysdate as a string
    *
    * @return String
    * @throws SQLException if things go wrong
    */
   public String getSysDate() throws SQLException {
      PreparedStatement sys_date_ps = null;
      ResultSet sys_date_rs = null;
      String Select_SysDate = "select to_char(SYSDATE,'yyyy-mm-dd hh24-mi-ss') from dual";
      String sysdate = null;

      try {
         sys_date_ps = connection.prepareStatement(Select_SysDate);
         sys_date_rs = sys_date_ps.executeQuery();
         // If there are several rows, the last one wins. If there are none, null is returned.
         while (sys_date_rs.next()) {
            sysdate = sys_date_rs.getString(1);
         }
      } finally {
         if (sys_date_rs != null) {try {sys_date_rs.close();} catch (Exception ex) {Logger.log(ex);}}
         if (sys_date_ps != null) {try {sys_date_ps.close();} catch (Exception ex) {Logger.log(ex);}}
      }

      return sysdate;
   }

   /**
    * Updates the clob attribute of an object.
    *
    * @param objectID the object id to update
    * @param attributeName the attribute name
    * @param clobContents the new clob contents
    * @throws SafeException if there is a problem
    */
   public void setClob(long objectID, String attributeName, String clobContents) throws SafeException {
      // The CLOB is created before the attribute update, so a failed update leaves an orphan row.
      // Nothing here commits either step.
      long clobID = createAxiomClob(clobContents);
      PreparedStatement ps = null;
      try {
         ps = connection.prepareStatement("BEGIN ims_api.ims_objects_api.set_attribute_value(?, ?, ?); END;");
         ps.setLong(1, objectID);
         ps.setString(2, attributeName);
         ps.setLong(3, clobID);
         ps.execute();
      } catch (SQLException ex) {
         throw new SafeException(667, "unable to create axiom_clob", ex);
      } finally {
         if (ps != null) {
            try {ps.close();} catch (Exception ex) {Logger.log(ex);}
         }
      }
   }
}
