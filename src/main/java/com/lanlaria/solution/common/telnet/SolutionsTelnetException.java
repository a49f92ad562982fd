package com.lanlaria.solution.common.telnet;

import axiom.safe.exceptions.SafeException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Exception to be used to indicate error processing telnet stuff
 */

public class SolutionsTelnetException extends IOException {

    public static final String RESUMABLE_DEFAULT = "default";
    public static final String RESUMABLE_FALSE = "false";
    public static final String RESUMABLE_TRUE = "true";
    private static final List<String> RESUMABLE_VALUES = Arrays.asList(new String[] { RESUMABLE_DEFAULT, RESUMABLE_FALSE, RESUMABLE_TRUE });

    /**
     * Id is used to suppress dups from regurgitated exceptions.
     */
    private int id  = -1;

    /**
     * Exceptions are not resumable unless setResumable says otherwise.
     */
    private String resumable = RESUMABLE_FALSE;
    
    public SolutionsTelnetException(String msg){
        this(msg, null);
    }
    
    public SolutionsTelnetException(String msg, Throwable root){
        // The message is built before super because it cannot be changed once the exception
        // exists.
        super(getMessage(msg,-1,root));
        initCause(root);
    }

    public SolutionsTelnetException(int id, String msg, Throwable root){
        super(getMessage(msg,id,root));
        this.id = id;
        initCause(root);
    }

    /**
     * Get the id of this exception.
     *
     * <p>The id is used to suppress dups from regurgitated exceptions.
     *
     * @return the id of the exception
     */
    public int getID(){
        return id;
    }

    
    /**
     * Should the exception be marked as "resumable" for purposes of resuming a config push.  Default is false
     * @return the resumable value
     */
    public String getResumable() {
        return resumable;
    }

    public void setResumable(String resumable) {
        // Only "default", "false" and "true" are accepted; anything else, null included, throws.
        if(!RESUMABLE_VALUES.contains(resumable))
            throw new IllegalArgumentException("Illegal value for SolutionsTelnetException resumable - \"" + resumable + "\".  Valid values: " + RESUMABLE_VALUES);
        this.resumable = resumable;
    }

    /**
     * Build a message with props of the root cause exception added.
     */
    private static String getMessage(String message, int id, Throwable cause){
        StringBuffer sb = new StringBuffer();
        // A negative id gives no prefix, e.g. id 5 with "timeout" gives "5: timeout".
        if(id >= 0)
            sb.append(id).append(": ");
        sb.append(message);
        Throwable root = cause;
        while (root != null) {
            sb.append("\nRoot cause:\n");
            sb.append(root.toString());
            sb.append('\n');
            if(root instanceof SafeException){
                SafeException nestedSafeEx = (SafeException)root;
                // The chain is followed through nested SafeExceptions only; it stops when one
                // wraps nothing or wraps itself, which prevents an endless loop.
                if(((SafeException)root).getException() != null &&
                   ((SafeException)root).getException() != nestedSafeEx)
                    root = ((SafeException)root).getException();
                else
                    root = null;
            }else
                root = null;
        }
        return sb.toString();
    }


}
