/*
 * Turns device configuration text into an object tree, driven by command-mapping definitions read
 * from XML. While loading, createCommandSpecs sorts each element into the initial mode, prefixes,
 * mappings, groups or defaults. Mappings and groups reach this mapper's mode tables through
 * addCommandMapping, addModeSetter, addComment and addCommandGroup; mode names are upper-cased as
 * keys when options are case-insensitive. validate then requires an initial mode that has an
 * entry. toXMLNode walks the configuration line by line, passing a CommandParserContext through
 * processLine so that mode entries and exits carry over to later lines.
 */
package com.lanlaria.solution.common.telnet.commands;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.filters.Test;
import com.lanlaria.solution.common.telnet.filters.TestSet;
import com.lanlaria.solution.common.telnet.parsing.ConfigParserBase;
import com.lanlaria.solution.common.xml.MapperDefaults;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class ConfigMapper
	extends ConfigParserBase
		implements TestSet
{
	/**
	 * Read by the front end to report when a cached instance was built.
	 */
	private long instantiatedTime  = System.currentTimeMillis();
	private String initialMode;

	/**
	 * Keyed by mode name, upper-cased when options are case-insensitive. getMode adds entries on
	 * demand, so any mode that is only referenced by name still gets an empty entry.
	 */
	private Map<String, CommandMode> commandModes = new HashMap<String, CommandMode>();
	/**
	 * Keyed by the mapping's base name, so a later setter with the same base name replaces an
	 * earlier one.
	 */
	private Map<String, CommandMapping> modeSetters = new HashMap<String, CommandMapping>();
	/**
	 * Tried in insertion order before any other matching, and the first match wins.
	 */
	private List<CommandMapping> comments = new ArrayList<CommandMapping>();
	private Map<String, CommandPrefix> prefixes = new HashMap<String, CommandPrefix>();
	/**
	 * Heads every line's prefix list, so each command base is tried unprefixed before any
	 * configured prefix.
	 */
	private CommandPrefix nullPrefix = new CommandPrefix(this);
	private MapperDefaults mapperDefaults = new MapperDefaults(this);

	/**
	 * Several mappings may share a base name, so each key holds a list in registration order.
	 */
	private Map<String, List<CommandMapping>> modelessMappings = new HashMap<String, List<CommandMapping>>();

	/**
	 * Case-sensitive unless the XML says otherwise; when both option elements appear, the last one
	 * processed wins.
	 */
	private boolean optionsCaseSensitive = true;

	public ConfigMapper(Debug parentDebug, FileResolver fileResolver)
	{
		super(fileResolver);
		setParentDebug(parentDebug);
	}

	protected void createCommandSpecs(Element node, String fileName)
		throws XmlParseException
	{
		if ("initial-mode".equals(node.getNodeName()))  {
			//If there are multiple <initial-mode> sections, then the last overrides the previous values
			initialMode = XmlUtils.getElementText(node);
		}
		else if ("command-mapping".equals(node.getNodeName())) new CommandMapping(this, node, fileName);
		else if ("command-prefix".equals(node.getNodeName())) {
			// A prefix with the same base name as an earlier one replaces it.
			CommandPrefix prefix = new CommandPrefix(this, node, fileName);
			prefixes.put(prefix.getBaseName(), prefix);
		}
		else if ("command-group".equals(node.getNodeName())) new CommandGroup(this, node, fileName);
		else if (mapperDefaults.addElement(node)) {
			//no-op - handled by addElement
		}
		else if ("group-parent-class".equals(node.getNodeName())) {
			//accepted but ignored
		}
		else if ("options-case-sensitive".equals(node.getNodeName())) optionsCaseSensitive = true;
		else if ("options-case-insensitive".equals(node.getNodeName())) optionsCaseSensitive = false;
		else throw new XmlParseException("Expecting <command-mapping>, <initial-mode>, <default-class> or <import> under <" + node.getParentNode().getNodeName() + ">, found <"+ node.getNodeName() + ">", node);
	}

	protected void validate(Element node)
		throws XmlParseException
	{
		// Only checks that a name was given. The lookup below uses the same key rule as getMode,
		// so a name that no mapping or group ever registered fails there.
		if ((initialMode == null) || (initialMode.trim().length() == 0)) throw new XmlParseException("Missing <initial-mode> under <" + node.getNodeName() + ">", node);
		mapperDefaults.validate(node);

		if (commandModes.get(getOptionsCaseSensitive() ? initialMode : initialMode.toUpperCase()) == null) throw new XmlParseException("<initial-mode>" + initialMode + "</initialMode> - no commands defined", node);
	}

	protected ObjectTreeNode toXMLNode(String config,String id)
		throws IOException
	{
		throw new UnsupportedOperationException("ConfigMapper: toXMLNode(String config, String id) implemented by cached ConfigMapperFrontEnd");
	}
	
	protected void toXMLNode(String config, ObjectTreeNode topNode)
		throws IOException
	{
		BufferedReader reader = null;

		ObjectTreeNode searchesNode = topNode.addChild("searches");
		ObjectTreeNode objectsNode = topNode.addChild("objects");

		// Parsing always starts in the initial mode, which validate has already required to exist.
		CommandParserContext currentContext = new CommandParserContext(this, getMode(initialMode), objectsNode, searchesNode);

		String line;
		int lineNo = 1;
		try {
			reader = new BufferedReader(new StringReader(config));
			while ((line = reader.readLine()) != null) {
				// The returned context becomes current for the next line, so entering a sub-mode
				// changes how all following lines are matched.
				currentContext = processLine(line, lineNo, currentContext);
				lineNo++;
			}
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception ex) {
					// A failure to close is only logged, so it cannot replace an exception thrown
					// from the read loop.
					Logger.log(ex);
				}
			}
		}
	}

	private CommandParserContext processLine(String configLine, int lineNo, CommandParserContext currentContext)
		throws SolutionsTelnetException
	{
		CommandParserContext newContext = null;
		String trimmedLine = configLine.trim();

		// Comment mappings are checked before anything else, and a matching line produces no node.
		Iterator<CommandMapping> commentsIter = comments.iterator();
		while (commentsIter.hasNext()) {
			CommandMapping commentMapping = commentsIter.next();
			if (commentMapping.matchesComment(trimmedLine)) {
				// At the top-level context there is no parent, so an exit-mode comment leaves the
				// context unchanged.
				if (commentMapping.isExitMode() && currentContext.getParentContext() != null) newContext = currentContext.getParentContext();
				else newContext = currentContext;

				return newContext;
			}
		}

		// Blank lines keep the current context and add nothing.
		if (trimmedLine.length() > 0) {
			try {
				String[] split = StringUtils.split(trimmedLine, " ", true);
				List<String> nonEmptyWords = new ArrayList<String>(split.length);
				for (int i=0; i<split.length; i++) {
					if (split[i] != null) {
						if (split[i].trim().length() > 0) nonEmptyWords.add(split[i]);
					}
				}
				// After filtering out null and blank entries, repeated spaces no longer produce
				// empty words; for example, "interface   eth0" becomes two words.
				split = nonEmptyWords.toArray(new String[nonEmptyWords.size()]);
	
				StringBuffer commandBuf = new StringBuffer();
				List<String> commandBases = new ArrayList<String>();
				List<CommandPrefix> prefixList = new ArrayList<CommandPrefix>();
				// Prefixes are tried in order: the empty prefix first, then configured prefixes
				// from shortest to longest leading phrase.
				prefixList.add(nullPrefix);
				for (int i=0; i<split.length; i++) {
					if (commandBuf.length() > 0) commandBuf.append(' ');
					commandBuf.append(getOptionsCaseSensitive() ?
						                    split[i] :
	                                        split[i].toLowerCase());
	
					String command = commandBuf.toString();
					commandBases.add(0, command);
	
					CommandPrefix prefix = prefixes.get(command);
					if (prefix != null) prefixList.add(prefix);
				}
	
				Iterator<String> commandBasesIter = commandBases.iterator();
				// Stays in step with commandBases. It starts at the full word count and drops by
				// one after each base fails, so three words give 3, 2, 1.
				int wordsInCommand = split.length;
				CommandParserContext modeSetContext = null;
	
				while ((newContext == null) &&
					   (commandBasesIter.hasNext())) {
					String command = commandBasesIter.next();
					// A mode setter for this base may switch context. In that case the base is
					// matched in the new mode rather than the current one.
					modeSetContext = currentContext.processSetMode(command, configLine);
					if (modeSetContext == null) modeSetContext = currentContext;
	
					Iterator<CommandPrefix> prefixListIter = prefixList.iterator();
	
					while ((newContext == null) &&
						   (prefixListIter.hasNext())) {
						CommandPrefix prefix = prefixListIter.next();
						if (prefix.matches(command)) {
							String clippedCommand = prefix.clipCommand(command);
							// A line that is nothing but the prefix is not matched through that
							// prefix.
							if (clippedCommand.length() > 0) {
								newContext = modeSetContext.processLine(clippedCommand, configLine, lineNo, wordsInCommand, split);
								// Once a mapping accepts the line, the prefix's attributes are
								// applied to the node it created.
								if (newContext != null) prefix.setAttributeValues(newContext.getLastNode(), null);
							}
						}
					}
	
					if (newContext == null) wordsInCommand--;
				}
	
	
				// No mapping matched. The line becomes a generic node of the default class under
				// the context left by the last (shortest) base. Because the trimmed line is
				// non-blank, at least one base was tried and modeSetContext is set.
				if (newContext == null) {
					assert(modeSetContext != null);
					modeSetContext.addConfigNode(configLine, mapperDefaults.getDefaultClass());
					newContext = modeSetContext;
	
					//Get a listing of modes that match for reporting purposes
	
					Set<String> matchingModes = new TreeSet<String>();
					// Searches all modes for the failed bases, only to make the level-3 debug
					// message name the modes where the command does exist.
					commandBasesIter = commandBases.iterator();
					while (commandBasesIter.hasNext()) {
						String command = commandBasesIter.next();
						Iterator<CommandMode> modesIter = commandModes.values().iterator();
						while (modesIter.hasNext()) {
							CommandMode mode = modesIter.next();
							if (mode.definesCommand(command)) matchingModes.add(String.valueOf(mode.getName()));
						}
					}
	
					if (!matchingModes.isEmpty()) {
						debug("Unable to find matching command-mapping for \"" + configLine + "\" for mode \"" + modeSetContext.getMode().getName() + "\"\n" +
						      " - matches found at " + matchingModes, 3);
					}
					else {
						debug("Unable to find matching command-mapping for \"" + configLine + "\"", 3);
					}
				}
			}
			catch (RuntimeException ex) {
				// Runtime failures are rethrown with the offending line text attached.
				throw new SolutionsTelnetException("Failed to process line \"" + configLine + "\" - " + ex, ex);
			}
		}
		else newContext = currentContext;

		return newContext;
	}

	protected CommandMode getMode(String modeName)
	{
		String modeNameKey;
		if (getOptionsCaseSensitive()) modeNameKey = modeName;
		else modeNameKey = modeName.toUpperCase();

		CommandMode mode = commandModes.get(modeNameKey);
		if (mode ==  null) {
			// The mode keeps the name as given, while the map key may be upper-cased.
			mode = new CommandMode(this, modeName);
			commandModes.put(modeNameKey, mode);
		}

		return mode;
	}

	protected void addCommandMapping(String modeName, CommandMapping mapping)
	{
		CommandMode mode = getMode(modeName);
		mode.addMapping(mapping);
	}

	protected void addModelessMapping(CommandMapping mapping)
	{
		List<CommandMapping> mappingList = modelessMappings.get(mapping.getBaseName());
		if (mappingList == null) {
			mappingList = new ArrayList<CommandMapping>();
			modelessMappings.put(mapping.getBaseName(), mappingList);
		}
		mappingList.add(mapping);
	}

	protected List<CommandMapping> getModelessMappings(String command)
	{
		return modelessMappings.get(command);
	}

	protected CommandMapping getModeSetter(String command)
	{
		return modeSetters.get(command);
	}

	protected void addModeSetter(CommandMapping mapping)
	{
		modeSetters.put(mapping.getBaseName(), mapping);
	}

	protected void addComment(CommandMapping mapping)
	{
		comments.add(mapping);
	}

	protected void addCommandGroup(String modeName, CommandGroup group)
	{
		if (modeName == null) {
			// A group with no mode belongs to the initial mode, so <initial-mode> must be
			// processed before any such <command-group>.
			if ((initialMode == null) || (initialMode.trim().length() == 0)) throw new IllegalStateException("Attempt to create <command-group> with no modes - <initial-mode> not specified");
			modeName = initialMode;
		}

		CommandMode mode = getMode(modeName);
		mode.addGroup(group);
	}

	protected boolean getOptionsCaseSensitive()
	{
		return optionsCaseSensitive;
	}

	public long getInstantiatedTime()
	{
		return instantiatedTime;
	}

	protected Map<String, CommandPrefix> getPrefixes()
	{
		return prefixes;
	}

	public ObjectTreeNode addMissingParameterNode(ObjectTreeNode parentNode, int index, String parameterValue)
	{
		return mapperDefaults.addMissingParameterNode(parentNode, index, parameterValue);
	}

	public ObjectTreeNode addExceptionNode(ObjectTreeNode parentNode, String name, Throwable ex)
	{
		return mapperDefaults.addExceptionNode(parentNode, name, ex);
	}

	protected ObjectTreeNode addConfigNode(ObjectTreeNode parentNode, String objectClass, String namePrefix, String configLine, ObjectTreeNode searchesNode)
	{
		String trimmedConfigLine = configLine.trim();
		// The name is namePrefix, ": " and the trimmed line, passed through trimObjectName; for
		// example, prefix "0012" with "hostname r1" gives "0012: hostname r1".
		String objectName = mapperDefaults.trimObjectName(namePrefix + ": " + trimmedConfigLine);

		String configLineAttribute = mapperDefaults.getConfigLineAttribute();
		ObjectTreeNode newNode = XmlUtils.directChildSearch(parentNode, searchesNode, objectName, objectClass, configLineAttribute, trimmedConfigLine, trimmedConfigLine, true);
		// The raw line is stored as an attribute only when a non-blank attribute name is
		// configured.
		if ((configLineAttribute != null) && (configLineAttribute.trim().length() > 0)) newNode.setAttribute(configLineAttribute, trimmedConfigLine);

		return newNode;
	}

	protected String padLineNo(int lineNo)
	{
		// Left-pads with '0' to width 4, so 7 becomes "0007".
		return StringUtils.leftPad(String.valueOf(lineNo), '0', 4);
	}

	protected String padSectionNo(int sectionNo)
	{
		return StringUtils.leftPad(String.valueOf(sectionNo), '0', 3);
	}

	public boolean supportsTelnet()
	{
		return false;
    }

    public boolean substitutionsPreserveIgnoreableWhitespace()
	{
		return false;
    }

    public Test getTest(String name)
    {
    	// Both TestSet lookups are refused, because mappings cannot refer to named tests.
    	throw new UnsupportedOperationException("Reference to other tests not supported in <command-mappings>");
    }

    public boolean performTest(String testName, String response, SolutionsTelnet telnet, Properties additionalProperties)
    {
    	throw new UnsupportedOperationException("Reference to other tests not supported in <command-mappings>");
    }
}
