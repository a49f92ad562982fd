package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1Command;
import axiom.net.tl1.TL1CommandSpec;
import axiom.net.tl1.TL1ErrorResponseException;
import axiom.net.tl1.TL1Exception;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.telnet.ReplyMaker;
import com.lanlaria.solution.common.tl1.safe.SolutionsSafeTL1Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Session oriented abstraction of a TL1 device.
 *
 * This is kept separate from the queue management that managed the concurrent
 * attempts to access a single device.
 */
public class SolutionsTL1Device
{
    /**
     * TL1 command STA-CMDSSN, used to start a command session.
     */
    public static final String STA_CMDSSN = "STA-CMDSSN";

    /**
     * TL1 command STP-CMDSSN, used to stop a command session.
     */
    public static final String STP_CMDSSN = "STP-CMDSSN";

    /**
     * Timer used for delayed disconnect.
     */
    private static Timer timer = null;

    /**
     * Primary resource used for the TL1 connection.  This is the gateway
     * resource if there is one, otherwise the device resource.
     */
    private Resource primaryResource;

    /**
     * A session on the TL1 device.
     */
    private SolutionsTL1Connection tl1Connection;

    /**
     * Gateway controlling this device.
     *
     * For a gateway controlled device, the gateway resource and device resource
     * are different.
     */
    private SolutionsTL1Gateway gateway;

    /**
     * Abstraction for writing debug information.
     */
    private Debug db;

    /**
     * Maximum time for session.
     */
    private long maximumSession = SolutionsTL1Constants.NO_MAXIMUM_SESSION;

    /**
     * Number of retries for establishing a connection.
     */
    private int connectRetries = 1;

    /**
     * Milliseconds between connection retries.
     */
    private long connectRetryGap = 10000;

    /**
     * Response timeout in milliseconds applied to commands that have none
     * set; -1 for none.
     */
    private long responseTimeout = -1;

    /**
     * Inactivity timeout.
     *
     * TL1 control is inactivated after this loosely synchronized timeout.
     */
    private long inactivityTimeout = 30000;

    /**
     * Number of concurrent sessions to be opened to this device.
     */
    private int sessionLimit = 1;

    /**
     * Target ID used for commands sent to this device.
     */
    private String targetID;

    /**
     * User name used in ACT-USER and CANC-USER commands.
     */
    private String user = "";

    /**
     * Password to use in login messages.
     */
    private String password = "";

    /**
     * Time the device was connected.
     *
     * This is 0 while the device is disconnected.
     */
    private long connected = 0;

    /**
     * Whether an ACT-USER command has been sent.
     */
    private boolean activatedUser = false;

    /**
     * Session count.
     *
     * This is incremented for each session connecting to the device.
     */
    private int sessionCount = 0;

    /**
     * Number of retries for commands denied with SARB or without an error
     * code.
     */
    private int commandRetries = 1;

    /**
     * Skip using command session (STA-CMDSSN/STP-CMDSSN).
     */
    private boolean noCommandSession = false;

    /**
     * Command session started.
     *
     * This is set to 'true' once a STA-CMDSSN is sent and reset once a
     * STP-CMDSSN is sent.
     */
    private boolean commandSessionStarted = false;

    /**
     * Include user in cancel user command.
     *
     * A configuratable option to allow with or without user in
     * CANC-USER command.
     */
    private boolean includeUserInCancUser = true;

    /**
     * Session compromised by last command sent over the connection.
     *
     * If this happens provider should close current session to this device
     * and NOT return it to the shared pool.
     */
    private boolean sessionCompromised = false;

    /**
     * Listeners that are opened and closed with the device and receive each
     * command sent to it.
     */
    private List<SolutionsTL1Listener> listeners;

