package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;

/**
 * A callback for a split file
 */
public interface SplitListener {

    /**
     * Callback when a file has been split from the document
     * @throws SafeException
     */
    public void splitFile(String fileName, String content) throws SafeException;
}
