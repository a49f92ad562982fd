/*
 * Keeps one parsed ConfigMapper per file name in a static map, so each file's command-mapping
 * definitions are loaded once and shared by every front end that names the same file.
 * createCommandSpecs must run before toXMLNode, which builds the top node and passes the trimmed
 * configuration to the chosen mapper. With caching turned off, the front end builds a private
 * mapper once and never touches the shared map.
 */
package com.lanlaria.solution.common.telnet.commands;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.parsing.ConfigParserBase;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class represents a frontend to the real parser, ConfigMapper.  This
 * implements caching of ConfigMapper instances, keyed by file name, so that
 * the command-mapping definitions don't have to be reparsed for every load.
 */

public class ConfigMapperFrontEnd
	extends ConfigParserBase
{
	/**
	 * Shared across all instances and guarded by synchronizing on the map itself.
	 */
	private static Map<String, ConfigMapper> mappers = new HashMap<String, ConfigMapper>();

	private boolean allowCache = true;
	private ConfigMapper mapper;

	public ConfigMapperFrontEnd(Debug parentDebug, FileResolver fileResolver)
	{
		super(fileResolver);
		setParentDebug(parentDebug);
	}

	public boolean getAllowCache()
	{
		return allowCache;
	}

	public void setAllowCache(boolean allowCache)
	{
		this.allowCache = allowCache;
	}


	/* Parsing of the elements is done by the cached ConfigMapper */
	protected void createCommandSpecs(Element topNode, String fileName)
	{
		throw new UnsupportedOperationException("ConfigMapperFrontEnd: createCommandSpecs(Element node, String fileName) implemented by cached ConfigMapper");
	}
	
	public void createCommandSpecs(InputSource inputSource, String fileName)
		throws SolutionsTelnetException
	{
		if (!getAllowCache()) {
			// With caching off, a second call on the same instance keeps the first mapper, even
			// for a different file.
			if (mapper == null) createMapper(inputSource, fileName);
		}
		else {
			// Lookup, parse and insert all happen under one lock. Two threads loading the same
			// file therefore parse it only once, but loads of different files also wait on each
			// other.
			synchronized(mappers) {
				mapper = mappers.get(fileName);
				if (mapper == null) {
					createMapper(inputSource, fileName);
					mappers.put(fileName, mapper);
				}
				else debug("Reusing cached ConfigMapper for " + fileName + " - instantiated at " + new Date(mapper.getInstantiatedTime()), 5);
			}
		}
	}

	private void createMapper(InputSource inputSource, String fileName)
		throws SolutionsTelnetException
	{
		mapper = new ConfigMapper(getDebug(), getFileResolver());
		Logger.log("ConfigMapper: loading " + fileName + "...");

		long before = System.currentTimeMillis();
		mapper.createCommandSpecs(inputSource, fileName);
		long after = System.currentTimeMillis();

		Logger.log("ConfigMapper: " + fileName + " loaded in " + (after - before) + "ms");
	}

	protected ObjectTreeNode toXMLNode(String config,String id)
		throws IOException
	{
		if (mapper == null) throw new IllegalStateException("ConfigMapper: No commands file specified");

		ObjectTreeNode topNode = new ObjectTreeNode(getTopElement());
		// The id is recorded as "device" metadata on the top node.
		if (id != null) topNode.setMetadata("device", id);

		config = trimConfig(config);
		mapper.toXMLNode(config, topNode);

		return topNode;
	}
}
