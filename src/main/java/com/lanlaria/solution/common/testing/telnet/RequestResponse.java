package com.lanlaria.solution.common.testing.telnet;

import java.util.Arrays;
import java.util.Iterator;

/** Encapsulate message protocol for the simplest and most common case -
* one request and one response. More complex protocols are implemented
* explicitly. */

public class RequestResponse {
	private String request;

	/** A non-null value for failureXml causes responses to be ignored and
	 * a request failure built from this failure XML to be raised instead. */
	private String failureXml;

	/** Set of responses the entire request. Responses may be sent
	 * in more than one packet. */
	private String[] responses;

	/** Sets whether these responses are required to be sent completely.
	 * If false the connection may be closed before the response completes
	 * (ie some data from the response may not be received). */
	private boolean required = true;

	/** Use this time in ms instead of the value in getPacketGap() for this
	 * response only. A negative value (or not setting it) will result in
	 * the default packet gap being used. */
	private long overridePacketGap = -1;

	/** Only set on the client requests. */
	private RequestResponseTraceException traceException;

	public RequestResponse() {}

	/** Builds a successful response test case (ie no exception). */
	public RequestResponse(String request, String response) {
		this.request = request;
		responses = new String[] {response};
	}

	/** Builds a successful response test case (ie no exception). */
	public RequestResponse(String request, String response, boolean required) {
		this.request = request;
		responses = new String[] {response};
		this.required = required;
	}

	/** Builds a successful response test case (ie no exception). */
	public RequestResponse(String request, String[] responses) {
		this.request = request;
		this.responses = responses;
	}


	/** Builds a successful response test case (ie no exception). */
	public RequestResponse(String request, String[] responses, boolean required) {
		this.request = request;
		this.responses = responses;
		this.required = required;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public Iterator<String> getResponses() {
		// A request built with the no-argument constructor and no responses has a null array here,
		// and the call throws. Failure entries never reach this method.
		return Arrays.asList(responses).iterator();
	}

	/** Gets whether this responses needs to be sent completely.
	 * @see #required */
	public boolean isRequired() {
		return required;
	}

	/** Gets the period for sending response packets for this response use instead of
	 * the value inherited from getPacketGap() in milliseconds.  A negative value
	 * inherits the default packet gap.
	 * @return negative value to inherit the default packet gap.
	 * @see #setOverridePacketGap */
	public long getOverridePacketGap() {
		return overridePacketGap;
	}

	/** Sets the period for sending response packets for this response use instead of
	 * the value inherited from getPacketGap() in milliseconds.
	 * @param overridePacketGap value to use for this response or negative to inherit
	 * the deafult packet gap. */
	public void setOverridePacketGap(long overridePacketGap) {
		this.overridePacketGap = overridePacketGap;
	}

	/** Causes a request failure (TestCaseRequestFailureException) to be thrown
	 * instead of sending the responses.
	 * @param failureXml the failure to throw, null means to send the responses.
	 *	@see #failureXml */
	public void setFailureXml(String failureXml) {
		this.failureXml = failureXml;
	}

	/** @see #setFailureXml */
	public String getFailureXml() {
		return failureXml;
	}

	RequestResponseTraceException getTraceException() {
		return traceException;
	}

	void setTraceException() {
		// Records the stack at the moment the request was added, so a later mismatch can show
		// where the test defined it.
		traceException = new RequestResponseTraceException("Stack for original source location for request");
	}

	/**
	 * Thrown nowhere. It exists only as the cause of assertion failures, to carry the stack trace.
	 */
	public class RequestResponseTraceException extends Exception {
		RequestResponseTraceException(String message) {
			super(message);
		}
	}
}
