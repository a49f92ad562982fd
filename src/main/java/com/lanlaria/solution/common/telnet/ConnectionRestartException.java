package com.lanlaria.solution.common.telnet;

/**
 * Thrown when a device dialogue requests that the connection be restarted
 *
 */
public class ConnectionRestartException extends ScriptControlException{

    /**
     * The id and root cause are handed to ScriptControlException, which adds them to getMessage.
     */
    public ConnectionRestartException(int id, String message, Throwable root) {
      super(id, message, root);
    }
}
