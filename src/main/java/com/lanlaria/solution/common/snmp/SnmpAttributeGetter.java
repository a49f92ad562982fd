package com.lanlaria.solution.common.snmp;

import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.net.snmpv3.Snmp;
import com.lanlaria.net.snmpv3.SnmpSafeException;
import com.lanlaria.net.snmpv3.SnmpVariable;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Iterator;
import java.util.Map;

/**
 * Finds attributes whose names are <TT>SNMP OID</TT> or end in
 * <TT>) SNMP OID</TT> and replaces the data in the corresponding attribute
 * <TT>SNMP VALUE</TT> (or <TT>... ) SNMP VALUE</TT>) with the value of the
 * specified OID obtained with a query of the resources configured SNMP agent.
 */
public class SnmpAttributeGetter {

  private Resource resource;
  private Snmp snmp;
  private int debugLevel;
  private Debug db;

  public SnmpAttributeGetter(Resource resource, int debugLevel) throws SnmpSafeException {
    this.resource = resource;
    this.debugLevel = debugLevel;
    this.db = Snmp.getDebug(this.getClass(), debugLevel);
  }

  /**
   * Method which finds and performs requests as specified by the
   * attributes of the given XML ObjectTree node and all of its
   * children.
   */
  public void requestAttributes(ObjectTreeNode requestXML)
      throws SnmpSafeException {
    // A new session is opened per request and always closed afterwards, so snmp is non-null only
    // during findRequests.
    try {
      snmp = new Snmp(resource, debugLevel);
      findRequests(requestXML);
    } finally {
      if (snmp != null) {
        try {
          snmp.close();
        } catch (Exception ignored) {
        }
        snmp = null;
      }
    }
  }

  /**
   * Method which searches for "TYPE 'SNMP OID'" and "TYPE 'SNMP VALUE'" attributes
   * of the given ObjectTree node.  If it finds them, it checks the value of
   * "TYPE 'SNMP OID'" attribute as an SNMP OID and replaces the value of
   * "TYPE 'SNMP VALUE'" with result obtained from the SNMP agent.
   */
  public void findRequests(ObjectTreeNode requestXML) throws SnmpSafeException {
    // If several names match, the last one seen in map iteration order wins.
    String oidAttributeName = null;
    String valueAttributeName = null;
    Map attributes = requestXML.getAttributes();
    Iterator attributeNames = attributes.keySet().iterator();
    while (attributeNames.hasNext()) {
      String attributeName = (String) attributeNames.next();
      if (nameMatches("SNMP OID", attributeName)) {
        oidAttributeName = attributeName;
      }
      if (nameMatches("SNMP VALUE", attributeName)) {
        valueAttributeName = attributeName;
      }
    }
    // A get is done only when both an OID and a value attribute are on the same node.
    if (oidAttributeName != null && valueAttributeName != null) {
      performGet(requestXML, requestXML.getAttribute(oidAttributeName), valueAttributeName);
    }

    // Recurse on all child nodes
    Iterator children = requestXML.getChildren();
    while (children.hasNext()) {
      ObjectTreeNode child = (ObjectTreeNode) children.next();
      findRequests(child);
    }
  }

  /**
   * Method which performs a an SNMP get for the specified OID and places the
   * result in the corresponding attribute of the given ObjectTree node.
   */
  private void performGet(ObjectTreeNode requestNode, String oid, String valueAttributeName)
      throws SnmpSafeException {
    db.out("Performing get for oid " + oid, 3);
    // findRequests relies on snmp being opened by requestAttributes; called directly it would hit
    // a null session.
    SnmpVariable var = snmp.getVariable(oid);
    requestNode.setAttribute(valueAttributeName, cleanData(var.getAsName()));
    db.out("Result of get for oid " + oid + " is \"" + requestNode.getAttribute(valueAttributeName) + "\"", 3);
  }

  /**
   * Removes junk characters from the specified string.
   */
  static String cleanData(String input) {
    // offset marks the start of the current printable run still to be copied.
    int offset = 0;
    boolean unprintable = false;
    StringBuffer buf = null;
    for (int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      if (ch == '\n' || ch == '\r' || ch == '\t' || (' ' <= ch && ch < 127)) {
        if (unprintable) {
          offset = i;
          unprintable = false;
        }
      } else {
        if (!unprintable) {
          if (buf == null) {
            buf = new StringBuffer(input.substring(offset, i));
          } else {
            buf.append(input.substring(offset, i));
          }
          unprintable = true;
        }
      }
    }
    if (buf == null) {
      // Didn't find any unprintable chars
      return input;
    } else {
      if (!unprintable) {
        // A trailing printable run is copied only if the string did not end inside junk.
        buf.append(input.substring(offset));
      }
      return buf.toString();
    }
  }
  
  /**
   * Function which determines if a <TT>"TYPE 'SNMP OID'"</TT> or
   * <TT>"TYPE 'SNMP VALUE'"</TT> style name matches the specified one.
   */
  private static boolean nameMatches(String required, String attributeName) {
    if (required.equalsIgnoreCase(attributeName)) {
      return true;
    }
    // The case-insensitive match applies only to the bare name; the prefixed form is
    // case-sensitive.
    if (attributeName.endsWith(") " + required)) {
      return true;
    }
    return false;
  }
  
}
