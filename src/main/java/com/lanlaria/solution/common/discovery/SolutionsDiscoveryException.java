/*
 * Defines the error codes raised by address discovery and scanning, each paired by position with a
 * message template in ERR_MESSAGES. For example, code 1 sits beside the reachability timeout text
 * at index 1. Both constructors pass the code, its placeholder arguments, an optional cause and
 * the template table to the superclass.
 */
package com.lanlaria.solution.common.discovery;

import com.lanlaria.solution.common.safe.SolutionsSafeException;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;

public class SolutionsDiscoveryException extends SolutionsSafeException{
	/**
	 * Each code's value is the index of its template in ERR_MESSAGES, so a new code needs a
	 * message added at that same index.
	 */
	public static final int TIMEOUT_WAITING_FOR_REACHABILITY = 1;
	public static final int WAIT_FOR_COMPLETION_INTERRUPTED = 3;
	public static final int ERROR_CREATING_SELECTOR = 4;
	public static final int FAIL_SEND_UDP_PACKET = 5;
	public static final int FAIL_RECEIVE_UDP_PACKET = 6;
	public static final int FAILED_CHANNEL_SELECT = 8;
	public static final int INVALID_IP_ADDRESS_OR_SUBNET_OR_RANGE = 9;
	public static final int ERROR_CALLING_MASK_TO_SUBNET_BIT_COUNT = 10;
	public static final int ERROR_CALLING_USABLE_ADDRESSES = 11;
	public static final int INVALID_IP_ADDRESS = 12;
	public static final int FROM_WITHOUT_TO = 13;
	public static final int BAD_IP_ADDRESS_ELEMENT = 14;
	public static final int FROM_TO_ADDRESSES_UNALIKE = 15;
	public static final int FROM_ADDRESS_AFTER_TO_ADDRESS = 16;
	public static final int FAILED_GET_ADDRESS_FROM_BYTES = 17;
	public static final int INVALID_FROM_ADDRESS = 18;
	public static final int INVALID_TO_ADDRESS = 19;
	public static final int FAILED_NOTIFY_SCAN_RESULT = 20;
	public static final int REPLAY_INTERRUPTED = 21;
	public static final int FAILURES_HANDLING_RESPONSES = 22;
	public static final int SUGGEST_SET_CHANNELS_SELECTOR_PROVIDER = 23;
	
	
	/**
	 * args fill the numbered placeholders of the chosen template, so their order matters: for
	 * FAIL_SEND_UDP_PACKET, args[0] is the address, args[1] the port and args[2] the failure text.
	 */
	public SolutionsDiscoveryException(int errorCode, String[] args, Exception ex) {
		super(errorCode, args, ex, ERR_MESSAGES);
	}

	public SolutionsDiscoveryException(int errorCode, String[] args) {
		// Used where there is no underlying exception; the cause is passed on as null.
		this(errorCode, args, null);
	}

	/**
	 * Recreates a {@link TestCaseRequestFailureException} into the {@link SolutionsDiscoveryException}
	 * appropriate to the current context.
	 */
	public static SolutionsDiscoveryException recreateTestCaseFailure(TestCaseRequestFailureException ex) {
		// Passing this class lets the inherited helper produce a SolutionsDiscoveryException
		// rather than the base exception type.
		return recreateTestCaseFailure(ex, SolutionsDiscoveryException.class);
	}

	/**
	 * Index 0 holds an empty string so that the first real code, 1, lines up with the first real
	 * message; the table is static and shared by every instance.
	 */
	protected static final String[] ERR_MESSAGES = {
		"", 
		"No reachability tests completed in {1} ms - {0} tests outstanding", 
		"Scan stopped", 
		"AddressScanner: Stopped with {0} tests outstanding", 
		"AddressScanner: Failed to create Channel Selector: {0}", 
		"Failed to send UDP ping packet to {0}:{1} - {2}",
		"Failed to receive UDP ping packet from {0}:{1} - {2}", 
		"Illegal State: Notified of UDP ping packet from {0}:{1}, none received", 
		"Failed to select next event from DatagramChannel - {0}",
		"Invalid IP Address or Subnet or Range \"{0}\" - should be of form 172.18.10.4, 172.18.10.0/25, 172.18.10.0/255.255.255.128 or 172.18.10.1-172.18.10.126", 
		"Error calling custom.pkg_ip_utils.mask_to_subnet_bit_count - {0}", 
		"Error calling custom.pkg_ip_utils.usable_addresses - {0}", 
		"Invalid IP Address \"{0}\" - {1}", 
		"Content of <{0}> not valid - <from>{1}</from> specified without <to> element", 
		"Content of <{0}> not recognized.  Either text node, or child <from> + <to> elements should be specified.", 
		"IP Address range - from ({0}) and to ({0}) addresses should have same class", 
		"IP Address range - from address ({0}) is after to address ({1}).  Error at offset {2}.", 
		"IP Address range internal error: address bytes invalid ({0}): {1}", 
		"Invalid from IP Address \"{0}\" - {1}", 
		"Invalid to IP Address \"{0}\" - {1}", 
		"Failed to notify address scan result for {0} - {1}", 
		"AddressScanner: replay interrupted", 
		"{0} exceptions encountered processing address scan responses.\nFirst failure: {1}", 
		"Likely case of Java bug (http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6322825).\n" +
		"Suggest adding -Djava.nio.channels.spi.SelectorProvider=sun.nio.ch.PollSelectorProvider to isolated process command string.\n" +
		"Caused by: {0}"
	};
}
