/*
 * Lets an XSL stylesheet run SNMP walks, gets and sets against named resources, and close them
 * again, as Xalan extension elements. walk keeps the instance field walker set, or the replayWalk
 * flag during test replay, for as long as its body is evaluated, so nested oid elements can add
 * subtrees to the same walk; oid refuses to run outside that window. get and set share one
 * SolutionsSnmp connection per resource name, created and cached in snmps by getSnmp and released
 * by the close element or by the no-argument close. With a test case player present, each call is
 * answered from recorded responses instead of the device; with a generator present, requests and
 * responses are saved under a counter-based prefix.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.net.snmpv3.SnmpSafeException;
import com.lanlaria.net.snmpv3.SnmpVariable;
import com.lanlaria.net.snmpv3.mib.Oid;
import com.lanlaria.solution.common.HexUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.snmp.SnmpXMLWalker;
import com.lanlaria.solution.common.snmp.SolutionsSnmp;
import com.lanlaria.solution.common.snmp.SolutionsSnmpException;
import com.lanlaria.solution.common.testing.TestCaseConversions;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.Node;

/**
 * SolutionsExtension class for the snmp xsl extension and configured for Xalan.
 *
 */
public class XalanSnmpExtension extends XalanProtocolBase {

    /**
     * Used only in the error message that oid throws when it is called outside a walk.
     */
    private static final String WALK_TAG_NAME = "snmp:walk";

    /** For the set method */
    private static Map<String, Integer> SNMP_TYPES = new TreeMap<String, Integer>();

    /**
     * Non-null only while walk is evaluating its body against a live device; it is both the guard
     * against nested walks and the target that nested oid calls walk into.
     */
    private SnmpXMLWalker walker;
    /**
     * True only while walk is replaying a test case, so that oid accepts calls without a walker
     * and just echoes its oid text.
     */
    private boolean replayWalk = false;
    /**
     * Holds at most one connection per resource name; getSnmp fills it and both close methods
     * remove entries.
     */
    private Map<String, SolutionsSnmp> snmps = new HashMap<String, SolutionsSnmp>();

    static {
        // Keys are upper case because set looks up the type attribute after toUpperCase; the
        // values are the codes that set's switch acts on, e.g. type="gauge" becomes GAUGE, then
        // 66, then the Integer branch.
        SNMP_TYPES.put("COUNTER", new Integer(65));
        SNMP_TYPES.put("COUNTER64", new Integer(70));
        SNMP_TYPES.put("GAUGE", new Integer(66));
        SNMP_TYPES.put("INTEGER", new Integer(2));
        SNMP_TYPES.put("IPADDRESS", new Integer(64));
        SNMP_TYPES.put("NULLOBJ", new Integer(5));
        SNMP_TYPES.put("OBJID", new Integer(6));
        SNMP_TYPES.put("OPAQUE", new Integer(68));
        SNMP_TYPES.put("STRING", new Integer(4));
        SNMP_TYPES.put("TIMETICKS", new Integer(67));
        SNMP_TYPES.put("UNSIGNED32", new Integer(71));
    }

    /**
     * Constructor.
     * @param xslUtils a XslUtils object.
     */
    public XalanSnmpExtension(XslUtils xslUtils) {
        super(xslUtils);
    }
    

