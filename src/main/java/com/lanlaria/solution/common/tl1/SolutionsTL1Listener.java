package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1CommandSpec;

import java.io.IOException;

/**
 * Listener that is opened and closed with a SolutionsTL1Device and told of
 * each command sent to it, once its response (or failure) is in.
 */
public interface SolutionsTL1Listener
{
    /**
     * Called when the listener is set on the device.
     *
     * @param device The device.
     */
    public void open(SolutionsTL1Device device) throws IOException;

    /**
     * Called after each command sent to the device.
     *
     * @param command The command, holding the text received in response.
     */
    public void command(TL1CommandSpec command) throws IOException;

    /**
     * Called when the device is released or disconnected.
     */
    public void close() throws IOException;
}
