/*
 * Runs several assertive reply makers one after another, one per connection. Each initialResponse
 * call moves to the next maker, and later requests go to that maker until the next call. Setup
 * calls and the final checks are passed to every maker in array order.
 */
package com.lanlaria.solution.common.testing.telnet;

import axiom.utils.Debug;

import java.io.IOException;
import java.util.Iterator;

import junit.framework.Assert;

public class ChainedReplyMaker implements AssertiveReplyMaker {
    private AssertiveReplyMaker[] replyMakers;
    
    /**
     * Starts at -1 so that the first initialResponse call selects index 0.
     */
    int offset = -1;

    public ChainedReplyMaker(AssertiveReplyMaker[] replyMakers) {
	this.replyMakers = replyMakers;
    }

    public void setParentDebug(Debug parentDebug) {
	for (int i = 0; i < replyMakers.length; i++) {
	    replyMakers[i].setParentDebug(parentDebug);
	}
    }

    public void setXmlComparisons(boolean xmlComparisons) {
	for (int i = 0; i < replyMakers.length; i++) {
	    replyMakers[i].setXmlComparisons(xmlComparisons);
	}
    }

    public Iterator<String> initialResponse() {
	offset++;
	System.out.println("Starting request: " + offset);
	// With three makers, a fourth connection fails the test here instead of indexing past the
	// array.
	if (offset >= replyMakers.length) {
	    Assert.fail("More than " + replyMakers.length + " requests received.");
	}
	return replyMakers[offset].initialResponse();
    }

    public Iterator<String> responsesTo(String request) {
	return replyMakers[offset].responsesTo(request);
    }

    public boolean isCloseRequest(String request) {
	return false;
    }

    public void firstException() {
	for (int i = 0; i < replyMakers.length; i++) {
	    replyMakers[i].firstException();
	}
    }

    public void checkFinished() throws IOException {
	for (int i = 0; i < replyMakers.length; i++) {
	    replyMakers[i].checkFinished();
	}
    }
}
