package com.lanlaria.solution.common.telnet;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.telnet.parsing.ConfigParserBase;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse a standard configuration into XML, allowing querying,
 * summarization, creation of minimal configuration, etc.  The
 * format of the XML is implied by the input, as configs are
 * indented and the spec tells us where to indent and outdent.
 * For instance the following would be legal for the command spec...
 * <pre>
 * &lt;command name="interface" indent="true"&gt;
 * </pre>
 * Given this telnet rtr session (the show command is used to simulate 
 * a prompt) ...
 * <pre>
 * LabRouter> show
 * interface FastPath 0
 *  ip address 10.4.16.1 255.255.255.0
 *  no ip mask-reply
 *  no ip redirects
 * !
 * interface FastPath 1
 *  ip address 10.4.20.1 255.255.255.0 secondary
 *  ip address 10.4.21.100 255.255.255.0
 * !
 * </pre>
 * Where the XML result will look something like ...
 * <pre>
 * &lt;command name="interface" level="1" indent="true"&gt;&lt;option name="FastPath 0" level="1"/&gt;
 *   &lt;command name="ip address"&gt;
 *     &lt;option name="10.4.16.1 255.255.255.0" level="1"/&gt;
 *   &lt;command name="no ip mask-reply" level="1"/&gt;
 *   &lt;command name="no ip redirects" level="1"/&gt;
 * &lt;command name="interface" level="1" indent="true"&gt;&lt;option name="FastPath 1" level="1"/&gt;
 *   &lt;command name="ip address"&gt;
 *     &lt;option name="10.4.20.1 255.255.255.0 secondary" level="1"/&gt;
 *   &lt;command name="ip address"&gt;
 *     &lt;option name="10.4.21.100 255.255.255.0" level="1"/&gt;
 * </pre>
 */
public class ConfigToXML extends ConfigParserBase{

    /** name of attribute */
    public static String NAME = "name";    
    /** name of node OS wasn't able to parse */
    public static String DUNNO = "unknown";

    /** attribute that means another command level should be entered at this position */
    public static String INDENT = "indent";    
    /** attribute that means the current command level should be exited at this position */
    public static String OUTDENT = "outdent";
    /** attribute that gives the command level */
    public static String LEVEL = "level";

    /** subtag name containing options */
    public static String OPTION = "option";

    /** subtag name containing information on continuation words */
    public static String CONTINUATION = "continuation";

    /** Lookup table of the commands in the spec by command name */
    private Map<String, CommandSpec> commandSpecs = new HashMap<String, CommandSpec>();    

    /**
     * Construct a new ConfigToXML object.
     */
    @Deprecated
    public ConfigToXML(){
        // Passes -1 so the instance starts with the debug level of the one-argument constructor;
        // no file resolver is given to the superclass here.
        this(-1);
    }

    /**
     * Construct a new ConfigToXML object.
     */
    @Deprecated
    public ConfigToXML(int debugLevel){
        setDebugLevel(debugLevel);
    }

    /**
     * Construct a new ConfigToXML object.
     */
    public ConfigToXML(Debug parentDebug, FileResolver fileResolver) {
        super(fileResolver);
        setParentDebug(parentDebug);
    }
    
