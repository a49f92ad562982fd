package com.lanlaria.solution.common.telnet;

/**
 * Exception thrown when a user needs to be reset.
 */
public class UserResetException extends ScriptControlException {
   
   /**
    * The id and root cause are passed unchanged to ScriptControlException.
    */
   public UserResetException(int id, String msg, Throwable rootCause) {
      super(id, msg, rootCause);
   }
}
