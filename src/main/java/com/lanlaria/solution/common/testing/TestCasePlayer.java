package com.lanlaria.solution.common.testing;

import com.lanlaria.solution.common.testing.telnet.ReplyMaker;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

/**
 * Allows reading replies in a sub-call test case capture arrangment.
 *
 */
public interface TestCasePlayer {
  
  /**
   * Gets an XML representation of the return from a stubbed service.
   * @param interfaceName the fully qualified interface name
   * @param request XML request from the original service call
   * @return the XML
   * @throws TestCaseRequestFailureException thrown when the captured reply to the request is a failure
   * @throws IOException thrown when accessing content in the test case capture
   */
  public String responseTo(String interfaceName, String request) throws TestCaseRequestFailureException, IOException;

  /**
   * Reads the captured content for the given path.
   */
  public StreamSource read(String path) throws IOException;
  
  /**
   * Checks whether a particular subcall (identified by interface name) can support a ReplyMaker.
   * @param interfaceName the interface name of the subcall in question
   * @return whether the named sub-call can support a ReplyMaker
   */
  public boolean supportsReplyMaker(String interfaceName);
  
  /**
   * Returns a ReplyMaker that supports the named sub-call.
   * @param interfaceName the interface name of the subcall for which a ReplyMaker is being requested
   * @return an appropriate ReplyMaker
   * @throws java.io.IOException
   */
  public ReplyMaker getReplyMaker(String interfaceName, boolean isPersistent) throws IOException, FileNotFoundException;
  
}
