package com.lanlaria.solution.common.xml.schema.mapper;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.DecodingWriter;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;
import com.lanlaria.solution.functions.ViewXMLTree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Front end for mapping configurations.  Maintains a cache of previously
 * loaded schemas.  Converts between strings / XML streams and ObjectTrees.
 */

public class SchemaMapperFrontEnd {
    /**
     * Shared across all front ends and never emptied, so every schema loaded with caching on stays
     * in memory for the life of the class.
     */
    private static Map<String, SchemaMapper>  mappers      = new HashMap<String, SchemaMapper>();
    private boolean              allowCache  = true;
    private String               topElement  = "mapped-schema";
    private SchemaMapper         mapper;
    private Debug                db;

    /**
     * Constructor
     */
    public SchemaMapperFrontEnd(Debug parentDebug) {
        db = DebugFactory.getDebug(parentDebug, getClass());
    }

    /**
     * Retrieves the element name of the top-level ObjectTree node created
     * when mapping a document.
     * @return The currently configured top element
     */
    public String getTopElement() {
        return topElement;
    }

    /**
     * Configures the element name of the top-level ObjectTree node created
     * when mapping a document.
     * @param topElement The new top element
     */
    public void setTopElement(String topElement) {
        this.topElement = topElement;
    }

    /**
     * Whether to re-use an existing mapper based on schema name, if one
     * has been created before.
     * @return True if re-using cached mappers is allowed, false if not
     */
    public boolean getAllowCache() {
        return allowCache;
    }

    /**
     * Whether to re-use an existing mapper based on schema name, if one
     * has been created before.
     * @param allowCache True if re-using cached mappers is allowed, false if not.
     */
    public void setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
    }

    /**
     * Load a schema.
     * @param schemaName Name of schema.  Typically this is the name of the
     * schema file, but this is just a string that uniquely identifies the 
     * schema, it could be anything.
     * @param source A Source object representing an XML schema 
     * @throws IOException On any IO error
     * @throws SAXException On any XML parsing error
     */
    public void loadSchema(String schemaName, Source source) throws IOException, SAXException {
        // With caching off, an instance keeps its first mapper, so later loadSchema calls on it
        // are ignored whatever name or source they pass.
        if (!getAllowCache()) {
            if (mapper == null) {
                createMapper(schemaName, source);
            }
        } else {
            // The cache map is static and shared by every instance, so lookup and insert must
            // happen under one lock; otherwise two threads could each build a mapper for the same
            // name.
            synchronized(mappers) {
                // Keyed by name only: a second call with the same name but a different source
                // reuses the mapper built from the first source.
                mapper = mappers.get(schemaName);
                if (mapper == null) {
                    createMapper(schemaName, source);
                    mappers.put(schemaName, mapper);
                } else {
                    debug("Reusing cached SchemaMapper for " 
                          + schemaName + " - instantiated at "
                          + new Date(mapper.getInstantiatedTime()), 5);
                }
            }
        }
    }

    /**
     * Convert an XML string into escaped XML, according to the schema that 
     * was previously loaded.
     * @param unescapedXml XML as string
     * @return Escaped XML as string
     * @throws IOException On any IO error
     * @throws SAXException On any XML parsing error
     */
    public String map(String unescapedXml) throws SAXException, IOException {
        // map(Source) needs loadSchema to have run first, since the content handler is given
        // whatever mapper this instance holds, possibly null.
        ObjectTreeNode topNode = map(new StreamSource(new StringReader(unescapedXml)));
        return new ObjectTreeXMLAdapter().toEscapedXML(topNode);
    }

    /**
     * Convert unescaped XML into an ObjectTree, according to the schema that 
     * was previously loaded.
     * @param source A Source object representing an XML document
     * @return The resulting ObjectTree
     * @throws IOException On any IO error
     * @throws SAXException On any XML parsing error
     */
    public ObjectTreeNode map(Source source) throws SAXException, IOException {
        // A fresh top node is made per call, so repeated map calls never share output trees.
        ObjectTreeNode topNode = new ObjectTreeNode(getTopElement());
        SchemaMapperContentHandler contentHandler = 
            new SchemaMapperContentHandler(mapper, topNode, db);
        contentHandler.map(source);
        return topNode;
    }

    /**
     * Sets the mapper field as a side effect; loadSchema relies on that before putting it in the
     * cache.
     */
    private void createMapper(String schemaName, Source source) throws IOException, SAXException {
        Logger.log("SchemaMapper: loading " + schemaName + "...");
        long before = System.currentTimeMillis();
        mapper = new SchemaMapper(schemaName, source, db);
        long after = System.currentTimeMillis();
        Logger.log("SchemaMapper: " + schemaName + " loaded in " + (after - before) + "ms");
    }

    /**
     * Debugging utility method
     */
    public void debug(String message, int dbLevel) {
        db.out(message, dbLevel);
    }

    static public void main(String[] args) throws Exception {
        String configDir = "C:/Projects/Solution_Development/dev/Java/project/Cisco/temp";
        String schemaFileName = "C:\\Projects\\Solution_Development\\dev\\Java\\project\\Cisco\\command-ref-xr\\merged\\xr-schema.xsd";
        String[] configFiles = { 
                                "xr-all-trimmed.xml",
                               };

        Source schemaSource = new StreamSource(new File(schemaFileName));
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(System.err);
            Logger.setWriter(new DecodingWriter(writer));
            for (int i = 0; i < configFiles.length; i++) {
                long before = System.currentTimeMillis();
                // A new front end per file, but since caching is on by default the schema is
                // parsed only for the first file and reused after.
                SchemaMapperFrontEnd frontEnd = 
                    new SchemaMapperFrontEnd(DebugFactory.getDebug(null, SchemaMapperFrontEnd.class, 6));
                frontEnd.loadSchema(schemaFileName, schemaSource);

                Source configSource = new StreamSource(new File(configDir, configFiles[i]));
                ObjectTreeNode node = frontEnd.map(configSource);
                
                System.err.println(configFiles[i] + " took " + (System.currentTimeMillis() - before) + "ms");
                
                File outFile = new File(configDir, "mapped-" + configFiles[i]);
                
                FileWriter fw = new FileWriter(outFile);
                fw.write(new ObjectTreeXMLAdapter().toEscapedXML(node));
                // The writer is closed only on success; an exception from write leaves the file
                // open.
                fw.close();
                
                ViewXMLTree.main(new String[]{outFile.getPath()});
            }
        } catch (SAXException ex) {
            System.err.println(XmlUtils.extractLocation(null, ex));
            if (ex.getException() != null) {
                ex.getException().printStackTrace();
                System.err.println(ex.getMessage());
            }
            // Rethrown after printing so the caller still sees the failure; the nested exception
            // is shown first because its trace is otherwise lost.
            throw ex;
        } finally {
            // Only flushed, not closed, since it wraps System.err.
            if (writer != null) {
                try {
                    writer.flush();
                } catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }
    }
}
