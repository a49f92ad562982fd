/*
 * Walks an SNMP subtree through a SolutionsSnmp connection and turns each returned variable into a
 * path of elements under one shared "device" root, one element per OID component, named by its MIB
 * name or by "e" plus its number. Table entries become elements tagged with "row" metadata and,
 * when they line up, their index values. The root is never replaced, so successive walk calls
 * merge into the same tree. Each walk opens a fresh connection and closes it through reset. Flags
 * decide whether value, valueName and hex children are added.
 */
package com.lanlaria.solution.common.snmp;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;
import axiom.utils.StrUtils;

import com.lanlaria.net.snmpv3.Snmp;
import com.lanlaria.net.snmpv3.SnmpSafeException;
import com.lanlaria.net.snmpv3.SnmpVariable;
import com.lanlaria.net.snmpv3.mib.Oid;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.HexUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Thin wrapper around a Snmp model object which builds an XML <TT>ObjectTreeNode</TT>
 * object for the walked data.
 */
public class SnmpXMLWalker {

  private Debug db;
  private int debugLevel = -1;

  private Resource snmpResource;
  /**
   * Non-null only while a walk runs; addNode depends on it for the MIB lookup.
   */
  private SolutionsSnmp snmp;
  private boolean includeOids = false;

  /**
   * Created once and kept for the walker's lifetime; getRoot hands out this live tree, which keeps
   * growing with each walk.
   */
  private ObjectTreeNode root = new ObjectTreeNode("device");

  public SnmpXMLWalker(Resource snmpResource, Debug parentDebug, int debugLevel) {
    this.db = DebugFactory.getDebug(parentDebug, this.getClass(), debugLevel);
    this.debugLevel = debugLevel;
    this.snmpResource = snmpResource;
  }

  /**
   * If true, each node carries its OID as <TT>oid</TT> metadata.
   * OIDs will <B>not</B> be included unless this flag is set to true.
   */
  public boolean includeOids() {
    return includeOids;
  }

  public void setIncludeOids(boolean includeOids) {
    this.includeOids = includeOids;
  }

  /**
   * Walks all OIDs that match <TT>oidString</TT> and merges the results into this
   * object.
   */
  public void walk(String oidString)
      throws SnmpSafeException, SolutionsSnmpException {
    walk(oidString, true, false);
  }

  /**
   * Walks all OIDs that match the specified <TT>oidString</TT> and merges the results
   * into this object.  If showValue is true, any values will be stored
   * under a &lt;value&gt; tag.  If showHex is true, any values will be displayed
   * in hex format.
   */
  public void walk(String oidString, boolean showValue, boolean showHex)
      throws SnmpSafeException, SolutionsSnmpException {
    // Closes any connection still open, so the walker never holds two at once.
    reset();
    try {
      snmp = new SolutionsSnmp(snmpResource, db, debugLevel);

      List<SnmpVariable> walk = snmp.walk(oidString);
      Iterator<SnmpVariable> iter = walk.iterator();
      while (iter.hasNext()) {
        SnmpVariable var = iter.next();
        addNode(var, showValue, showHex);
      }
    } finally {
      // Runs even when the walk or node building throws; a failure while closing is logged, not
      // rethrown.
      reset();
    }
  }

  public ObjectTreeNode getRoot() {
    return root;
  }

  private void addNode(SnmpVariable var, boolean showValue, boolean showHex)
      throws SnmpSafeException {
    Oid oid = snmp.getMib().getOid(var.getOID());
    Oid parent = oid;

    // Filled from the end, so parents[i] is the prefix with i+1 components; for an OID of length
    // 3, parents holds its 1-, 2- and 3-component prefixes in that order.
    Oid[] parents = new Oid[oid.getLength()];
    for (int i = oid.getLength()-1; i >= 0; i--) {
      parents[i] = parent;
      parent = parent.getParent();
    }

    ObjectTreeNode node = root;
    for (int i = 0; i < parents.length; i++) {
      parent = parents[i];

      if (parent.isSequence()) {
        //special indexed case
        String row = oid.getNumber().substring(parents[i+1].getNumber().length()+1);
        node = addRowNode(parent, row, node);
      } else {
        node = addChild(parent, node);
      }

      // Stops early so the trailing ".0" of a scalar gets no element of its own, and so the index
      // components after a table column are not nested as elements, since they are already held in
      // the row metadata.
      if ((parent.hasSnmpType() &&
          i == oid.getLength() - 2 && !oid.getLastElement().hasName() &&
          oid.getLastElement().getNumber() == 0) ||
          ((i > 0) && (parents[i-1].isSequence()))) {
        /*
         * if the current element is the scalar parent of the scalar value,
         * then ignore the scalar value.
         *
         * if the parent element is a sequence, then ignore self (should be "0" value)
         */
        break;
      }
    }

    if (includeOids())
      node.setMetadata("oid", oid.getNumber());

    String val = var.getAsString();
    if (showValue) {
      node.addChild("value").setBodyText(SnmpAttributeGetter.cleanData(val));

      // type 4 values of objects with named values hold named bits
      if (4 == var.getType()) {
        if ((parent != null) && (parent.hasNamedValues())) {
          showHex = true;
          String binary = HexUtils.toBinaryString(val, null);
          for (int bit = 0; bit < binary.length(); bit++) {
            if ('1' == binary.charAt(bit)) {
              node.addChild("valueName").setBodyText(SnmpAttributeGetter.cleanData(parent.getValueName(bit)));
            }
          }
        }
      } else {
        // A value name is added only when it differs from the plain string form.
        String asName = var.getAsName();
        if ((asName != null) && (!var.getAsString().equals(asName))) {
          node.addChild("valueName").setBodyText(SnmpAttributeGetter.cleanData(asName));
        }
      }
    }

    if (showHex) {
      node.addChild("hex").setBodyText(HexUtils.toHexString(val, ":"));
    }
  }

