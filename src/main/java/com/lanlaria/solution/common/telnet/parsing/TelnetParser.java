/*
 * Declares two methods for parsers to implement: one accepts a parent Debug, and one maps a
 * response string to a String, possibly throwing SafeException or IOException.
 */
package com.lanlaria.solution.common.telnet.parsing;

import axiom.safe.exceptions.SafeException;
import axiom.utils.Debug;

import java.io.IOException;

/**
 * Interface definition for telnet based parsers
 *
 */
public interface TelnetParser 
{
	public void setParentDebug(Debug parent);
	public String toXML( String response ) throws SafeException, IOException;
}