    /**
     * ExtensionFunction: snmp:walk
     * Walks the oids given by nested snmp:oid elements.
     * @param context Transformer context
     * @param extElem XML element being processed
     * @throws TransformerException
     * @return XML document result
     */
    public Node walk(XSLProcessorContext context, ElemExtensionCall extElem)
                      throws TransformerException {

        // A non-null walker means this element sits inside the body of another live walk.
        if (walker != null) {
            throw new SolutionsTransformerException(getXslUtils(),
                "Nested <" + extElem.getTagName() + "> not valid.", extElem);
        }

        String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
        String mibPath = getStringAttribute(context, extElem, "mib-path");

        TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
        TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

        String prefix = null;

        // The prefix ties together the request and response files of one call; it stays null when
        // neither recording nor replaying, and recordFailure then receives null.
        if ((null != testCasePlayer) || ((null != testCaseGenerator))) {
            prefix = getXslUtils().counter("protocols", 3) + "-snmp";
        }

        try {
            Node result;

            if (null != testCasePlayer) {
                // Set before the body is evaluated so that nested oid elements see it; the finally
                // resets it even when the replay fails.
                replayWalk = true;
                try {
                    // During replay, the nested oid elements only return their oid text plus a
                    // newline, so this string is the list of requested oids and serves as the key
                    // for the recorded response.
                    String request = evaluateBodyAsString(context, extElem, "text");
                    debug("Diverting SNMP request to test case: " + prefix, 5);
                    String content = responseTo(prefix, request, extElem);
                    result = toNode(content, extElem);
                } finally {
                    replayWalk = false;
                }
            } else {
                try {
                    Resource resource = getXslUtils().getResource(resourceName);
                    prepareResource(resource);

                    // MIB_PATH is set on the resource only when a non-blank mib-path is given;
                    // otherwise the resource keeps whatever it already has.
                    if (mibPath != null && mibPath.trim().length() > 0) {
                        CallUtils.setResourceParameter(resource, "MIB_PATH", String.class.getName(), mibPath);
                    }

                    // Taken before the body runs and passed to the generator with the request.
                    long requestStart = System.currentTimeMillis();
                    // Assigned before the body is evaluated so that nested oid calls feed this
                    // walker; the finally clears it, so a failed walk does not make the next walk
                    // look nested.
                    walker = new SnmpXMLWalker(resource, getDebug(), getXslUtils().getDebugLevel());

                    // include-oids defaults to false.
                    walker.setIncludeOids(getBooleanAttribute(context, extElem, "include-oids", false));

                    // Evaluating the body runs every nested oid element, each of which calls
                    // walker.walk, so the walker's tree is filled by the time this returns; the
                    // text itself is only used for recording.
                    String request = evaluateBodyAsString(context, extElem, "text");

                    if (null != testCaseGenerator) {
                        testCaseGenerator.save(prefix + "-request.txt", request, true, requestStart);
                    }

                    // The root that the nested oid calls filled is turned into the result node,
                    // and the response file name built from the prefix is passed along.
                    result = outputObjectTreeNode(walker.getRoot(), context, extElem, prefix + "-response.txt");
                } finally {
                    walker = null;
                }
            }

            return result;
        } catch (Exception ex) {
            // Every failure after the nesting and attribute checks, live or replayed, goes through
            // recordFailure together with the prefix.
            throw recordFailure(ex, prefix, extElem);
        }
    }


