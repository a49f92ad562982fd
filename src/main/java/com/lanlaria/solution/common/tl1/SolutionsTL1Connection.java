package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1CommandSpec;
import axiom.net.tl1.TL1ErrorResponseException;
import axiom.safe.exceptions.SafeException;

import java.io.IOException;

/**
 * Connection used by SolutionsTL1Device to send TL1 commands.
 */
public interface SolutionsTL1Connection
{
    /**
     * Connect and prepare to send TL1 commands.
     *
     * @throws SafeException if the connection could not be established.
     */
    public void connect() throws SafeException;

    /**
     * Sends a TL1 command.
     *
     * @param command The command to send.
     * @throws axiom.net.tl1.TL1ErrorResponseException if a DENY message is
     * received in response to the command.
     * @throws SafeException if the connection fails while waiting for a
     * response.
     */
    public SolutionsTL1Response send(TL1CommandSpec command)
        throws TL1ErrorResponseException,SafeException ;

    /**
     * Disconnects and cleans up resources.
     *
     * @throws SafeException if the disconnect fails.
     */
    public void disconnect() throws SafeException;

    /**
     * Format a TL1 command into a string for debugging/capture purposes.
     *
     * @param command The command being sent/received.
     * @return The string formatting of the command.
     * @throws IOException If an error occurs formatting the command.
     */
    public String formatCommand(TL1CommandSpec command) throws IOException;
}