    /**
     * Constructs the device based on the resources provided by the TIM.
     *
     * @param gatewayResource Gateway resource - may be null to designate a
     * direct device connection.
     * @param deviceResource  The device resource.
     * @param parentDebug   Top level AXIOM Debug reference used to retrieve
     * debug streams.
     * @param debugLevel    AXIOM Debug level to be used for shared debug streams.
     * @param replyMaker    Reply maker passed to the connection.
     * @throws SafeException if there are problems with connection allocation.
     * @throws IOException if there are problems opening debug streams.
     */
    public SolutionsTL1Device(Resource gatewayResource,
                              Resource deviceResource,
                              Debug    parentDebug,
                              int      debugLevel,
                              ReplyMaker replyMaker)
        throws SafeException, IOException
    {
        // The debug stream is set before the connection is made, so a failure building the
        // connection still leaves db set for this device.
        setParentDebug(parentDebug, debugLevel);

        // With a gateway the connection goes to the gateway resource, while per-device settings
        // still come from deviceResource in setDeviceResource.
        this.primaryResource = gatewayResource;
        if (this.primaryResource == null) {
            this.primaryResource = deviceResource;
        }
        this.tl1Connection = newTL1Connection(primaryResource, parentDebug,debugLevel, replyMaker);
        // The target ID is taken from the resource name only when a gateway is given; for a direct
        // connection it stays null unless TARGET_ID is set.
        setDeviceResource(deviceResource, gatewayResource != null);
    }

    protected void setParentDebug(Debug parentDebug, int debugLevel) {
        if (parentDebug != null) {
            this.db = DebugFactory.getDebug(parentDebug, getClass(), debugLevel);
        }
        else {
            this.db = null;
        }
    }

    /**
     * Constructs a device for use with a solutions pass through TL1 gateway.
     *
     * @param gateway The gateway to route commands through.
     * @param resource  The device resource.
     * @param tl1Connection The TL1Connection used to access the system.
     */
    protected SolutionsTL1Device(SolutionsTL1Gateway gateway,
                        Resource             resource,
                        SolutionsTL1Connection  tl1Connection)
    {
       this.gateway = gateway;
       this.primaryResource = gateway.getResource();
       setDeviceResource(resource, true);
       this.tl1Connection = tl1Connection;
    }

    /**
     * Common code for use in setting device resource information.
     *
     * @param tl1DeviceResource The device resource.
     * @param isGateway If true, target id will be read from the resource.
     */
    protected void setDeviceResource(Resource tl1DeviceResource, boolean isGateway)
    {
        if (isGateway) {
            this.targetID = tl1DeviceResource.getResourceName();
        }
        // A negative connect retry count keeps both defaults, so commandRetries is also only read
        // from the resource when connect retries are configured.
        if (tl1DeviceResource.getNumberConnectRetries() >= 0) {
            this.connectRetries = tl1DeviceResource.getNumberConnectRetries();
            this.commandRetries = tl1DeviceResource.getNumberOfRetries();
        }
        // Only a positive timeout replaces the 10000 ms default gap, which is used both as the
        // retry sleep and as the ACT-USER response timeout.
        if (tl1DeviceResource.getConnectTimeOut() > 0) {
            this.connectRetryGap = tl1DeviceResource.getConnectTimeOut();
        }
        if (tl1DeviceResource.getResponseTimeOut() > 0) {
            this.responseTimeout = tl1DeviceResource.getResponseTimeOut();
        }
        this.maximumSession =
            CallUtils.getLongResourceParameter(
                tl1DeviceResource,
                SolutionsTL1Constants.MAXIMUM_SESSION,
                this.maximumSession);
        this.inactivityTimeout =
            CallUtils.getLongResourceParameter(
                tl1DeviceResource,
                SolutionsTL1Constants.INACTIVITY_TIMEOUT,
                this.inactivityTimeout);
        this.sessionLimit =
            CallUtils.getIntResourceParameter(
                tl1DeviceResource,
                SolutionsTL1Constants.SESSION_LIMIT,
                this.sessionLimit);

        this.user =
            (String) CallUtils.getResourceParameter(
                tl1DeviceResource,
                SolutionsTL1Constants.USERNAME,
                this.user);
        this.password =
            (String) CallUtils.getResourceParameter(
                tl1DeviceResource,
                SolutionsTL1Constants.PASSWORD,
                this.password);

        String overrideTargetID =
            (String) CallUtils.getResourceParameter(
                tl1DeviceResource,
                    SolutionsTL1Constants.TARGET_ID,
                null);
        // A blank TARGET_ID is ignored, so the resource name, or null, stays in effect.
        if (overrideTargetID != null && overrideTargetID.trim().length() > 0) {
            targetID = overrideTargetID;
        }
        // NO_COMMAND_SESSION wins over the deprecated NOCOMMANDSESSION, which in turn only serves
        // as the default when the new name is absent.
        this.noCommandSession = CallUtils.getYesNoResourceParameter(tl1DeviceResource,
                SolutionsTL1Constants.NO_COMMAND_SESSION, CallUtils.getYesNoResourceParameter(tl1DeviceResource,
                        SolutionsTL1Constants.NOCOMMANDSESSION, noCommandSession));
        this.includeUserInCancUser =
            CallUtils.getYesNoResourceParameter(
                tl1DeviceResource,
                SolutionsTL1Constants.INCLUDE_USER_IN_CANC_USER,
                includeUserInCancUser);
    }

