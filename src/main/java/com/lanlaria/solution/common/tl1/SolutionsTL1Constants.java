package com.lanlaria.solution.common.tl1;

/**
 * Constants related to basic solutions TL1 library.
 */
public class SolutionsTL1Constants
{
    /**
     * Resource parameter name controlling the length of time before the
     * device is disconnected after it is closed in production mode.
     *
     * The value should be specified in milliseconds.
     *
     * The default value is 30000 milliseconds.
     */
    public static final String INACTIVITY_TIMEOUT = "INACTIVITY_TIMEOUT";

    /**
     * Resource parameter name controlling the maximum length of time in
     * milliseconds a TL1 session may stay open.
     *
     * The value may be specified as '-1' to indicate no limit.
     *
     * The default value is '-1' indicating no limit.
     */
    public static final String MAXIMUM_SESSION = "MAXIMUM_SESSION";

    /**
     * Indicates unlimited maximum session.
     */
    public static final int NO_MAXIMUM_SESSION = -1;

    /**
     * Resource parameter name controlling the number of sessions that may
     * use an open TL1 connection before it is disconnected.
     *
     * The default value is '1'.
     */
    public static final String SESSION_LIMIT = "SESSION_LIMIT";

    /**
     * Indicates unlimited session limit.
     */
    public static final int NO_SESSION_LIMIT = -1;

    /**
     * Resource parameter for the user for ACT-USER commands.
     *
     * The default value is empty.
     */
    public static final String USERNAME = "USERNAME";

    /**
     * Resource parameter for the password for ACT-USER commands.
     *
     * The default value is empty.
     */
    public static final String PASSWORD = "PASSWORD";

    /**
     * Resource property for a fixed target ID to be used with the device.
     *
     * If not specified, the device resource name is used when the device is
     * accessed through a gateway.
     */
    public static final String TARGET_ID = "TARGET_ID";

    /**
     * Resource parameter switching off the STA-CMDSSN/STP-CMDSSN commands.
     *
     * @deprecated This parameter has been renamed NO_COMMAND_SESSION.
     */
    @Deprecated
    public static final String NOCOMMANDSESSION = "NOCOMMANDSESSION";

    /**
     * Resource parameter switching off the STA-CMDSSN/STP-CMDSSN commands.
     *
     * Default is false for this parameter so STA/STP CMDSSN are
     * performed during normal execution.
     */
    public static final String NO_COMMAND_SESSION = "NO_COMMAND_SESSION";

    /**
     * Resource parameter to indicate that cancel user should be
     * sent with or without the user id.
     *
     * Default value is "yes".
     */
    public static final String INCLUDE_USER_IN_CANC_USER = "INCLUDE_USER_IN_CANC_USER";

    /**
     * TL1 connection resource parameter to indicate the type of TL1 connection
     * that should be used for communications with the NE.
     * Possible values are SAFE and TELNET.  At this time, TELNET is not yet
     * implemented.
     */
    public static final String TL1_CONNECTION_TYPE = "TL1_CONNECTION_TYPE";

    /**
     * TL1_CONNECTON_TYPE value indicating the the SAFE tl1 connection type
     * should be used.
     */
    public static final String SAFE = "SAFE";

    /**
     * TL1_CONNECTON_TYPE value indicating the the TELNET tl1 connection type
     * should be used.  Not currently supported.
     */
    public static final String TELNET = "TELNET";
    /**
     * SARB is the TL1 error code that makes SolutionsTL1Device retry a denied ACT-USER or command,
     * just as it does a denial with no error code at all.
     */
    public static final String SARB = "SARB";
    /**
     * SSTP, IEAE and ICNC are TL1 error code names kept alongside SARB; none of them triggers a
     * retry in SolutionsTL1Device.
     */
    public static final String SSTP = "SSTP";
    public static final String IEAE = "IEAE";
    public static final String ICNC = "ICNC";

    /**
     * Disabled constructor.
     */
    private SolutionsTL1Constants()
    {
        // Throwing here means no instance can be made even by reflection, so this class only ever
        // holds constants.
        throw new IllegalStateException("Should not be called");
    }
}