    /**
     * ExtensionFunction: snmp:oid
     * Walks the MIB objects under oid specified via the body.
     * <p/>
     * This call can only be made from within snmp:walk.
     * @param context Transformer context
     * @param extElem XML element being processed
     * @throws TransformerException
     * @return the oid followed by a newline
     */
    public String oid(XSLProcessorContext context, ElemExtensionCall extElem)
                      throws TransformerException {

        // Valid only inside walk, whether the walk is live (walker set) or replayed (replayWalk
        // set).
        if ((walker == null) && !replayWalk) {
            throw new SolutionsTransformerException(getXslUtils(), "<" +
                extElem.getTagName() + "> - not valid outside <" + WALK_TAG_NAME + ">", extElem);
        }
        
        // show-value defaults to true and show-hex to false; both are passed straight to
        // walker.walk.
        boolean showValue = getBooleanAttribute(context, extElem, "show-value", true);
        boolean showHex = getBooleanAttribute(context, extElem, "show-hex", false);

        try {
            String oid = evaluateBodyOrSelect(context, extElem, "text");

            // During replay the walker is null, so nothing is walked and only the oid text is
            // returned.
            if (walker != null) {
                walker.walk(oid, showValue, showHex);
            }

            // The newline keeps the oids apart when walk concatenates its body into the request
            // string.
            return oid + "\n";
        } catch (SolutionsSnmpException ex) {
            // SNMP errors are wrapped with the element for context; any other exception goes
            // through standardException.
            throw new SolutionsTransformerException(getXslUtils(), extElem, ex);
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }


    /**
     * ExtensionFunction: snmp:get
     * Performs an SNMP get
     * @param context Transformer context
     * @param extElem XML element being processed
     * @throws TransformerException
     * @return the value read
     */
    public Object get(XSLProcessorContext context, ElemExtensionCall extElem)
                      throws TransformerException {

        String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
        String oid = getStringAttribute(context, extElem, "oid");

        // The oid attribute wins; the body or select is evaluated only when the attribute is
        // missing or blank.
        if (oid == null || oid.trim().length() == 0) {
            oid = evaluateBodyOrSelect(context, extElem, "text");
        }

        if (oid == null || oid.trim().length() == 0) {
            throw new SolutionsTransformerException(getXslUtils(), "No oid value found for " +
                      extElem.getTagName() + " - use tag body or oid attribute", extElem);
        }

        // return-name defaults to true, so hex="yes" needs an explicit return-name="no", or the
        // check below throws.
        boolean returnName = getBooleanAttribute(context, extElem, "return-name", true);
        boolean hex = getBooleanAttribute(context, extElem, "hex", false);

        String hexSeparator = null;

        // The separator is read only when hex output is requested.
        if (hex) {
            hexSeparator = getStringAttribute(context, extElem, "hex-separator");
        }

        if (hex && returnName) {
            throw new SolutionsTransformerException(getXslUtils(), "<" +
                      extElem.getTagName() + "> - return-name=\"yes\" not valid with hex=\"yes\"", extElem);
        }

        // Falls back to ":" when the separator is missing or empty.
        if (hexSeparator == null || hexSeparator.length() == 0) {
            hexSeparator = ":";
        }

        TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
        TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

        String prefix = null;

        if ((null != testCasePlayer) || ((null != testCaseGenerator))) {
            prefix = getXslUtils().counter("protocols", 3) + "-snmp";
        }

        try {
            Object result;

            if (null != testCasePlayer) {
                debug("Diverting SNMP request to test case: " + prefix, 5);
                String content = responseTo(prefix, oid, extElem);
                // The recorded response is the raw data the generator saved before any name or hex
                // conversion, turned back into an object from its string form.
                result = TestCaseConversions.fromString(content, prefix);
            } else {
                if (null != testCaseGenerator) {
                    testCaseGenerator.save(prefix + "-request.txt", oid);
                }

                // Reuses the cached connection for this resource, or creates one on first use.
                SolutionsSnmp snmp = getSnmp(resourceName, context, extElem);

                debug("Performing snmp.get(" + oid + ")...", 3);

                SnmpVariable var;

                try {
                    // var is used again below for the name and hex forms, so failures here are
                    // wrapped at once rather than left to the outer catch.
                    var = snmp.getVariable(oid);
                    result = var.getData();
                } catch (SolutionsSnmpException ex) {
                    throw new SolutionsTransformerException(getXslUtils(), extElem, ex);
                }

                if (null != testCaseGenerator) {
                    // Saved before the name or hex conversion, so the file holds the raw data.
                    testCaseGenerator.save(prefix + "-response.txt", TestCaseConversions.toString(result));
                }

                if (returnName) {
                    // The data is replaced only when the variable supplies a name; otherwise the
                    // raw data is returned.
                    String asName = var.getAsName();

                    if (asName != null) {
                        result = asName;
                    }
                }

                if (hex) {
                    // Hex output is built from the variable's string form, with each byte set
                    // apart by hexSeparator.
                    result = HexUtils.toHexString(var.getAsString(), hexSeparator);
                }

                debug("... snmp.get(" + oid + ") = " + result, 3);
            }

            return result;
        } catch (Exception ex) {
            throw recordFailure(ex, prefix, extElem);
        }
    }


    /**
     * ExtensionFunction: snmp:set
     * Performs an SNMP set
     * @param context Transformer context
     * @param extElem XML element being processed
     * @throws TransformerException
     * @return the result of the set
     */
    public Object set(XSLProcessorContext context, ElemExtensionCall extElem)
                      throws TransformerException {

        String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
        // Unlike get, the oid must come from the attribute, because the body supplies the value.
        String oid = getMandatoryStringAttribute(context, extElem, "oid");
        String type = getStringAttribute(context, extElem, "type");

        int snmpType = -1;

        // A missing or blank type leaves snmpType at -1, which means "decide below".
        if (type != null && type.trim().length() > 0) {
            // The lookup ignores case; an unknown name fails with the valid names listed in sorted
            // order, since SNMP_TYPES is a TreeMap.
            Integer typeInt = SNMP_TYPES.get(type.toUpperCase());

            if (typeInt == null) {
                throw new SolutionsTransformerException(getXslUtils(), "Invalid type for " +
                          extElem.getTagName() + ": " + type + "\nValid values: " +
                          SNMP_TYPES.keySet().toString(), extElem);
            }

            snmpType = typeInt.intValue();
        }

        boolean hex = getBooleanAttribute(context, extElem, "hex", false);

        String hexSeparator = null;

        if (hex) {
            hexSeparator = getStringAttribute(context, extElem, "hex-separator");
        }

        if (hexSeparator == null || hexSeparator.length() == 0) {
            hexSeparator = ":";
        }

        String value = evaluateBodyOrSelect(context, extElem, "text");

        // Only null is rejected; an empty string is passed on as the value.
        if (value == null) {
            throw new SolutionsTransformerException(getXslUtils(), "No value found for " +
                      extElem.getTagName() + " - use tag body or select attribute", extElem);
        }

        if (hex) {
            // With hex set, the separated hex text is decoded to the value before any numeric
            // conversion.
            value = HexUtils.fromHexString(value, hexSeparator);
        }

        TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
        TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

        String prefix = null;

        if ((null != testCasePlayer) || ((null != testCaseGenerator))) {
            prefix = getXslUtils().counter("protocols", 3) + "-snmp";
        }

        try {
            Object result;

            if (null != testCasePlayer) {
                debug("Diverting SNMP request to test case: " + prefix, 5);
                // The replay key is oid/value, taken after hex decoding, and matches what the
                // generator saves in the live branch.
                String content = responseTo(prefix, oid + "/" + value, extElem);
                result = TestCaseConversions.fromString(content, prefix);
            } else {
                if (null != testCaseGenerator) {
                    testCaseGenerator.save(prefix + "-request.txt", oid + "/" + value);
                }

                SolutionsSnmp snmp = getSnmp(resourceName, context, extElem);
                // Resolves to the MIB node, or to its parent, whichever carries an SNMP type.
                Oid oidObject = getOid(snmp, oid);
                Object data;

                // A value with any letter in it, for an object that has named values, is passed as
                // text; a numeric value goes through the type conversion below.
                if (oidObject.hasNamedValues() && ! isNumeric(value)) {
                    // Named MIB value given as text: passed on as is
                    data = value;
                } else {
                    // With no type attribute, an oid without letters is sent as STRING (4);
                    // otherwise the MIB's type for the resolved node is used.
                    if (snmpType < 0) {
                        if (isNumeric(oid)) {
                            snmpType = 4; // STRING - assume oid not in MIB and only in device
                        } else {
                            snmpType = oidObject.getSnmpType(); // None of the above, use MIB
                        }
                    }

                    // Example: type="counter" with value "12" gives 65 and so Integer 12; a value
                    // such as "12a" makes the constructor throw NumberFormatException, which
                    // reaches recordFailure.
                    switch (snmpType) {
                        case 5: // NULLOBJ
                            data = null;
                            break;
                        case 68: // OPAQUE
                            throw new SolutionsTransformerException(getXslUtils(), "<" +
                                      extElem.getTagName() + "> - OPAQUE not supported", extElem);
                        case 2:  // INTEGER
                        case 67: // TIMETICKS
                        case 65: // COUNTER
                        case 66: // GAUGE
                            data = new Integer(value);
                            break;
                        case 70: // COUNTER64
                        case 71: // UNSIGNED32
                            // These two codes are held as Long, wider than Integer.
                            data = new Long(value);
                            break;
                        default:
                            // STRING, IPADDRESS, OBJID and any code not listed are passed as the
                            // text value.
                            data = value;
                            break;
                    }
                }

                // snmpType is still negative, for example, when the named-value branch ran with no
                // type attribute; the two-argument set is used then.
                if (snmpType < 0) {
                    debug("Performing snmp.set(" + oid + ", " + data + ")...", 3);
                    result = snmp.set(oid, data);
                } else {
                    debug("Performing snmp.set(" + oid + ", " + data + ", " + snmpType + ")...", 3);
                    result = snmp.set(oid, data, snmpType);
                }

                debug("... snmp.set(" + oid + ") = " + result, 3);

                // The response is saved only after the set succeeds.
                if (null != testCaseGenerator) {
                    testCaseGenerator.save(prefix + "-response.txt", TestCaseConversions.toString(result));
                }
            }

            return result;
        } catch (Exception ex) {
            throw recordFailure(ex, prefix, extElem);
        }
    }


    /**
     * ExtensionFunction: snmp:close
     * Closes the snmp resource and disconnects from the device.
     * @param context Transformer context
     * @param extElem XML element being processed
     * @throws TransformerException
     */
    public void close(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        String resourceName = getMandatoryStringAttribute(context, extElem, "resource");

        try {
            // Closing a name that is not cached does nothing; the entry is removed only after
            // close succeeds, so a failed close leaves it cached.
            SolutionsSnmp snmp = snmps.get(resourceName);

            if (snmp != null) {
                snmp.close();
                snmps.remove(resourceName);
            }
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }



    /**
     * Retrieves the SolutionsSnmp for the given resource name, creating it on first use.
     * @param resourceName the resource name
     * @param context the XSLT context
     * @param extElem XML element being processed
     * @throws SafeException the resource could not be obtained
     * @throws TransformerException
     * @return the snmp object
     */
    private SolutionsSnmp getSnmp(String resourceName, XSLProcessorContext context,
                                  ElemExtensionCall extElem)
                           throws SafeException, TransformerException {

        // mib-path is read on every call: it configures a new resource, or is checked against the
        // one already in use.
        String mibPath = getStringAttribute(context, extElem, "mib-path");

        SolutionsSnmp snmp = snmps.get(resourceName);

        // On first use the resource is prepared and the connection is created and cached under its
        // name.
        if (snmp == null) {
            Resource resource = getXslUtils().getResource(resourceName);
            prepareResource(resource);

            if (mibPath != null && mibPath.trim().length() > 0) {
                CallUtils.setResourceParameter(resource, "MIB_PATH", String.class.getName(), mibPath);
            }

            snmp = new SolutionsSnmp(resource, getDebug(), getXslUtils().getDebugLevel());
            snmps.put(resourceName, snmp);
        } else if (mibPath != null && mibPath.trim().length() > 0) {
            String existingMibPath = (String)CallUtils.getResourceParameter(snmp.getResource(), "MIB_PATH");

            // Repeating the same mib-path, or leaving it blank, is accepted; a different value
            // fails instead of reconfiguring the cached connection.
            if (!mibPath.equals(existingMibPath)) {
                throw new SolutionsTransformerException(getXslUtils(),
                          "Attempt to change mib-path for SNMP resource \"" + resourceName +
                          "\" from \"" + existingMibPath + "\" to \"" + mibPath + "\"", extElem);
            }
        }

        return snmp;
    }


    private boolean isNumeric(String val) {
        for (int i = 0; i < val.length(); i++) {
            if (Character.isLetter(val.charAt(i))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns the node itself if it has an SNMP type, else its parent if the parent has one, else
     * the untyped node itself.
     */
    protected Oid getOid(SolutionsSnmp snmp, String oidString) throws SnmpSafeException {
        Oid oid = snmp.getMib().getOid(oidString);

        if (oid.hasSnmpType()) {
            return oid;
        }

        Oid parent = oid.getParent();

        if (parent != null && parent.hasSnmpType()) {
            return parent;
        }

        return oid;
    }
    
    /**
     * Cleans up the SNMP connections
     * @throws TransformerException
     */
    @Override
    public void close() throws TransformerException {
        // Every connection is closed and removed; a failure is logged and the entry is still
        // removed, so the map always ends empty before super.close runs.
        for (Iterator<SolutionsSnmp> iter = snmps.values().iterator(); iter.hasNext();) {
            SolutionsSnmp snmp = iter.next();

            try {
                snmp.close();
            } catch (Exception ex) {
                // Problems at close are secondary and can be ignored:
                Logger.log(ex);
            }

            iter.remove();
        }

        super.close();
    }
}