    /**
     * Gets the target ID specified for this device.
     *
     * @return Device target ID - may be null for device if gateway is direct
     *         access gateway.
     */
    public String getTargetID()
    {
        return targetID;
    }

    /**
     * Get the gateway this device is allocated thru.
     *
     * @return Gateway this device is allocated thru (may be null).
     */
    public SolutionsTL1Gateway getGateway()
    {
        return gateway;
    }

    /**
     * Sets the listeners used to capture the TL1 commands sent to this device
     * and opens each of them with this device.
     *
     * @param listeners The listeners for this device (may be null).
     */
    public void setListeners(List<SolutionsTL1Listener> listeners)
        throws IOException
    {
        // The list is copied, so later changes to the caller's list do not reach the device, and
        // clearing it in closeListeners leaves the caller's list intact.
        this.listeners = (listeners != null) ? new ArrayList<SolutionsTL1Listener>(listeners)  : null;
        if (listeners != null) {
            for (int i=0; i<listeners.size(); ++i) {
                listeners.get(i).open(this);
            }
        }
    }

    /**
     * Adds a listener to use in capturing the TL1 command for this device.
     *
     * @param listener The listener to add.
     */
    public void addListener(SolutionsTL1Listener listener)
        throws IOException
    {
        if (listeners == null) {
            listeners = new ArrayList<SolutionsTL1Listener>(2);
        }
        listeners.add(listener);
        listener.open(this);
    }

    /**
     * Removes a listener used in capturing TL1 command for this device.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(SolutionsTL1Listener listener)
        throws IOException
    {
        if (listeners != null && listeners.remove(listener)) {
            listener.close();
        }
    }

    /**
     * Gets the underlying connection for this object.
     *
     * @return The underlying connection.
     */
    protected SolutionsTL1Connection getTL1Connection()
    {
        return tl1Connection;
    }

    /**
     * Check if the device is currently connected.
     *
     * @return true if the device is connected.
     */
    public boolean isConnected()
    {
        return connected > 0;
    }

    /**
     * Connects the device if not yet connected and counts a new session.
     *
     * @param autoLogin Auto log in to the TL1 connection.
     */
    public synchronized void connect(boolean autoLogin)
        throws TL1ErrorResponseException,
               SafeException
    {
        // Only the first session opens the connection and logs in; later sessions just raise
        // sessionCount, which drives the session limit check in disconnectIn.
        if (connected <= 0) {
            try {
                tl1Connection.connect();
            }
            catch (TL1Exception ex) {
                if (primaryResource != null) {
                    throw new TL1Exception(ex.getErrorCode(),"Failed to connect to TL1 server "+primaryResource.getResourceName()+
                                            ":"+primaryResource.getServerPort()+" - "+ex.toString(),ex);
                }
                else {
                    throw ex;
                }
            }
            // connected holds the connect time in milliseconds; it is compared by DeviceDisconnect
            // to detect a reconnect since scheduling.
            connected = System.currentTimeMillis();
            if (autoLogin) {
                try {
                    activateUser();
                }
                catch (SafeException ex) {
                    connected = 0;
                    try {
                        tl1Connection.disconnect();
                    }
                    catch (Exception dex) {
                        Logger.log(dex);
                    }
                    throw ex;
                }
            }
        }
        sessionCount++;
    }

