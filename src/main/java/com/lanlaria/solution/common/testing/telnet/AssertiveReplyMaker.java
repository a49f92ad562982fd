package com.lanlaria.solution.common.testing.telnet;

import axiom.utils.Debug;

import java.io.IOException;

import junit.framework.AssertionFailedError;

/** Extension to reply maker for those that also make tests. */

public interface AssertiveReplyMaker extends ReplyMaker {
	/** Causes the first exception encountered while processing the test case
	 * to be thrown (typically an AssertionFailedException from JUnit).
	 * After being called this method may return without throwing an exception. */
	public void firstException() throws AssertionFailedError;
	
	/** Checks that all requests in the test case have been completed - ie,
	 * no more requests are expected. */
	public void checkFinished() throws AssertionFailedError, IOException;
	
	/** Sets whether this reply maker should use XML-aware testing of request
	 * contents. */
	public void setXmlComparisons(boolean xmlComparisons);
	
	/** Sets the parent debug for setup logging. */
	public void setParentDebug(Debug parentDebug);					
}
