package com.lanlaria.solution.common.snmp;

import com.lanlaria.solution.common.safe.SolutionsSafeException;

/**
 * Exception class used to describe SNMP exceptions in more detail than the SnmpSafeException class.
 */
public class SolutionsSnmpException extends SolutionsSafeException {

   public static final int SNMP_CONNECTIVITY_ERROR = 1;
   public static final int SNMP_MIB_NOT_RESOLVED = 2;
   /**
    * Each code is used as an index into ERR_MESSAGES, so a new code needs its message appended at
    * that same position.
    */
   public static final int MAX_RECV_SIZE_REFLECTION_ERROR = 3;

   /**
    * Constructor for exception
    *
    * @param errCode The error code
    * @param memberVars The member vars to embed within the error message
    * @param ex The exception that caused this one to be thrown
    */
   public SolutionsSnmpException(int errCode, String[] memberVars, Throwable ex) {
      super(errCode, memberVars, ex, ERR_MESSAGES);
   }

   /**
    * Constructor for exception; same as other constructor, but exception is null
    *
    * @param errCode The error code
    * @param memberVars The member vars to embed within the error message
    */
   public SolutionsSnmpException(int errCode, String[] memberVars) {
      this(errCode, memberVars, null);
   }

   /**
    * Index 0 is empty because the codes start at 1. The {0} and {1} placeholders are filled in
    * order from memberVars.
    */
   protected final static String[] ERR_MESSAGES =
   {
      "",
      "SNMP Time out exception - common reasons:\n"
      + " - Connectivity to/from device (for UDP packets)\n"
      + " - Incorrect community string (SNMP V1 + V2C)\n"
      + " - Access list or view permissions on target device\n"
      + " - Unsupported SNMP version\n"
      + " - Problems decrypting values in Safe\n"
      + "Causing exception: {0}",
      "SNMP OID root not known exception.  Probable cause is failure to locate mib path"
      + " ({0}) - check Safe EventLog.log for details.\n"
      + "Causing exception: {1}",
      "SNMP request to \"{0}\" failed.  Failure getting maxRecvSize.\n"
      + "Causing exception: {1}"
   };

}
