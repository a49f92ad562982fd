package com.lanlaria.solution.common.tl1;

/**
 * Constants and messages for exceptions in the solutions TL1 package.
 */
public class SolutionsTL1ErrorConstants
{
    /**
     * SolutionsTL1 Error - Object already allocated to other owner.
     */
    static final int ERR_DEVICE_ALREADY_ALLOCATED = 1000;

    /**
     * SolutionsTL1 Error - Wrong device specified for a TL1 command.
     */
    static final int ERR_COMMAND_FOR_OTHER_DEVICE = 1001;

    /**
     * SolutionsTL1 Error - No action id found in the response.
     */
    public static final int ERR_NO_ACTION_ID = 1002;

    /**
     * SolutionsTL1 Error - No access id found in the response.
     */
    public static final int ERR_NO_ACCESS_ID = 1003;

    /**
     * Error indicating SAFE TL1 connection type is required
     */
    public static final int ERR_NEED_SAFE_TL1_CONNECTION_TYPE = 1004;

    /**
     * Error indicating that the value specified for attribute "TL1_CONNECTION_TYPE" is invalid.  Possible valid values are "SAFE" or "TELNET". 
     */
    public static final int ERR_INVALID_TL1_CONNECTION_TYPE = 1005;

    /**
     * Error offset such that error constants widely dispatched do not interfere with TL1 errors.
     */
    static final int ERR_OFFSET = 1000;

    /**
     * Messages for the errors.
     */
    static final String[] ERR_MESSAGES =
        {"TL1 device ({0}) is already allocated by another function",
         "Attempt to send a command setup for another device({0}) to this device ({1})",
         "No action id found in response to {0} command",
         "No access id found in response to {0} command",
         "Only TL1_CONNECTION_TYPE=SAFE is supported by this function",
         "Invalid TL1 connection type \"{0}\" - valid values are SAFE and TELNET"
        };


    /**
     * Disabled constructor.
     */
    private SolutionsTL1ErrorConstants()
    {
        throw new IllegalStateException("Should not be instantiated");
    }
}
