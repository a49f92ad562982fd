package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1QuotedResponseLine;

/**
 * Generate an access id from a login response.
 */
public interface AccessIDGenerator
{
    /**
     * Generate the access id to use on commands after the login response.
     *
     * @param loginResponse The login response.
     * @return The access id.
     */
    public String getAccessID(TL1QuotedResponseLine loginResponse)
        throws SolutionsTL1Exception;
}