    /**
     * Disconnects after the given delay.
     *
     * The device is disconnected immediately if the delay is not positive,
     * the maximum session time has passed or the session limit is reached.
     *
     * @param millis Delay before disconnecting.
     */
    protected synchronized void disconnectIn(long millis)
        throws TL1ErrorResponseException,
               SafeException
    {
        if (connected > 0) {
            try {
                // Any of three conditions disconnects at once: a delay of 0 or less, a connection
                // older than maximumSession, or sessionCount reaching sessionLimit. With the
                // default limit of 1, every close disconnects immediately.
                if (millis <= 0 || (maximumSession > 0
                                        && System.currentTimeMillis() - connected > maximumSession)
                                || (sessionLimit > 0 && sessionCount >= sessionLimit))
                {
                    // No delay requested, or maximum session or session limit reached.
                    disconnect();
                }
                else {
                    // Demand creation of timer.
                    synchronized(getClass()) {
                        // The timer is shared by all devices and created as a daemon so pending
                        // disconnects never keep the VM alive.
                        if (timer == null) {
                            timer = new Timer(true);
                        }
                    }
                    // Adjust disconnect time if drawing too close to the full session.
                    if (maximumSession > 0) {
                        // The delay is capped at the time left in the session. For example,
                        // maximumSession 60000, connected 50000 ms ago and millis 30000 gives a
                        // 10000 ms delay.
                        millis =
                            Math.min(
                                millis,
                                    maximumSession - (System.currentTimeMillis() - connected));
                    }
                    // Schedule disconnect.
                    timer.schedule(new DeviceDisconnect(connected, sessionCount), millis);
                }
            }
            finally {
                // Listeners are closed on every release, even when the connection stays open, so
                // each opening of the device gets its own capture.
                closeListeners();
            }
        }
    }

    /**
     * Internal class for doing device disconnects.
     */
    private class DeviceDisconnect extends TimerTask
    {
        long lastConnect;
        int lastSessionCount;

        /**
         * Constructs a DeviceDisconnect for a specified connection and session count.
         */
        private DeviceDisconnect(long lastConnect, int lastSessionCount)
        {
            this.lastConnect = lastConnect;
            this.lastSessionCount = lastSessionCount;
        }

