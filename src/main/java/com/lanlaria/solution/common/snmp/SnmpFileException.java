/*
 * Exception that carries an error code and a prepared message; the two-argument constructor passes
 * a null cause to the superclass.
 */
package com.lanlaria.solution.common.snmp;

import axiom.safe.exceptions.SafeException;

public class SnmpFileException extends SafeException {

  public SnmpFileException(int errorCode, String errorMessage, Exception ex) {
    super(errorCode, errorMessage, ex);
  }

  public SnmpFileException(int errorCode, String errorMessage) {
    super(errorCode, errorMessage, null);
  }

}
