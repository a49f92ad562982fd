package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1ErrorResponseException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.common.testing.telnet.ReplyMaker;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides the access to TL1 devices through one or more TL1 gateways.
 */
public class SolutionsTL1Gateway
{
    /**
     * Indicates whether the VM is running in production mode, in which closed
     * devices are disconnected after their inactivity timeout.
     */
    private static boolean productionMode = false;

    /**
     * Indicates whether we are running in test mode.
     *
     * In test mode production mode is not switched on automatically.
     */
    private static boolean testMode = false;

    /**
     * Gateways by name.
     */
    private static Map<String, SolutionsTL1Gateway> gateways =
        new HashMap<String, SolutionsTL1Gateway>();

    /**
     * Resource for the gateway.
     */
    private Resource gatewayResource = null;

    /**
     * Cached devices on the gateway - up to one per TID by registered TID.
     */
    private Map<String, SolutionsTL1Device> devices =
        new HashMap<String, SolutionsTL1Device>();

    /**
     * A set of devices that are currently allocated.
     */
    private Set<String> allocatedDevices = new HashSet<String>();

    /**
     * Set when there are no open devices being managed by the gateway.
     */
    private boolean gatewayClosed = false;

    /**
     * Constructs a gateway resource.
     *
     * @param gatewayResource The Resource for the gateway.
     */
    private SolutionsTL1Gateway(Resource gatewayResource)
    {
        this.gatewayResource = gatewayResource;
    }

    /**
     * Gets the resource associated with this gateway.
     *
     * @return The resource.
     */
    public Resource getResource()
    {
        return gatewayResource;
    }

    /**
     * Allocates and connects a TL1 device.
     *
     * This must be closed properly to cancel the user on the system.
     *
     * @param tl1DeviceResource The device in Resource form.
     * @param parentDebug The parent debug stream to use for the connection.
     * @param debugLevel The debug level to use for the connection.
     * @param listeners A list of listeners for the debug logging of this
     * device.
     * @param replyMaker Reply maker passed to a new connection.
     * @return The allocated or cached device.
     * @throws SafeException if there are problems with the allocation.
     */
    public SolutionsTL1Device openDevice(Resource tl1DeviceResource,
                                    Debug parentDebug,
                                    int debugLevel,
                                    List<SolutionsTL1Listener> listeners,
                                    ReplyMaker replyMaker)
        throws SafeException, IOException
    {
        // Allocation fails with ERR_DEVICE_ALREADY_ALLOCATED if the same TID is already open
        // through this gateway.
        SolutionsTL1Device device = allocateDevice(tl1DeviceResource,
                    parentDebug,
                    debugLevel,
                    listeners,
                    replyMaker);
        boolean connected = false;
        try {
            device.connect(true);
            connected = true;
        }
        finally {
            // If connect fails, both the allocation and the cached device are dropped, so the next
            // open builds a new device.
            if (!connected) {
                dropAllocation(device);
                synchronized (devices) {
                    devices.remove(device.getTargetID());
                }
            }
        }
        return device;
    }

    /**
     * Called to close a device.
     *
     * In production mode the device is disconnected after its inactivity
     * timeout; otherwise, or if the session was compromised, it is
     * disconnected immediately.
     *
     * @param device The device to release for re-use.
     * @param forceClosure Compromised session closure.
     * @throws SafeException if problems occur disconnecting.
     */
    protected void closeDevice( SolutionsTL1Device  device,
                                boolean forceClosure)
        throws TL1ErrorResponseException,
               SafeException
    {
        try {
            // In production mode a closed device stays connected for its inactivity timeout so it
            // can be reused; otherwise the delay is 0 and it disconnects immediately.
            device.disconnectIn(
                productionMode && !forceClosure ? device.getInactivityTimeout() : 0);
        }
        finally {
            // The allocation is dropped even if disconnecting fails, so the TID can be opened
            // again.
            dropAllocation(device);
        }
    }

    /**
     * Marks a device as disconnected.
     *
     * @param device The device.
     */
    protected void deviceDisconnected(SolutionsTL1Device device)
    {
        dropDevice(device);
    }

