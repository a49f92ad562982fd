/*
 * Plays a scripted server conversation: the initial response strings, then one RequestResponse per
 * expected request, matched in the order they were added. Tests register entries with addRequest
 * or addFailure, then responsesTo checks each incoming request against the next entry, either as
 * XML or by plain equality. It returns that entry's responses through a DelayedIterator paced by
 * the packet gap. The first assertion failure is kept for firstException. checkFinished then
 * verifies that the last required response was drained and that no required request is left.
 */
package com.lanlaria.solution.common.testing.telnet;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.common.testing.XmlTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/** An initial response and a fixed set of request responses, programmed
 * by hand.
*/

public class CodedReplyMaker implements AssertiveReplyMaker {
	/** Sequence of responses for the initial connection. */
	private String[] initialResponses;

	/**
	 * Expected requests in arrival order; requestNumber indexes the next one to match.
	 */
	private List<RequestResponse> requests = new ArrayList<>();
	/** Current request being processed. */
	private volatile int requestNumber = 0;

	/** Current request & response being processed */
	private Object currentResponseLock = new Object();
	/**
	 * Last iterator handed out, guarded by currentResponseLock; checkFinished inspects it to see
	 * whether it was fully consumed.
	 */
	private DelayedIterator<String> currentResponse;

	/** Whether currentResponse has to be sent completely. */
	private boolean requiredResponse = true;
	
	private long packetGap = 0;

	private boolean xmlComparisons = false;

	private AssertionFailedError assertionFailure;
	private XmlTesting xmlTesting;
	private Debug debug;
	
	public CodedReplyMaker(String initialResponse) {
		this.initialResponses = new String[] {initialResponse};
	}

	public CodedReplyMaker(String[] initialResponses) {
		this.initialResponses = initialResponses;
	}

	public RequestResponse[] getRequests() {
		RequestResponse[] result = new RequestResponse[requests.size()];
		requests.toArray(result);
		return result;
	}

	public void addRequest(RequestResponse request) {
		requests.add(request);
		// Captures a stack trace where the request was registered, so a later mismatch can point
		// back to this call.
		request.setTraceException();
	}

	public RequestResponse addRequest(String request, String response) {
		RequestResponse req = new RequestResponse(request, response);
		addRequest(req);
		return req;
	}

	public RequestResponse addRequest(String request, String response, boolean required) {
		RequestResponse req = new RequestResponse(request, response, required);
		addRequest(req);
		return req;
	}

	public RequestResponse addRequest(String request, String[] responses) {
		RequestResponse req = new RequestResponse(request, responses);
		addRequest(req);
		return req;
	}

	public RequestResponse addFailure(String request, String failureXml) {
		RequestResponse req = new RequestResponse();
		req.setRequest(request);
		req.setFailureXml(failureXml);
		addRequest(req);
		return req;
	}

	/** Gets the period between response packets in milliseconds. */
	public long getPacketGap() {
		return packetGap;
	}

	/** Sets the period between response packets in milliseconds. This enables
	 * delays to be simulated. Default is no delay. */
	public void setPacketGap(long packetGap) {
		this.packetGap = packetGap;
	}

	public void setParentDebug(Debug parentDebug) {
		this.debug = DebugFactory.getDebug(parentDebug, this.getClass());
	}

	public void setXmlComparisons(boolean xmlComparisons) {
		this.xmlComparisons = xmlComparisons;
		// The helper is built once with the debug set at that moment; a later setParentDebug does
		// not reach it.
		if (xmlComparisons && xmlTesting == null) {
			xmlTesting = new XmlTesting(debug);
		}
	}

	// -- ReplyMaker --------------------------------------------------

	public Iterator<String> initialResponse() {
		Iterator<String> response = Arrays.asList(initialResponses).iterator();
		DelayedIterator currentResponse;
		synchronized (currentResponseLock ) {
			this.currentResponse = new DelayedIterator<>(response, getPacketGap());
			// The initial response always counts as required.
			requiredResponse = true;
			currentResponse = this.currentResponse;
		}
		return currentResponse;
	}

	public Iterator<String> responsesTo(String request) throws TestCaseRequestFailureException {
		RequestResponse req;
		try {
			// Failing inside the try sends this error through the outer catch, so it is recorded
			// as well.
			if (requestNumber >= requests.size()) {
				Assert.fail("Too many requests: " + request);
			}
			req = requests.get(requestNumber);
			try {
				if (xmlComparisons) {
					xmlTesting.matchXml("Unexpected request", req.getRequest(), request);
				}
				else {
					Assert.assertEquals("Unexpected request", (Object) req.getRequest(), (Object) request);
				}
			}
			catch (AssertionFailedError ex) {
				// Attaches the registration stack captured in addRequest as the cause.
				ex.initCause(req.getTraceException());
				throw ex;
			}
		}
		catch (AssertionFailedError ex) {
			// save first assertion failure - this is the most important,
			// others are probably resulting errors
			if (assertionFailure == null) {
				assertionFailure = ex;
			}
			throw ex;
		}
		// Advanced only after a successful match, so a mismatched request leaves the index on the
		// same entry.
		requestNumber++;
		
		// A failure entry still uses up its slot before the exception is raised.
		if (req.getFailureXml() != null) {
			throw TestCaseRequestFailureException.fromFailureXml(req.getFailureXml());
		}
		else {
			DelayedIterator currentResponse;
			Iterator<String> response = req.getResponses();
			long gap = getPacketGap();
			// Zero or negative overrides keep the shared gap; for example, an override of 50 with
			// a gap of 0 sleeps 50 ms before each packet of this response.
			if (req.getOverridePacketGap() > 0) {
				gap = req.getOverridePacketGap();
				System.err.println("overridePacketGap = " + gap);
			}
			synchronized (currentResponseLock) {
				this.currentResponse = new DelayedIterator<>(response, gap);
				// This entry's flag decides whether checkFinished demands the response be fully
				// sent.
				requiredResponse = req.isRequired();
				currentResponse = this.currentResponse;
			}
			return currentResponse;
		}
	}


	/**
	 * True once no entries remain; for example, after the third of three requests has matched.
	 */
	public boolean isCloseRequest(String request) {
		return requestNumber >= requests.size();
	}

	// -- AssertiveReplyMaker ----------------------------------------------
	
	public void firstException() throws AssertionFailedError {
		if (assertionFailure != null) {
			AssertionFailedError temp = assertionFailure;
			// Cleared before throwing so that a second call returns quietly.
			assertionFailure = null;
			throw temp;
		}
	}

	public void checkFinished() {
		// if final response was not fully sent, make sure all data was
		// received
		synchronized (currentResponseLock) {
			if (currentResponse != null && requiredResponse) {
				synchronized (currentResponse) {
					// Drops the delay so the check does not sleep; next is taken only to quote the
					// unsent packet in the failure.
					currentResponse.setDelay(0L);
					if (currentResponse.hasNext()) {
						Assert.fail("Response not complete: " + currentResponse.next());
					}
				}
			}
		}
		if (requestNumber < requests.size()) {
			for (int i = requestNumber; i < requests.size(); i++) {
				RequestResponse req = requests.get(i);
				// Optional entries left at the end are skipped; the first required one that was
				// not sent fails the test.
				if (req.isRequired()) {
					Assert.fail("Not all expected requests were sent - next expected: " + req.getRequest());
				}
			}
		}
	}

	/** Gets the content of all requests, each followed by a newline.
	 * This is a debugging aid. */
	public String getRequestsFile() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < requests.size(); i++) {
			buf.append(requests.get(i).getRequest());
			buf.append('\n');
		}
		return buf.toString();
	}
}