        /**
         * Disconnects the device unless it was used again since scheduling.
         */
        @Override
        public void run()
        {
            try {
                synchronized (SolutionsTL1Device.this) {
                    // The disconnect is skipped if the device was reconnected or reopened after
                    // scheduling, because either changes connected or sessionCount.
                    if (connected == lastConnect
                            && sessionCount == lastSessionCount)
                    {
                        disconnect();
                        Logger.log(getTargetID()+" disconnected after timeout.");
                    }
                }
            }
            catch(Exception e) {
                // Errors are only printed, because an exception thrown from a TimerTask would
                // cancel the shared timer for all devices.
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnects device.
     */
    protected synchronized void disconnect()
        throws TL1ErrorResponseException,
               SafeException
    {
        try {
            if (connected > 0) {
                try {
                    // CANC-USER is only sent if ACT-USER succeeded. activatedUser is never reset
                    // here, so after a reconnect without auto-login CANC-USER is still sent.
                    if (this.activatedUser) {
                        cancelUser();
                    }
                    tl1Connection.disconnect();
                }
                finally {
                    // The gateway drops this device from its cache even if logout or disconnect
                    // fails; otherwise a broken device would be handed out again.
                    if (gateway != null) {
                        gateway.deviceDisconnected(this);
                    }
                    // Resetting connected to 0 makes the next connect() open a new connection and
                    // invalidates any pending DeviceDisconnect.
                    connected = 0;
                    sessionCount = 0;
                }
            }
        }
        finally {
            closeListeners();
        }
    }

    /**
     * Closes the listeners associated with the device and clears them.
     *
     * This does not drop the connection to the device.
     */
    private void closeListeners()
    {
        if (listeners != null) {
            try {
                for (int i=0; i<listeners.size(); ++i) {
                    listeners.get(i).close();
                }
            }
            catch (Exception ex) {
                // A failing listener stops the remaining listeners from being closed, but the list
                // is still cleared.
                ex.printStackTrace();
                Logger.log(ex);
            }
            listeners.clear();
        }
    }

    /**
     * Log in using the user id and password information supplied for this device.
     *
     */
    protected void activateUser()
        throws TL1ErrorResponseException,
               SafeException
    {
        // At least one retry is always allowed, and the loop runs retries+1 times. For example,
        // connectRetries 0 gives two ACT-USER attempts.
        int retries = connectRetries;
        if (retries < 1) {
            retries = 1;
        }
        TL1Command activateCommand = new TL1Command("ACT-USER",targetID,user);
        activateCommand.setCorrelationTag("act");

        // Set the PID in the first parameter block (i.e. #0).
        activateCommand.getParameterBlock(0).setParameter(0,password);
        // The connect retry gap also serves as the login response timeout.
        activateCommand.setResponseTimeout((int) connectRetryGap);

        for (int i=0; i<=retries; ++i) {
            try {
                // send2 is called instead of send, so this loop's own retry policy applies and the
                // command retries are not stacked on top of it.
                send2(activateCommand);
                break;
            }
            catch (TL1ErrorResponseException ex) {
                // Only a SARB denial or a denial without an error code is retried; any other
                // denial fails the login at once.
                if (i < retries
                        && (SolutionsTL1Constants.SARB.equals(ex.getTL1ErrorCode())
                            || ex.getTL1ErrorCode() == null))
                {
                    Logger.log("activateUser() to "+getTargetName()+" denied - will retry in "
                            +connectRetryGap+"ms.");
                    try {
                        Thread.sleep(connectRetryGap);
                    }
                    catch(InterruptedException ie) {
                        // An interrupted sleep is only logged, the interrupt flag is not restored,
                        // and the next attempt starts at once.
                        Logger.log(ie);
                    }
                }
                else {
                    Logger.log("activateUser() to "+getTargetName()+" denied - no retry attempted.");
                    throw new SafeException(1L,
                        "Login failed.  ACT-USER command denied - "+ex, ex);
                }
            }
            catch (TL1Exception ex) {
                // Non-deny TL1 failures are retried only for error code 3.
                if (i < retries
                        && 3L == ex.getErrorCode())
                {
                    Logger.log("activateUser() to "+getTargetName()+" failed - will retry in "
                            +connectRetryGap+"ms.");
                    if (db != null) {
                        db.out("(Exception was - "+ex+")",3);
                        db.out("(Nested exception was - "+ex.getException()+")",3);
                    }
                    try {
                        Thread.sleep(connectRetryGap);
                    }
                    catch(InterruptedException ie) {
                        Logger.log(ie);
                    }
                }
                else {
                    Logger.log("activateUser() to "+getTargetName()+" failed - no retry attempted.");
                    throw new SafeException(1L,
                        "Login failed.  ACT-USER command denied - "+ex, ex);
                }
            }
        }
        this.activatedUser = true;
    }


    /**
     * Utility to get target name.
     *
     * @return The target name.
     */
    protected String getTargetName()
    {
        // A blank target ID falls back to the primary resource name. This is used for log messages
        // only.
        String target = targetID;
        if ((target == null || target.trim().length() == 0) && primaryResource != null) {
            target = primaryResource.getResourceName();
        }
        return target;
    }

    /**
     * Cancel user.
     *
     * This command is needed on some systems to release control.
     */
    protected void cancelUser()
        throws TL1ErrorResponseException,
               SafeException
    {
        TL1Command cancelCommand =
            new TL1Command("CANC-USER",
                           targetID,
                           includeUserInCancUser ? user : null);
        cancelCommand.setCorrelationTag("canc");
        // send is used here, so CANC-USER gets the normal command retries.
        send(cancelCommand);
    }

    /**
     * Send/start command session.
     *
     * Nothing is sent if the session is already started or command sessions
     * are switched off for this device.
     */
    public void startCommandSession()
        throws TL1ErrorResponseException,
               SafeException
    {
        if (!commandSessionStarted && !noCommandSession) {
            TL1Command command = new TL1Command(STA_CMDSSN, targetID, null);
            send(command);
            // The flag is set only after a successful send, so a denied STA-CMDSSN is attempted
            // again on the next call.
            commandSessionStarted = true;
        }
    }

    /**
     * Send/stop command session.
     *
     * Nothing is sent if no command session was started.
     */
    public void stopCommandSession()
        throws TL1ErrorResponseException,
               SafeException
    {
        if (commandSessionStarted) {
            TL1Command command = new TL1Command(STP_CMDSSN, targetID, null);
            send(command);
            commandSessionStarted = false;
        }
    }

    /**
     * Sends the TL1Command to the device.
     *
     * @param command The command.
     * @throws TL1ErrorResponseException if a nominal denial indication is
     * received.
     * @throws SafeException if the command cannot be sent.
     */
    public SolutionsTL1Response send(TL1CommandSpec command)
        throws TL1ErrorResponseException,
               SafeException
    {
        // Like activateUser, there are at least two attempts. For example, commandRetries 0 or 1
        // both mean up to two sends.
        int retries = commandRetries;
        if (retries < 1) {
            retries = 1;
        }
        for (int i=0; i<=retries; ++i) {
            try {
                return send2(command);
            }
            catch (TL1ErrorResponseException ex) {
                if (i < retries
                        && (SolutionsTL1Constants.SARB.equals(ex.getTL1ErrorCode())
                            || ex.getTL1ErrorCode() == null))
                {
                    Logger.log(command.toString()+" deny - will retry in "
                            +connectRetryGap+"ms.");
                    try {
                        Thread.sleep(connectRetryGap);
                    }
                    catch(InterruptedException ie) {
                        Logger.log(ie);
                    }
                }
                else {
                    throw ex;
                }
            }
            catch (TL1Exception ex) {
                // Non-deny TL1 failures are never retried for ordinary commands.
                throw ex;
            }
        }
        // This is reached only if the loop ends without returning or throwing, which the loop
        // bounds do not allow.
        throw new UnsupportedOperationException("Response Retries set to less then one");
    }

    /**
     * Sends the TL1Command to the device.
     *
     * @param command The command.
     * @throws TL1ErrorResponseException if a nominal denial indication is
     * received.
     * @throws SafeException if the command cannot be sent.
     */
    protected SolutionsTL1Response send2(TL1CommandSpec command)
        throws TL1ErrorResponseException,
               SafeException
    {
        // A command with no target ID inherits the device's, so commands may be built without a
        // TID.
        if ((command.getTargetID() == null || command.getTargetID().trim().length() == 0)
                && (targetID != null && targetID.trim().length() > 0))
        {
            command.setTargetID(targetID);
        }
        // A command's own timeout overrides the device default; -1 means no timeout was set on
        // either.
        if (command.getResponseTimeout() == -1 && responseTimeout != -1) {
            command.setResponseTimeout((int)responseTimeout);
        }
        // Null and empty target IDs count as equal here, but differing casing or whitespace is
        // rejected as another device's command.
        if (!equalOrNull(targetID, command.getTargetID())) {
            throw new SolutionsTL1Exception(
                SolutionsTL1ErrorConstants.ERR_COMMAND_FOR_OTHER_DEVICE,
                new String[]{command.getTargetID(), targetID});
        }
        try {
            // The compromised flag reflects only the most recent command. A deny leaves the
            // session usable, while any other SafeException marks it so that close() forces
            // disconnection.
            sessionCompromised = false;
            return tl1Connection.send(command);
        }
        catch(TL1ErrorResponseException ex) {
            throw ex;
        }
        catch(SafeException ex) {
            sessionCompromised = true;
            throw ex;
        }
        finally {
            try {
                // Listeners see every command, whether it succeeded or failed; a listener error is
                // logged and does not hide the send result or exception.
                captureCommand(command);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Logger.log(ex);
            }
        }
    }

    private boolean equalOrNull(String val1, String val2)
    {
        if (val1 == null) {
            val1 = "";
        }
        if (val2 == null) {
            val2 = "";
        }
        return val1.equals(val2);
    }

    /**
     * Sends captured data to the listeners.
     */
    private void captureCommand(TL1CommandSpec command)
        throws IOException
    {
        if (listeners != null) {
            for (int i=0; i<listeners.size(); ++i) {
                listeners.get(i).command(command);
            }
        }
    }

    /**
     * Release device back to gateway.
     *
     */
    public void close()
        throws TL1ErrorResponseException,
               SafeException
    {
        try {
            // The device is always released or disconnected, even if STP-CMDSSN fails.
            stopCommandSession();
        }
        finally {
            if (gateway != null) {
                // Gateway devices are handed back so the gateway can keep them connected; a
                // compromised session makes the gateway disconnect at once.
                gateway.closeDevice(this, sessionCompromised);
            }
            else {
                disconnect();
            }
        }
    }

    /**
     * Get longest time session is allowed to stay open.
     *
     * @return Maximum session time allowed by resource.
     */
    public long getMaximumSession()
    {
        return maximumSession;
    }

    /**
     * Returns inactivity timout in milliseconds.
     *
     * @return  Delay before request to logout of a system.
     */
    public long getInactivityTimeout()
    {
    	return inactivityTimeout;
    }

    /**
     * Return maximum number of sessions device is willing to accept to
     * itself.
     *
     * @return  Maximum number of sessions.
     */
    public int getSessionLimit()
    {
    	return sessionLimit;
    }

    /**
     * Creates a new TL1Connection object based on a resource.
     *
     * @param resource The resource defining the connection parameters.
     * @param parentDebug The parent debug to use for diagnostic information.
     * @param debugLevel The debug level to use for diagnostic information.
     * @param replyMaker Reply maker passed to the connection.
     */
    static SolutionsSafeTL1Connection newTL1Connection(
        Resource resource,
        Debug parentDebug,
        int debugLevel,
        ReplyMaker replyMaker)
        throws IOException, SafeException
    {
        // The connection type defaults to SAFE and is matched ignoring case.
        String tl1ConnectionType = (String) CallUtils.getResourceParameter(
            resource,
            SolutionsTL1Constants.TL1_CONNECTION_TYPE,
            SolutionsTL1Constants.SAFE);
        if (SolutionsTL1Constants.SAFE.equalsIgnoreCase(tl1ConnectionType)) {
            return new SolutionsSafeTL1Connection(
                resource, parentDebug, debugLevel, replyMaker);
        }
        else if (SolutionsTL1Constants.TELNET.equalsIgnoreCase(tl1ConnectionType)) {
            throw new UnsupportedOperationException(
                SolutionsTL1Constants.TL1_CONNECTION_TYPE + "=" + SolutionsTL1Constants.TELNET + " not yet implemented");
        }
        else {
            throw new SolutionsTL1Exception(
                SolutionsTL1ErrorConstants.ERR_INVALID_TL1_CONNECTION_TYPE,
                new String[]{tl1ConnectionType});
        }
    }
}