    /**
     * Allocates a device for activity.
     *
     * @param tl1DeviceResource The device to get.
     * @param parentDebug The parent debug to use for opening the connection.
     * @param debugLevel The debug level to use opening the connection.
     */
    private SolutionsTL1Device allocateDevice(Resource tl1DeviceResource,
                                        Debug parentDebug,
                                        int debugLevel,
                                        List<SolutionsTL1Listener> listeners,
                                        ReplyMaker replyMaker)
        throws SafeException, IOException
    {
        String targetID = tl1DeviceResource.getResourceName();
        SolutionsTL1Device device;
        synchronized(devices) {
            // A gateway emptied of devices has been removed from the registry; it is registered
            // again here unless another gateway has since been registered under its name.
            if (gatewayClosed) {
                synchronized(gateways) {
                    if (!gateways.containsKey(gatewayResource.getName())) {
                        gateways.put(gatewayResource.getName(), this);
                        gatewayClosed = false;
                    }
                }
            }
            if (gatewayClosed) {
                throw new IllegalStateException(
                    "Attempt to allocate device from closed gateway " +
                    getResource().getName());
            }
            device = devices.get(targetID);
            if (device == null) {
                SolutionsTL1Connection tl1Connection = SolutionsTL1Device.newTL1Connection(
                    this.gatewayResource, parentDebug, debugLevel, replyMaker);
                device = new SolutionsTL1Device(
                    this, tl1DeviceResource, tl1Connection);
                devices.put(targetID, device);
            }
            // Update debug and new listeners to the device.
            device.setParentDebug(parentDebug, debugLevel);
            // Listeners are opened here, before the allocation check, so an already-allocated
            // device gets the new caller's listeners before the exception.
            device.setListeners(listeners);

            // Do allocation combined with cache - easier to be thread safe.
            if (allocatedDevices.contains(targetID)) {
                throw new SolutionsTL1Exception(
                        SolutionsTL1ErrorConstants.ERR_DEVICE_ALREADY_ALLOCATED,
                        new String[]{ targetID });
            }
            allocatedDevices.add(targetID);
        }
        return device;
    }

    /**
     * Drops the allocation from main set.
     *
     * Called on close() and connection failure.
     */
    private void dropAllocation(SolutionsTL1Device device)
    {
        synchronized(devices) {
            allocatedDevices.remove(device.getTargetID());
            // Clearing the debug stream stops the next user's device from writing to a released
            // caller's stream.
            device.setParentDebug(null, -1);
            checkGatewayClosure();
        }
    }

    /**
     * Drops the device from the cache.
     *
     * This is called when the device is disconnected.
     */
    private void dropDevice(SolutionsTL1Device device)
    {
        synchronized(devices) {
            devices.remove(device.getTargetID());
            checkGatewayClosure();
        }
    }

    /**
     * Mark gateway closed and remove it from the repository when empty of
     * devices.
     */
    private void checkGatewayClosure()
    {
        synchronized(devices) {
            // The gateway closes only when no device is cached and none is allocated; a device
            // kept connected for its inactivity delay keeps the gateway open.
            if (devices.isEmpty() && allocatedDevices.isEmpty()) {
                synchronized(gateways) {
                    gateways.remove(gatewayResource.getName());
                }
                gatewayClosed = true;
            }
        }
    }

    /**
     * Get the gateway for the given resource.
     *
     * @param tl1Resource The resource.
     */
    public static synchronized SolutionsTL1Gateway gateway(
        Resource tl1Resource)
    {
        // Production mode is switched on for the whole VM once a gateway is requested while
        // another is still registered, unless test mode is forced. It is never switched off.
        if (!gateways.isEmpty() && !testMode) {
            // Switch to production mode once a gateway is requested while
            // another one is still open.
            productionMode = true;
        }
        SolutionsTL1Gateway gateway;
        synchronized(gateways) {
            // Gateways are keyed by resource name, so resources with the same name share one
            // gateway and its device cache.
            gateway = gateways.get(tl1Resource.getName());
            if (gateway == null) {
                gateway = new SolutionsTL1Gateway(tl1Resource);
                gateways.put(tl1Resource.getName(), gateway);
            }
        }
        return gateway;
    }

    /**
     * Force test mode to control inactivity disconnects.
     */
    public static void forceTestMode()
    {
        testMode = true;
    }

    /**
     * Force production mode.
     */
    public static void forceProductionMode()
    {
        productionMode = true;
    }

    /**
     * Ensure all gateway resources are closed.
     */
    public static void testAllClosed()
    {
        synchronized(gateways) {
            if (!gateways.isEmpty()) {
                throw new IllegalStateException(
                    "TL1 Gateways are still open: " + gateways.keySet());
            }
        }
    }
}
