package com.lanlaria.solution.common.telnet.parsing;

import axiom.safe.exceptions.SafeException;

/**
 * Extension of the SafeException class to report parsing failures
 * 
 * @see axiom.safe.exceptions.SafeException
 */
public class TelnetParseException extends SafeException {

	/**
	 * Constructs a new exception object using the supplied data.
	 * 
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 */
	public TelnetParseException(int errorCode, String errorMessage) {
		// No cause is wrapped here; the three-argument form receives null.
		this(errorCode, errorMessage, null);
	}	

	/**
	 * Constructs a new exception object using the supplied data.
	 * 
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 * @param ex Wrapped exception that may be null
	 */
	public TelnetParseException(int errorCode, String errorMessage, Exception ex) {
		super(errorCode, errorMessage, ex);
	}		
}