    /**
     * Get an XML representation of the given config.
     *
     * @param config the config to convert.
     * @return the XML representation of the given config
     */
    protected ObjectTreeNode toXMLNode(String config, String id) throws IOException{
        BufferedReader reader = null;        
        // The root node holds every parsed top-level command; it is also the node returned,
        // whatever currentNode ends up as.
        ObjectTreeNode configNode = new ObjectTreeNode(getTopElement());
        if(id != null) configNode.setMetadata("device", id);
        // don't consider our top (root) element to be a level
        setIndentLevel(configNode, -1);
        ObjectTreeNode currentNode = configNode;        
        // Trimming runs before reading, so any header or footer removal is decided by trimConfig
        // and the trim settings, not by the line loop.
        config = trimConfig(config);
        try{
            reader = new BufferedReader(new StringReader(config));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line may move the insertion point up or down the tree; the node returned
                // becomes the parent for the next line.
                currentNode = processLine(line, currentNode);
            }
        }finally{
            if(reader != null){
                try{
                    reader.close();
                }catch(Exception ex){
                    Logger.log(ex);
                }
            }
        }
        return configNode;
    }

    /**
     * Process a single line from the config into the XML.
     *
     * @param configLine the line to process
     * @param currentNode the current parent
     * @return the new current parent
     */
    private ObjectTreeNode processLine(String configLine, ObjectTreeNode currentNode){
        String trimmedLine = configLine.trim();
        if(trimmedLine.length() > 0){
            // A "!" line carries no command; its column alone decides where the tree climbs back
            // to, so " !" at column 1 returns to the parent holding level-1 nodes.
            if(trimmedLine.startsWith("!")){
                // jump back to the parent for the level of the line that gave us
                // back
                currentNode = parentForLevel(currentNode, configLine.indexOf('!'));
            }else{
                // convert multiple spaces to single
                String[] split = StringUtils.split(trimmedLine, " ", true);
                List<String> ar = new ArrayList<String>(split.length);
                for (int i = 0; i < split.length; i++) {
                    // Dropping empty pieces keeps later word indexes aligned with real words,
                    // since split[0] becomes the default command name.
                    if (split[i] != null && split[i].trim().length() > 0)
                        ar.add(split[i]);
                }
                split= ar.toArray(new String[ar.size()]);
                // Build up the full command name, adding one word at a time
                // Keep track of the longest matching CommandSpec and the number of configWords
                // making the command name.
                StringBuffer command = new StringBuffer();
                CommandSpec spec = null;
                CommandSpec nestedSpec = null;
                int commandWords = 1;
                for (int i=0; i<split.length; i++) {
                    if (command.length() > 0)
                        command.append(' ');
                    command.append(split[i]);
                    nestedSpec = commandSpecs.get(command.toString());
                    if (nestedSpec != null) {
                        commandWords = i+1;
                        spec = nestedSpec;
                    }
                }
                // With no spec match the first word alone is the command and commandWords stays 1,
                // so "hostname R1" gives command "hostname" with "R1" left over.
                if (spec == null)
                    spec = new CommandSpec(split[0]);
                currentNode = spec.processLine(configLine, split, commandWords, currentNode);
            }
        }
        return currentNode;
    }

    /**
     * Navigate the command tree until we are at the requested level.
     */
    static ObjectTreeNode parentForLevel(ObjectTreeNode currentNode, int level){
        // Negative levels are rejected because the root sits at -1 and a node can never be placed
        // above it.
        if(level < 0)
            throw new IllegalArgumentException("Request for node at level " + level + " is not valid");
        // move up until we get to the right level
        while(getIndentLevel(currentNode) > level)
            currentNode = currentNode.getParent();
        // check for an inconsistency
        if(getIndentLevel(currentNode) < level)
            if(currentNode.getChildCount() > 0)
                // we're not there yet but we found some children.  Let's move down
                while(getIndentLevel(currentNode) < level && currentNode.getChildCount() > 0){
                    currentNode = currentNode.getChildAt(currentNode.getChildCount() - 1);
                }
        // The result must sit at level-1 or less, being the parent of the level asked for; for
        // level 1 a node at level 1 is replaced by its parent at level 0.
        if(getIndentLevel(currentNode) > level - 1)
            // we're still not there and we've run out of children.  Let's go
            // to the parent, which should more appropriately be at the level
            currentNode = currentNode.getParent();
        return currentNode;
    }

    /**
     * Get the configured indent level of the given node.
     */
    static int getIndentLevel(ObjectTreeNode currentNode){
        Integer val = (Integer)currentNode.getUserProperty("indentLevel");
        if(val != null)
            return val.intValue();
        // 99 is the value for "unset"; it puts such nodes deeper than any real config column.
        return 99;
    }

    /**
     * Set the configured indent level of the given node.
     */
    static void setIndentLevel(ObjectTreeNode currentNode, int indentLevel){
        currentNode.setUserProperty("indentLevel", new Integer(indentLevel));
    }

    /**
     * When the indent/outdent rules don't give the correct behavior, look here.  There's 
     * little chance this is a good approach but it is here for now.
     *
     * @see #setForceIndent(ObjectTreeNode, int)
     */ 
    static int getForceIndent(ObjectTreeNode currentNode){
        Integer val = (Integer)currentNode.getUserProperty("forceIndent");
        if(val != null)
            return val.intValue();
        // 0 is the value when no forced indent was stored.
        return 0;
    }

    /**
     * Force this node to be at a certain indent level, overriding indenting/outdenting rules.
     *
     * @see #getForceIndent(ObjectTreeNode)
     */ 
    static void setForceIndent(ObjectTreeNode currentNode, int forceIndent){
        currentNode.setUserProperty("forceIndent", new Integer(forceIndent));
    }
    
    
    /**
     * Create and store a CommandSpec for this command (element) node.
     * 
     * @param node An XML node from the command spec source
     * @param fileName The spec source file
     */
    protected void createCommandSpecs(Element node, String fileName) throws SolutionsTelnetException, XmlParseException {
        if ("command".equals(node.getNodeName())) {
            NamedNodeMap atts = node.getAttributes();
            // getName throws if the command lacks a name attribute, so an unnamed command stops
            // the whole spec load.
            CommandSpec spec = new CommandSpec(getName(atts));
            Integer level = getLevel(atts);
            if (level != null)
                spec.setLevel(level.intValue());
            spec.setIndent(getIndent(atts));
            spec.setOutdent(getOutdent(atts));
            NodeList optionNodes = node.getChildNodes();
            for (int k=0; k<optionNodes.getLength(); k++) {
                Node optionNode = optionNodes.item(k);
                if (optionNode.getNodeType() == Node.ELEMENT_NODE) {
                    NamedNodeMap optAtts = optionNode.getAttributes();
                    if (optionNode.getNodeName().equals(OPTION)) {
                        // "params" is required and must be an integer; a missing or non-numeric
                        // value fails the load through the exception or NumberFormatException.
                        spec.addOption(getName(optAtts), Integer.parseInt(getAttribute(optAtts, "params"))); 
                    } else if (optionNode.getNodeName().equals(CONTINUATION)) {
                        spec.setContinuationWords(Integer.parseInt(getAttribute(optAtts, "value")));
                    }
                }
            }
            // Specs are keyed by full command name, so a later command with the same name replaces
            // the earlier spec.
            commandSpecs.put(spec.getCommandName(), spec);
            // Process subcommands
            NodeList nodes = node.getElementsByTagName("command");
            for (int i=0; i<nodes.getLength(); i++) {
                Node child = nodes.item(i);
                // recursive call to create CommandSpec and store each subcommand spec
                createCommandSpecs((Element)child, fileName);
            }
        } else {
            Node parentNode = node.getParentNode();
            if (parentNode == null)
                parentNode = node;
            // Only command elements are accepted here; a root node with no parent is named as
            // itself in the message.
            throw new XmlParseException("Expecting <command> or <import> under <" + parentNode.getNodeName() + ">, found <" + node.getNodeName() + ">", node);
        }
    }
    
    /**
     * Get the schema source(s) to use for validation
     *  
     * @return an Object or Object[] (or null) containing whatever a SourceResolver needs to get a schema source.
     */
    protected Object getSchemaSource() {
        // Both schemas are offered, the one without namespace first, so spec files with or without
        // a namespace can be validated.
        return new String[] { "config-commands-no-namespace.xsd", "config-commands.xsd" };
    }
    
    /**
     * Get the command name attribute value.  Same as the node name in the XML, and the node name in the config.
     */
    private String getName(NamedNodeMap atts) throws SolutionsTelnetException{
        return getAttribute(atts, ConfigToXML.NAME);
    }

    /**
     * Return true if the node is to cause the parentage to move to the last child.
     */
    private boolean getIndent(NamedNodeMap atts){
        return getBooleanAttribute(atts, INDENT);
    }

    /**
     * Return true if the node is to cause the parentage to move to the parent's parent.
     */
    private boolean getOutdent(NamedNodeMap atts){
        return getBooleanAttribute(atts, OUTDENT);
    }

    /**
     * Get the numeric command level attribute, or null if it is not set.
     */
    private Integer getLevel(NamedNodeMap atts){
        int attLen = atts.getLength();
        for(int x = 0; x < attLen; x++){
            Node att = atts.item(x);
            if(att.getNodeName().equals(ConfigToXML.LEVEL)){
                try{
                    // A present but non-numeric level fails the load; an absent one returns null
                    // so the spec keeps its own default.
                    return new Integer(att.getNodeValue());
                }catch(NumberFormatException ex){
                    throw new IllegalArgumentException("Level must be numeric: " + att.getNodeValue());
                }
            }
        }
        return null;
    }

    /**
     * Get a named attribute's value from an attribute collection.
     *
     * @param atts the attribute collection to be searched
     * @param id the name fo the attribute
     * @return the attribute's value as a String
     */
    private String getAttribute(NamedNodeMap atts, String id) throws SolutionsTelnetException{
        int attLen = atts.getLength();
        for(int x = 0; x < attLen; x++){
            Node att = atts.item(x);
            if(att.getNodeName().equals(id)){
                return att.getNodeValue();
            }
        }
        // A missing attribute is an error rather than a null, so callers never see a null value
        // from here.
        throw new SolutionsTelnetException(id + " attribute not found ");
    }

    /**
     * Process a boolean attribute.
     *
     * <p>Check if it starts with 'yes' or 'true', or is '1'.
     *
     * @param atts A list of atttributes
     * @param id the attribute to look for
     * @return true if the named attribute is set
     */
    private boolean getBooleanAttribute(NamedNodeMap atts, String id) throws DOMException{
        int attLen = atts.getLength();
        for(int x = 0; x < attLen; x++){
            Node att = atts.item(x);
            if(att.getNodeName().equals(id)){
                // The value is upper-cased so "yes", "True" and "1" all count as true; any other
                // value, including "0" or "no", is false.
                String value = att.getNodeValue().toUpperCase();
                return value.startsWith("Y") ||
                       value.startsWith("T") ||
                       value.equals("1"); 
            }
        }
        // An absent attribute counts as false.
        return false;
    }

    public static void main(String[] args) throws IOException {
        
        String fileName = "nortel-show-running.conf";
        StringBuffer config = new StringBuffer(2000);
        FileReader reader = null;
        char[]chars = new char[4096];
        try{
            reader = new FileReader(fileName);
            int read;
            while((read = reader.read(chars)) >= 0)
                config.append(chars, 0, read);
        }finally{
            if(reader != null){
                try{
                    reader.close();
                }catch(Exception ex){
                    Logger.log(ex);
                }
            }
        }
        ConfigToXML configToXML = new ConfigToXML();
        configToXML.createCommandSpecs("NortelConfigCommands.xml");
        configToXML.setTrimHeaderFooter(false);
        String xml = configToXML.toXML(config.toString(), "a router");
        // The output name replaces the last extension, e.g. "nortel-show-running.conf" becomes
        // "nortel-show-running.xml"; a name with no dot would make substring throw.
        String xmlFileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".xml";
        FileWriter fw = new FileWriter(xmlFileName);
        fw.write(xml);
        fw.flush();
        fw.close();
    }


}