  /**
   * Reuses an existing child with the same element name, so later variables and later walks share
   * the path; more than one match throws.
   */
  private ObjectTreeNode addChild(Oid parent, ObjectTreeNode node) {
    String elementName;
    if (parent.getLastElement().hasName())
      elementName = parent.getLastElement().getName();
    else
      elementName = "e" + parent.getLastElement().getNumber();

    ObjectTreeNode[] children = node.findChildren(
        elementName,
        null,
        null,
        null,
        null,
        null,
        null,
        false);
    if (children == null || children.length == 0) {
      node = node.addChild(elementName);
    } else {
      if (children.length != 1) {
        throw new IllegalStateException("Multiple matching nodes found for " + parent.getFullPath());
      }
      node = children[0];
    }
    return node;

  }

  /**
   * Looks up by element name and row metadata together, so each table row is its own sibling while
   * repeated visits to one row reuse it.
   */
  private ObjectTreeNode addRowNode(Oid parent, String row, ObjectTreeNode node) {

    String elementName;
    if (parent.getLastElement().hasName())
      elementName = parent.getLastElement().getName();
    else
      elementName = "e" + parent.getLastElement().getNumber();

    ObjectTreeNode[] children = node.findChildren(
        elementName,
        null,
        null,
        null,
        null,
        new String[] {"row"},
        new String[] {row},
        false);
    if (children == null || children.length == 0) {
      node = node.addChild(elementName);
      node.setMetadata("row", row);

      //attach any indices
      String[] indexNames = parent.getIndexNames();
      String[] indexValues = StrUtils.split(row, ".");
      // Index names are attached only when their count equals the number of dot-separated row
      // parts: row "3.7" with two index names gives the first "3" and the second "7".
      if (indexNames != null && indexNames.length == indexValues.length) {
        for (int i = 0; i < indexNames.length; i++) {
          node.setMetadata(indexNames[i], indexValues[i]);
        }
      }
    } else {
      if (children.length != 1) {
        throw new IllegalStateException("Multiple matching nodes found for " + parent.getFullPath());
      }
      node = children[0];
    }
    return node;

  }

  /**
   * Clears the field in finally so a failed close still leaves the walker ready for the next walk.
   */
  private void reset() {
    if (snmp != null) {
      try {
        snmp.close();
      } catch (Exception ex) {
        Logger.log(ex);
      } finally {
        snmp = null;
      }
    }
  }

  /* ---- test cases ---- */
  public static void main(String[] args) throws Exception {
    // Sample run: builds one resource by hand, adds the parameters the SNMP layer reads, and
    // writes the merged tree to a file named after the resource.
    Resource[] resources = new Resource[] {
      new Resource(
        "snmp-agent.example",
        161)
    };

    for (int i=0; i < resources.length; i++) {
      resources[i].addParameter(new Parameter("SNMP_VERSION", "java.lang.String", "V2C"));
      resources[i].addParameter(new Parameter("CommunityRO", "java.lang.String", "public"));
      resources[i].addParameter(new Parameter("MIB_PATH", "java.lang.String", "cisco-upload.zip"));
      resources[i].addParameter(new Parameter("MAX_REPETITIONS", "java.lang.Integer", new Integer(10)));

      if (i==0) {
        // Only the first resource opens and closes a plain Snmp, to time MIB loading apart from
        // the walks.
        long before = System.currentTimeMillis();
        new Snmp(resources[i], 3).close();
        System.out.println("Mib load time = " + (System.currentTimeMillis()-before) + "ms");
      }

      long before = System.currentTimeMillis();
      SnmpXMLWalker walker = new SnmpXMLWalker(resources[i], null, 3);
      walker.setIncludeOids(true);
      walker.walk("ifTable");
      // Merges hex-only output for the second subtree into the same root, without value children.
      walker.walk("ifPhysAddress", false, true);

      FileWriter fw = new FileWriter(resources[i].getResourceName()+" walk.xml");
      new ObjectTreeXMLAdapter().writeEscapedXML(walker.getRoot(), fw);
      fw.close();

      System.out.println("Walk time " + resources[i].getResourceName() + " = " + (System.currentTimeMillis()-before) + "ms");
    }

  }


}
