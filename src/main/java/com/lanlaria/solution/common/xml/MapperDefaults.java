package com.lanlaria.solution.common.xml;

import com.lanlaria.solution.common.telnet.xml.AttributeSetter;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.telnet.xml.XmlProcessorInterface;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The defaults shared by the config mapper and the schema mapper: the class of objects that no
 * mapping names (&lt;default-class&gt;), the classes of missing-parameter and exception objects,
 * and the default &lt;object&gt;: its name template (&lt;name&gt;), its &lt;attribute&gt; and
 * &lt;set-property&gt; steps and, as its config-line-attribute attribute, the attribute that
 * holds a mapped config line.
 */
public class MapperDefaults {

    private XmlProcessorInterface xmlProcessor;

    private String defaultClass;

    private String missingParameterClass;

    private String exceptionClass;

    private TextSubstitutionValue defaultName;

    private AttributeSetter defaultAttributeSetter;

    private String configLineAttribute;

    public MapperDefaults(XmlProcessorInterface xmlProcessor) {
        this.xmlProcessor = xmlProcessor;
        // One setter holds the steps of every <object> element, so the steps of several <object>
        // elements add up.
        defaultAttributeSetter = new AttributeSetter(xmlProcessor, "(source = object)");
    }

    /**
     * Takes in one of the default elements.
     *
     * @return false when the element is not one of them
     * @throws XmlParseException if the element is one of them but is invalid
     */
    public boolean addElement(Element element) throws XmlParseException {
        String name = XmlUtils.getLocalName(element);
        if ("default-class".equals(name)) {
            // A repeated default element replaces the class set by an earlier one.
            defaultClass = getClassName(element);
        } else if ("missing-parameter-class".equals(name)) {
            missingParameterClass = getClassName(element);
        } else if ("exception-class".equals(name)) {
            exceptionClass = getClassName(element);
        } else if ("parent-class".equals(name)) {
            // accepted, as <group-parent-class> is: no mapping reads it
        } else if ("object".equals(name)) {
            addObjectElement(element);
        } else {
            return false;
        }
        return true;
    }

    private String getClassName(Element element) throws XmlParseException {
        String className = XmlUtils.getElementText(element);
        if (className == null || className.trim().length() == 0) {
            throw new XmlParseException("Missing class name in <" + element.getNodeName() + ">", element);
        }
        return className.trim();
    }

    private void addObjectElement(Element element) throws XmlParseException {
        String attribute = element.getAttribute("config-line-attribute");
        // A blank or absent config-line-attribute leaves any earlier value in place.
        if (attribute.trim().length() > 0) {
            configLineAttribute = attribute.trim();
        }
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("name".equals(XmlUtils.getLocalName((Element) child))) {
                    // A later <name> replaces the template set by an earlier one.
                    defaultName = new TextSubstitutionNode(xmlProcessor, (Element) child);
                } else if (!defaultAttributeSetter.addElement((Element) child)) {
                    throw new XmlParseException("Expecting <name>, <attribute> or <set-property> under <"
                            + element.getNodeName() + ">, found <" + child.getNodeName() + ">", (Element) child);
                }
            }
        }
    }

    /**
     * Checks that the defaults that mapping needs are there.
     *
     * @param node the element holding the defaults, for the message
     */
    public void validate(Element node) throws XmlParseException {
        // Only the default class is required; the missing-parameter and exception classes fall
        // back to it.
        if (defaultClass == null) {
            throw new XmlParseException("Missing <default-class> under <" + node.getNodeName() + ">", node);
        }
    }

    public String getDefaultClass() {
        return defaultClass;
    }

    public String getConfigLineAttribute() {
        return configLineAttribute;
    }

    public AttributeSetter getDefaultAttributeSetter() {
        return defaultAttributeSetter;
    }

    /**
     * The name of an object that no mapping names: the &lt;object&gt;'s &lt;name&gt; template,
     * else the "node" property, followed by ": " and the "value" property when it has text.
     */
    public String getDefaultName(Properties properties) {
        if (defaultName != null) {
            // When a template is set, the "node" and "value" properties are used only as far as
            // the template uses them.
            return defaultName.getText(null, properties);
        }
        String name = properties.getProperty("node", "");
        String value = properties.getProperty("value", "");
        // For example, node "interface" and value "Gi0/1" give "interface: Gi0/1", and a blank
        // value gives "interface". With no "node" property, the name starts with ": ".
        return (value.trim().length() > 0) ? name + ": " + value : name;
    }

    /**
     * Trims an object name and turns each run of white space in it into one space.
     */
    public String trimObjectName(String name) {
        // For example, "  ip   address\t1 " becomes "ip address 1".
        return (name == null) ? null : name.trim().replaceAll("\\s+", " ");
    }

    /**
     * Adds an object of the missing-parameter class (else the default class) for the parameter
     * at index.
     */
    public ObjectTreeNode addMissingParameterNode(ObjectTreeNode parentNode, int index, String parameterValue) {
        String className = (missingParameterClass != null) ? missingParameterClass : defaultClass;
        // For example, index 3 gives an object named "parameter 3", with the parameter's text as
        // its value attribute.
        ObjectTreeNode node = parentNode.addChild(className, "parameter " + index);
        node.setAttribute("value", parameterValue);
        return node;
    }

    /**
     * Adds an object of the exception class (else the default class) with the exception's class and
     * message as attributes.
     */
    public ObjectTreeNode addExceptionNode(ObjectTreeNode parentNode, String name, Throwable ex) {
        String className = (exceptionClass != null) ? exceptionClass : defaultClass;
        ObjectTreeNode node = parentNode.addChild(className, trimObjectName(name));
        node.setAttribute(XmlUtils.EXCEPTION_CLASS, ex.getClass().getName());
        // A null message is stored as the text "null" rather than leaving the attribute unset.
        node.setAttribute(XmlUtils.MESSAGE, String.valueOf(ex.getMessage()));
        return node;
    }
}
