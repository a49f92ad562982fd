package com.lanlaria.solution.common.testing.telnet;

import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;

import java.util.Iterator;

/** Handles a connection to the server. */

public interface ReplyMaker {
	/** Gets the initial response to send after the connection is established.
	 * This may not be a null. */
	public Iterator<String> initialResponse();

	/** Gets the response to send for <code>request</code>. 
	 * This must not return null. */
	public Iterator<String> responsesTo(String request) throws TestCaseRequestFailureException;

	/** Returns true if this is the last request that the test case
	 * will consider. In this case, the next request can nominally be
	 * expected to fail (typically with a connection broken). Returns
	 * false if this is not a final request or if in doubt, as an inaccurate
	 * false has the potential to cause a false negative but an inaccurate
	 * true may mean failures from unexpected connection breakages are
	 * hidden. */
	public boolean isCloseRequest(String request);
}
