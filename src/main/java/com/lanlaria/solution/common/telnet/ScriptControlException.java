package com.lanlaria.solution.common.telnet;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base class for exceptions intended to affect control of running scripts.
 */
public abstract class ScriptControlException extends RuntimeException{

    /** mechanism for supressing duplicate exceptions with id */
    private int id = -1;
    /** the cause, if there was one **/
    private Throwable root;

    public ScriptControlException(int id, String message, Throwable root) {
      super(message);
      this.id = id;
      this.root = root;
    }

    /**
     * Extended to include root cause exception details and id
     */ 
    public String getMessage(){
        StringWriter w = new StringWriter();
        // Writing into the StringWriter's own buffer lets the printed stack trace land after the
        // text already added.
        StringBuffer sb = w.getBuffer();
        // A negative id, the default, means no id prefix is shown.
        if(id >= 0)
            sb.append(id).append(": ");
        sb.append(super.getMessage());
        if(root != null){
            sb.append("\nRoot cause:\n");
            root.printStackTrace(new PrintWriter(w));
            sb.append('\n');
        }
        return sb.toString();
    }
}
