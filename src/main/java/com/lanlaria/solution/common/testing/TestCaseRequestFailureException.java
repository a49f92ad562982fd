/*
 * Carries a failure recorded in a test case capture back to playback as an unchecked exception
 * holding the parsed failure node. fromFailureXml parses the XML into an ObjectTreeNode and passes
 * it to fromFailureNode, which takes the message from the body text of the node's message child. A
 * parse failure, or an IllegalArgumentException raised while reading the node, is logged with the
 * source XML and rethrown as IllegalArgumentException carrying the cause's text.
 */
package com.lanlaria.solution.common.testing;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

/**
 * A representation of a call failure that was captured during test case capture.
 * That failure is found during the playback of that test case.
 *
 */
public class TestCaseRequestFailureException extends RuntimeException
{
  private ObjectTreeNode failureNode;

  public TestCaseRequestFailureException(String message, ObjectTreeNode failureNode) {
    super(message);
    this.failureNode = failureNode;
  }

  public ObjectTreeNode getFailureNode() {
    return failureNode;
  }

  public static TestCaseRequestFailureException fromFailureXml(String failureXml)
  {
    ObjectTreeNode failureNode;
    try {
      failureNode = new ObjectTreeXMLAdapter().fromXML(failureXml);
    } catch (Exception ex) {
      // The raw XML is logged with the error so the input that failed can be inspected.
      Logger.log(failureXml);
      Logger.log(ex);
      throw new IllegalArgumentException("Failed to parse failureXml: " + ex.toString());
    }
    try {
      return fromFailureNode(failureNode);
    }
    catch (IllegalArgumentException iae) {
      Logger.log(failureXml);
      Logger.log(iae);
      throw new IllegalArgumentException("Failed to parse failureXml: " + iae.toString());
    }
  }

  public static TestCaseRequestFailureException fromFailureNode(ObjectTreeNode failureNode) throws IllegalArgumentException
  {
    ObjectTreeNode messageNode = XmlUtils.getChildNode(failureNode, "message");
    return new TestCaseRequestFailureException(messageNode.getBodyText(), failureNode);
  }
}
