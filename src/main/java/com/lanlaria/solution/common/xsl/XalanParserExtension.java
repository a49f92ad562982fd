/*
 * Supplies the handlers for the "parser:" extension elements used by XSL stylesheets run under
 * Xalan. xmlsplitter cuts a large XML string into temp-file slices of a set number of elements and
 * runs its body once per slice, and xmlslice returns the slice currently being processed. config,
 * configmapper, table and custom each place one parser in the shared "parser" field for the length
 * of their element and hand it to parse. parse evaluates the body first, so nested commands,
 * tableignore and tablecolumn elements can configure that parser before it runs. The remaining
 * handlers map XML through a schema, trim text, evaluate cached XPath and hash text, without using
 * the shared parser state.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.ConfigParser;
import com.lanlaria.solution.common.telnet.ConfigToXML;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.commands.ConfigMapperFrontEnd;
import com.lanlaria.solution.common.telnet.parsing.ColumnSpec;
import com.lanlaria.solution.common.telnet.parsing.ConfigParserBase;
import com.lanlaria.solution.common.telnet.parsing.TableParser;
import com.lanlaria.solution.common.telnet.parsing.TelnetParser;
import com.lanlaria.solution.common.xml.XPathCache;
import com.lanlaria.solution.common.xml.schema.mapper.SchemaMapperFrontEnd;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.OutputProperties;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XalanParserExtension extends XalanBaseExtension {

	static private final String XMLSPLITTER_TAG_NAME	= "parser:xmlsplitter";
	static private final String CONFIG_TAG_NAME 		= "parser:config";
	static private final String TABLE_TAG_NAME 			= "parser:table";

    /**
     * The parser owned by the enclosing config, configmapper, table or custom element, or null
     * outside one. A non-null value is why a nested parser element is rejected, and tableignore
     * and tablecolumn check its type.
     */
    private TelnetParser parser;
    /**
     * Set only while config or configmapper runs, and cleared in their finally blocks. commands
     * relies on it being non-null to know it is nested correctly.
     */
    private ConfigParserBase configParser;
    /**
     * Temp file holding the slice whose body is being evaluated. It is null outside xmlsplitter,
     * which lets xmlslice detect misuse.
     */
    private File xmlSlice;
    /**
     * Created lazily and keyed by the algorithm string exactly as written, so the lookup is
     * case-sensitive. Each MessageDigest is reused across calls and reset before each hash.
     */
    private Map<String, MessageDigest> digests;

	public XalanParserExtension(XslUtils xslUtils) {
		super(xslUtils);
	}

    @Override
    public Node xml(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // Takes the select attribute or the body as a string and turns it into a node with toNode.
        String content = evaluateBodyOrSelect(context, extElem, "text");
        return toNode(content, extElem);        
    }

    @Override
    public String text(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        return evaluateBodyAsString(context, extElem, "xml");        
    }
    
	public void xmlsplitter(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
		// The element name is required; a blank or missing value fails before any content is
		// evaluated.
		String splitNode = getStringAttribute(context, extElem, "element");
		if (splitNode == null || splitNode.trim().length() == 0) {
            throw new SolutionsTransformerException(getXslUtils(), "\"element\" attribute must be specified for " + extElem.getTagName(), extElem);
		}
		// count is the most split elements per slice, and zero or a negative value is rejected.
		// For example, count="100" over 250 rows yields three slices of 100, 100 and 50 rows.
		int splitCount = getIntAttribute(context, extElem, "count");
		if (splitCount <= 0) {
            throw new SolutionsTransformerException(getXslUtils(), "\"count\" attribute must be positive value for " + extElem.getTagName(), extElem);
		}
		String content = evaluateStringAttribute(context, extElem, "select");

		// first is the first start tag found by the whole-name match, and last is the last end
		// tag. Content outside that range is repeated in every slice.
		int first = indexOfStartTag(content, splitNode, 0);
		int last = content.lastIndexOf("</" + splitNode + ">");

		if (first < 0) {
			debug("xmlsplitter: Unable to find <" + splitNode + "> - defaulting to single split", 0);
		}
		if (last < 0) {
			debug("xmlsplitter: Unable to find </" + splitNode + "> - defaulting to single split", 0);
		}

        try {
    		// Without a start tag or end tag there is nothing to cut on. The whole content becomes
    		// one slice and the body runs exactly once.
    		if (first < 0 || last < 0) {
    			// No "first" node, so just use source document as a single split
    			// No "last" node, so just use source document as a single split
    			
    			File tempFile = tempFile("xmlsplitter", ".xml", context, extElem);
    			try {
    				Writer fileWriter = null;
    				try {
    					fileWriter = new FileWriter(tempFile);
    					fileWriter.write(content);
    				} finally {
    					if (fileWriter != null) {
    						try { fileWriter.close(); } catch (Exception ex) { Logger.log(ex); }
    					}
    				}
    				xmlSlice = tempFile;
    				evaluateBody(context, extElem);
    			} finally {
    				// In a finally block, so the single slice file is tidied even when evaluating
    				// the body throws.
    				tidyTempFile(tempFile);
    			}
    			return;
    		}
    
    		// At this stage:
    		// "first" points to "<" character of first occurrence of "<element"
    		// "last" points to "<" character of last occurrence of "</element>"
    		
    		String before = content.substring(0, first);
    		// The +3 covers "</" and ">". For splitNode "row" with last at 50, the end tag
    		// occupies 50 to 55, so after starts at 56.
    		String after = content.substring(last + splitNode.length() + 3);
    		int start;
    		int next;
    		List<File> tempFiles = new ArrayList<File>();
    		// Each pass begins at a split start tag. The pass ends when the inner search runs out
    		// of tags and next becomes -1.
    		for (start = first;start >= 0;start = next) {
    			// Advance past "count" occurrences of the split element to find where this slice ends
    			next = start;
    			int i = 0;
    			// Steps over splitCount opening tags, so each slice holds up to count elements. A
    			// "<row" search only matches the whole element name, so "<rows" is not counted.
    			for (;next >= 0 && i < splitCount;next = indexOfStartTag(content, splitNode, next + 1), i++) {}
    			// Every slice is written to disk before any body runs, so the full content stays
    			// in memory only during this loop.
    			File tempFile = tempFile("xmlsplitter", ".xml", context, extElem);
    			tempFiles.add(tempFile);
                Writer fileWriter = null;
                try {
                    fileWriter = new FileWriter(tempFile);
                    fileWriter.write(before);
                    // A middle slice needs the tail appended. The last slice already reaches the
                    // end of content, so it keeps the original closing tags without adding after
                    // again.
                    if (next >= 0) {
                        fileWriter.write(content.substring(start, next));
                        fileWriter.write(after);
                    } else {
                        fileWriter.write(content.substring(start));
                    }
                } finally {
                    if (fileWriter != null) {
                        try { fileWriter.close(); } catch (Exception ex) { Logger.log(ex); }
                    }
                }
    		}
    		// Tidy memory
    		before = null;
    		after = null;
    		content = null;
    		Iterator<File> tempFilesIter = tempFiles.iterator();
    		while (tempFilesIter.hasNext()) {
    			File tempFile = tempFilesIter.next();
    			// xmlSlice must be set before evaluateBody, because nested xmlslice calls read
    			// whichever file it points at.
    			xmlSlice = tempFile;
    			debug("xmlsplitter: using temp file " + tempFile.getPath(), 5);
    			evaluateBody(context, extElem);
    			// Each file is tidied after its body runs, so at most the slices not yet processed
    			// remain on disk.
    			tidyTempFile(tempFile);
    		}
        } catch (TransformerException ex) {
			// Transformer errors pass through unchanged, and I/O and other errors are wrapped by
			// standardException.
			throw ex;
        } catch (Exception ex) {
			throw standardException(extElem, ex);
        } finally {
        	// Cleared on every exit path, so a later xmlslice outside the splitter is reported as
        	// misplaced.
        	xmlSlice = null;
        }
	}

	/**
	 * Index of the first start tag of the named element at or after from, or -1: "&lt;row" counts
	 * only when followed by '&gt;', '/' or white space, so "&lt;rows" is not taken for it.
	 */
	private static int indexOfStartTag(String content, String name, int from) {
		String tag = "<" + name;
		int index = content.indexOf(tag, from);
		while (index >= 0) {
			int end = index + tag.length();
			// A tag that ends exactly at the end of the string has no following character to test,
			// so it is accepted as a match.
			if (end >= content.length()) {
				return index;
			}
			char c = content.charAt(end);
			if (c == '>' || c == '/' || Character.isWhitespace(c)) {
				return index;
			}
			// Searching again from index + 1 skips a near-miss such as "<rows" and keeps looking
			// for a true "<row".
			index = content.indexOf(tag, index + 1);
		}
		return -1;
	}

	/**
	 * Returns the contents of the current slice written by
	 * {@link #xmlsplitter(XSLProcessorContext, ElemExtensionCall)}. Only valid inside &lt;parser:xmlsplitter&gt;.
	 */
	public Object xmlslice(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
		if (xmlSlice == null) {
			throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() + "> - not valid outside <" + XMLSPLITTER_TAG_NAME + ">", extElem);
		}
        // The file length in bytes is only a capacity hint. The character count may differ, but
        // the buffer still grows as needed.
        StringBuffer buf = new StringBuffer((int)xmlSlice.length()); // Pre-size the StringBuffer
        FileReader reader = null;
        try {
        	reader = new FileReader(xmlSlice);
        	char[] chars = new char[65536];
        	int read;
        	// read returns -1 at end of file. The file is read with the same default charset
        	// FileWriter used to write it.
        	while ((read = reader.read(chars)) >= 0) {
        		buf.append(chars, 0, read);
        	}
        } catch (Exception ex) {
        	throw standardException(extElem, ex);
        } finally {
        	if (reader != null) {
        		try { reader.close(); } catch (Exception ex) { Logger.log(ex); }
        	}
        }
        // The slice text is returned through asOutput with the "xml" setting instead of as a raw
        // string.
        return asOutput(context, extElem, buf.toString(), "xml");
	}

	/**
	 * Parses the body or selected text to a node using {@link ConfigToXML}, with command specifications taken from
	 * the "commands" attribute and/or nested &lt;parser:commands&gt; elements.
	 */
    public Node config(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
    	// Checks parser, not configParser, so nesting under table or custom is caught too.
    	if (parser != null) {
            throw new SolutionsTransformerException(getXslUtils(), "Nested <parser:*> tags not valid.", extElem);
    	}
        try {
            configParser = new ConfigToXML(getDebug(), getXslUtils().getFileResolver());

            // Validate XML with Schema unless overridden
            if (CallUtils.getYesNoParameter(getXslUtils().getParameters(), "XSL_VALIDATE_SCHEMA", true)) {
                configParser.setXMLValidation(getXslUtils().getParameters());
            }

            return configParser(context, extElem);
        } finally {
        	configParser = null;
        }
    }

	/**
	 * Parses the body or selected text to a node using {@link ConfigMapperFrontEnd}.
	 */
    public Node configmapper(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
    	if (parser != null) {
            throw new SolutionsTransformerException(getXslUtils(), "Nested <parser:*> tags not valid.", extElem);
    	}
        try {
            configParser = new ConfigMapperFrontEnd(getDebug(), getXslUtils().getFileResolver());

            ((ConfigMapperFrontEnd)configParser).setAllowCache(getBooleanAttribute(context, extElem, "allow-cache", true));

            return configParser(context, extElem);
        } finally {
        	configParser = null;
        }
    }

    private Node configParser(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        try {
        	// Publishing the config parser in parser lets parse use it and lets other parser
        	// elements detect nesting. commands uses configParser instead.
        	parser = configParser;

            String commandsFile = getStringAttribute(context, extElem, "commands");
            if (commandsFile != null && commandsFile.trim().length() > 0) {
                // The commands file is resolved relative to the stylesheet element's system id. If
                // resolve returns null, no specs are loaded and no error is raised.
                Source source = getXslUtils().resolve(commandsFile, extElem.getSystemId());
                if (source != null) {
                    try {
                    	configParser.createCommandSpecs(SAXSource.sourceToInputSource(source), commandsFile);
                    } catch (Exception ex) {
                        throw standardException(extElem, ex);
                    }
                }
            }
            
            String topElement = getStringAttribute(context, extElem, "top-element");
            if (topElement != null && topElement.trim().length() > 0) {
                configParser.setTopElement(topElement);
            }

            boolean trimHeaderFooter = getBooleanAttribute(context, extElem, "trim-header-footer", false);
            // Always set, with false when the attribute is absent, so each use starts from a known
            // state.
            configParser.setTrimHeaderFooter(trimHeaderFooter);
            
            return parse(context, extElem);
        } finally {
        	parser = null;
        }
    }
    
	/**
	 * Parses tabular text data to a node using {@link TableParser}, configured from the element's attributes and
	 * nested &lt;parser:tableignore&gt; and &lt;parser:tablecolumn&gt; elements.
	 */
	public Node table(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
		if (parser != null) {
	        throw new SolutionsTransformerException(getXslUtils(), "Nested <parser:*> tags not valid.", extElem);			
		}
		TableParser tableParser = new TableParser();
		try {
	        parser = tableParser;
	
	        int headerLines = getIntAttribute(context, extElem, "header-lines", 0);
	        tableParser.setHeaderLines(headerLines);
	        // The separator default depends on the header count. With no header-lines, headerLines
	        // is 0 and separatorLines becomes 2; with header-lines="1", it becomes 0.
	        int separatorLines = getIntAttribute(context, extElem, "separator-lines", (headerLines > 0) ? 0 : 2);
	        tableParser.setSeparatorLines(separatorLines);
	        int spacesBetweenHeaders = getIntAttribute(context, extElem, "spaces-between-headers", 0);
	        tableParser.setSpacesBetweenHeaders(spacesBetweenHeaders);
	        int linesPerRow = getIntAttribute(context, extElem, "lines-per-row", 1);
	        tableParser.setLinesPerRow(linesPerRow);
	        String columnSeparatorChars = getStringAttribute(context, extElem, "column-separator-chars");
	        // Only applied when the attribute is present; otherwise TableParser keeps its own
	        // separator setting.
	        if (columnSeparatorChars != null) {
	        	tableParser.setColumnSeparatorChars(columnSeparatorChars);
	        }	
	
	        return parse(context, extElem);
		} finally {
        	parser = null;
		}
	}

    public Node custom(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
    	if (parser != null) {
	        throw new SolutionsTransformerException(getXslUtils(), "Nested <parser:*> tags not valid.", extElem);			
    	}
        String className = getStringAttribute(context, extElem, "class");
        if (className == null || className.trim().length() == 0) {
            throw new SolutionsTransformerException(getXslUtils(), "\"class\" attribute must be specified for " + extElem.getTagName(), extElem);
        }
    	Class<TelnetParser> cls = null;
        try {
        	// The cast is unchecked, so a loaded class that is not a TelnetParser fails only at
        	// the assignment below. That ClassCastException is reported by the same catch as a
        	// construction failure.
        	cls = (Class<TelnetParser>)Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new SolutionsTransformerException(getXslUtils(), "Unable to load custom parser class: " + ex.toString(), extElem, ex);        	
        }
        try {
	        // Needs an accessible no-argument constructor, since newInstance is used.
	        parser = cls.newInstance();
        } catch (Exception ex) {
            throw new SolutionsTransformerException(getXslUtils(), 
                    "Failed to construct custom parser class \"" + className + "\": " + ex.toString(), extElem, ex);
        }
        try {
        	return parse(context, extElem);
        } finally {
        	parser = null;
        }
    }

    private Node parse(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // Runs before the body is evaluated, so the parser has the current debug setting.
        parser.setParentDebug(getDebug());

        // select takes precedence when it is non-blank. The body is still evaluated, because that
        // is what runs nested commands, tableignore and tablecolumn before toXML.
        String content = evaluateStringAttribute(context, extElem, "select");
        String bodyVal = evaluateBodyAsString(context, extElem, "text");
        if (content == null || content.trim().length() == 0) {
        	content = bodyVal;
        }
        
        try {
        	long before = System.currentTimeMillis();
            Node result;
            // Config parsers yield an ObjectTreeNode that outputObjectTreeNode turns into the
            // result. Other parsers return an XML string that toNode must parse.
            if (parser instanceof ConfigParserBase) {
            	// Build the node directly from the ObjectTreeNode rather than serializing it to XML first
            	ObjectTreeNode resultNode = ((ConfigParserBase)parser).toXMLNode(content);
            	result = outputObjectTreeNode(resultNode, context, extElem, null);
                // Elapsed time of the parse step, logged at debug level 5.
                debug("parser.toXML(): " + (System.currentTimeMillis() - before) + "ms", 5);
            } else {
            	String parsed = parser.toXML(content);
                debug("parser.toXML(): " + (System.currentTimeMillis() - before) + "ms", 5);
                result = toNode(parsed, extElem);
            }
            return result;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }

    public void commands(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // Valid only inside config or configmapper, though the message names only parser:config.
        if (configParser == null) {
            throw new SolutionsTransformerException(getXslUtils(),
            		"<" + extElem.getTagName() + "> - not valid outside <" + CONFIG_TAG_NAME + ">",
            		extElem);
        }
        // A copy of the transformer's output properties, so forcing xml output without a
        // declaration here leaves the main output settings untouched.
        OutputProperties outputProperties = new OutputProperties(context.getTransformer().getOutputProperties());
        outputProperties.setProperty("method", "xml");
        outputProperties.setProperty("omit-xml-declaration", "yes");
        String commandsConfig = evaluateBodyOrSelect(context, extElem, outputProperties);
        // Wrapping the body in a single commands root keeps several sibling fragments a
        // well-formed document.
        commandsConfig = "<commands>\n" + commandsConfig + "\n</commands>";
        InputStream is = null;
		try {
    		is = new ByteArrayInputStream(commandsConfig.getBytes("UTF-8"));
    		configParser.createCommandSpecs(new InputSource(is), getLocation(extElem));
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ex) { Logger.log(ex); }
            }
        }
    }

    public void tableignore(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // Only valid while the shared parser is a TableParser, that is inside table or a custom
        // element that created one.
        if (parser == null || !(parser instanceof TableParser)) {
            throw new SolutionsTransformerException(getXslUtils(),
            		"<" + extElem.getTagName() + "> - not valid outside <" + TABLE_TAG_NAME + ">",
            		extElem);
        }
    	((TableParser)parser).addIgnore(evaluateBodyOrSelect(context, extElem, "text"));
    }

    public void tablecolumn(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        if (parser == null || !(parser instanceof TableParser)) {
            throw new SolutionsTransformerException(getXslUtils(),
            		"<" + extElem.getTagName() + "> - not valid outside <" + TABLE_TAG_NAME + ">",
            		extElem);
        }
        // to defaults to -1 when absent, and name is passed as is, including null.
        int from = getIntAttribute(context, extElem, "from");
        int to = getIntAttribute(context, extElem, "to", -1);
        String name = getStringAttribute(context, extElem, "name");
    	((TableParser)parser).addColumnSpec(new ColumnSpec(from, to, name));
    }

    public Node schemamapper(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
    	// The schema attribute is mandatory and is resolved relative to this element's system id.
    	String schemaFile = getMandatoryStringAttribute(context, extElem, "schema");
    	Source schemaSource = getXslUtils().resolve(schemaFile, extElem.getSystemId());
        SchemaMapperFrontEnd schemaMapper = new SchemaMapperFrontEnd(getXslUtils().getDebug());
        schemaMapper.setAllowCache(getBooleanAttribute(context, extElem, "allow-cache", true));
        
        String topElement = getStringAttribute(context, extElem, "top-element");
        if (topElement != null && topElement.trim().length() > 0) {
            schemaMapper.setTopElement(topElement);
        }

        String captureName = getStringAttribute(context, extElem, "capture");

        try {
            // The schema is loaded before the body is evaluated. A schema failure therefore stops
            // processing before any content is produced.
            schemaMapper.loadSchema(schemaFile, schemaSource);
        	String content = evaluateBodyOrSelect(context, extElem, "xml");

            // Capture input document if required
            if (captureName != null && captureName.trim().length() > 0) {
            	// The raw input is captured as XML before mapping, so it is recorded even if
            	// mapping fails.
            	capture(captureName, "xml", content, extElem);
            }
            
            ObjectTreeNode result = schemaMapper.map(new StreamSource(new StringReader(content)));
            return outputObjectTreeNode(result, context, extElem, null);
    	} catch (TransformerException ex) {
			throw ex;
    	} catch (Exception ex) {
            throw standardException(extElem, ex);
    	}
    }

    public Object trimheaderfooter(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
    	String content = evaluateBodyOrSelect(context, extElem, "text");
    	// header-only defaults to false, which trims both the header and the footer.
    	boolean headerOnly = getBooleanAttribute(context, extElem, "header-only", false);
    	try {
        	if (headerOnly) {
	            return ConfigParser.trimHeader(content);
	        }
	        return ConfigParser.trimHeaderFooter(content);
    	} catch (SolutionsTelnetException ex) {
            throw standardException(extElem, ex);
    	}
    }

    public Object xpathcache(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        String href = getMandatoryStringAttribute(context, extElem, "href");
    	String xpathString = getMandatoryStringAttribute(context, extElem, "xpath");
    	// return-type defaults to "node" when not given.
    	String returnType = getStringAttribute(context, extElem, "return-type", "node");
        try {
        	// Both the href as written and its resolved Source are passed to XPathCache.
        	return XPathCache.evaluate(xpathString, href, getXslUtils().resolve(href, extElem.getSystemId()), returnType, extElem);
    	} catch (Exception ex) {
            throw standardException(extElem, ex);
    	}
    }

    public String digest(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        try {
	        String algorithm = getMandatoryStringAttribute(context, extElem, "algorithm");
            if (digests == null) {
            	digests = new HashMap<String, MessageDigest>();
            }
	        MessageDigest digest = digests.get(algorithm);
	        if (digest == null) {
	        	// An unknown algorithm name throws here, and the error is wrapped by
	        	// standardException below.
	        	digest = MessageDigest.getInstance(algorithm);
	        	digests.put(algorithm, digest);
	        }
    		String encoding = getEncoding(context, extElem);
	    	String content = evaluateBodyOrSelect(context, extElem, "text");
	    	// Reset discards any partial state left on the reused instance before hashing.
	    	digest.reset();
	    	// The text is encoded with the element's encoding, so different encodings give
	    	// different hashes for the same text.
	    	byte[] hash = digest.digest(content.getBytes(encoding));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0;i < hash.length;i++) {
                // Masking with 0xFF keeps negative bytes positive; padding keeps two digits. Byte
                // -1 gives "ff" and byte 10 gives "a", padded to "0a", so a 32-byte hash yields 64
                // characters.
                String hexByte = Integer.toHexString(0xFF & hash[i]);
                if (hexByte.length() < 2) {
                    hexByte = "0" + hexByte;
                }
                hexString.append(hexByte);
            }
            return hexString.toString();
    	} catch (TransformerException ex) {
    		// Transformer errors from attribute and body evaluation pass through, while anything
    		// else is wrapped.
    		throw ex;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }
}
