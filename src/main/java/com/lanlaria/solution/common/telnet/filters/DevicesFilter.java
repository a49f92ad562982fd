/*
 * Chooses a nested test by the chassis type that the telnet session reports. Each <device
 * type=...> child and the optional <otherwise> child become an AND of their own children. At test
 * time the type is looked up without regard to case, <otherwise> is the fallback, and the chosen
 * filter decides the result.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Execute tests on specific device types.
 * 
 */
public class DevicesFilter extends Filter {
    /**
     * Keys are upper-cased device types; a repeated type replaces the earlier entry.
     */
    private Map<String, Filter> byDevice = new HashMap<String, Filter>();
    /**
     * Null when there is no <otherwise>; if there are several, the last one parsed wins.
     */
    private Filter defaultFilter;

    public DevicesFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);

        // Rejects the element at parse time when the test set does not support telnet.
        checkTelnetSupported(element);

        NodeList nl = element.getChildNodes();
        Node child = null;
        for (int i = 0; i < nl.getLength(); ++i) {
            child = nl.item(i);
            // Text and comment nodes between children are skipped; any element other than <device>
            // or <otherwise> is an error.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("device".equals(child.getNodeName())) {
                    String deviceType = ((Element)child).getAttribute("type");
                    if ((deviceType == null) || (deviceType.trim().length() == 0)) {
                        throw new XmlParseException("<device> has no type", (Element)child);
                    }
                    Filter filter = new AndFilter(testSet, (Element)child);
                    byDevice.put(deviceType.toUpperCase(), filter);
                }
                else if ("otherwise".equals(child.getNodeName())) {
                    defaultFilter = new AndFilter(testSet, (Element)child);
                }
                else {
                    throw new XmlParseException("Expecting <device> or <otherwise> under <" + element.getNodeName() + ">, found <" + child.getNodeName() + ">", (Element)child);
                }
            }
        }
    }
    
    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        // Checked again at run time, because the telnet argument can be null even though parsing
        // passed.
        if (telnet == null) {
            throw new IllegalStateException("<" + getElementName() + "> not valid outside Telnet session");
        }

        String chassisType = telnet.getChassisType();
        if ((chassisType == null) || (chassisType.trim().length() == 0)) {
            throw new IllegalArgumentException("<devices> test - chasssis-type not known");
        }
        // Both the reported type and the stored keys are upper-cased, so type="ab" and a reported
        // "AB" select the same filter.
        Filter filter = byDevice.get(chassisType.toUpperCase());
        if (filter == null) {
            filter = defaultFilter;
        }
        
        // No matching device and no <otherwise> throws instead of failing the test.
        if (filter == null) {
            throw new IllegalArgumentException("<devices> test chassis-type \"" + chassisType + "\" not defined.");
        }
        return filter.performTest(response, testSet, telnet, additionalProperties);
    }

}
