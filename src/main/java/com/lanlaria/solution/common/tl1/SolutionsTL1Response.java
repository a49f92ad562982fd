package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1Response;

import com.lanlaria.solution.functions.ObjectTreeNode;

/**
 * Response to a TL1 command, whatever the connection that sent it.
 */
public interface SolutionsTL1Response
{
    /**
     * Returns all of the data in the TL1 response.
     *
     * @return The response text.
     */
    public String getResponseData();

    /**
     * Returns the TL1 response as an object tree node.
     *
     * @param tl1Command The command text.
     * @param tl1Utils The utilities doing the conversion.
     * @return The response node.
     * @throws SolutionsTL1Exception if the response can't be converted.
     */
    public ObjectTreeNode getResponseNode(String tl1Command, SolutionsTL1Utils tl1Utils)
        throws SolutionsTL1Exception;

    /**
     * Returns the TL1 response object.
     *
     * @return The TL1 response.
     */
    public TL1Response getTL1Response();
}
