package com.lanlaria.solution.common.telnet.parsing;

import axiom.safe.objects.Parameter;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.telnet.ConfigParser;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.xml.DebuggingErrorListener;
import com.lanlaria.solution.common.xml.XmlEntityResolver;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Abstract base for XML-configured config command parsers.
 * 
 * This class supports XML validation. All of the following are required:
 * <ul>
 * <li>XML validation must be turned on using
 * {@link #setXMLValidation(Parameter[])}.</li>
 * <li>The namespace and schemaLocation attributes must be added to the
 * top-level element of the configuration nodes</li>
 * <li>The XML schema name at the root of the structure under the top-level
 * element should be 'config'. This can be changed using {@link #setTopElement}.
 * </ul>
 */
public abstract class ConfigParserBase implements TelnetParser {

    /** Debugging support. */
    private Debug db;

    private String fileName;

    private boolean trimHeaderFooter = true;

    private String topElement = "config";

    private boolean xmlValidation = false;

    private FileResolver fileResolver;

    private Parameter[] validationParameters;

    public ConfigParserBase() {
    }

    /**
     * Create an instance that uses the given file resolver.
     * 
     * @param fileResolver
     *            the file resolver
     */
    public ConfigParserBase(FileResolver fileResolver) {
        this.fileResolver = fileResolver;
    }

    /**
     * Return the name of the file from which the parser definitions were
     * read.
     * 
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Return whether header/footer trimming is turned on.
     * 
     * @return true if on
     */
    public boolean getTrimHeaderFooter() {
        return trimHeaderFooter;
    }

    /**
     * Set whether header/footer trimming in enabled.
     * 
     * @param trimHeaderFooter
     *            true to enable header/footer trimming.
     */
    public void setTrimHeaderFooter(boolean trimHeaderFooter) {
        this.trimHeaderFooter = trimHeaderFooter;
    }

    /**
     * Return the top element name
     * 
     * @return the top element
     */
    public String getTopElement() {
        return topElement;
    }

    /**
     * Set the top element name.
     * 
     * @param topElement
     *            The top element name to set
     */
    public void setTopElement(String topElement) {
        this.topElement = topElement;
    }

    /**
     * Return true if XML validation of files is enabled.
     * 
     * @return the XML validation status
     */
    public boolean getXMLValidation() {
        return xmlValidation;
    }

    /**
     * Turn XML validation on. This can only be used if this object was
     * created with a {@link FileResolver}.
     * 
     * @param validationParameters
     *            the parameters to pass to validation (optional - may be null)
     * 
     * @throws IllegalStateException
     *             if this object was not created with a FileResolver
     */
    public void setXMLValidation(Parameter[] validationParameters) {
        if (fileResolver == null) {
            throw new IllegalStateException(
                    getClass().getName() + ".setXMLValidation() - not valid if "
                            + "no FileResolver specified in constructor");
        }
        xmlValidation = true;
        this.validationParameters = validationParameters;
    }

    /**
     * Return the file resolver (if one has been specified).
     * 
     * @return the file resolver.
     */
    public FileResolver getFileResolver() {
        return fileResolver;
    }

    /**
     * Load configuration data from given XML file.
     * 
     * @param fileName
     *            the file to read from
     * @throws IOException
     *             if the file cannot be opened
     */
    public void createCommandSpecs(String fileName) throws IOException {
        createCommandSpecs(fileName, false);
    }

    /**
     * Load configuration data from given XML file.
     * 
     * @param fileName
     *            the file to read from
     * @param allowMissing
     *            should be <code>true</code> if the file may be missing
     * @throws IOException
     *             if the file cannot be opened
     */
    public void createCommandSpecs(String fileName, boolean allowMissing)
            throws IOException {
        InputSource is;
        try {
            is = fileResolver.inputSource(fileName);
        } catch (FileNotFoundException ex) {
            if (allowMissing) {
                return;
            }
            throw new SolutionsTelnetException(
                    "Command list file " + fileName + " not found", ex);
        }
        createCommandSpecs(is, fileName);
    }

    /**
     * Load configuration data from given XML source stream.
     * 
     * @param is
     *            the source to read from
     * @param fileName
     *            the source filename to use in exceptions
     * @throws SolutionsTelnetException
     *             if the stream cannot be parsed
     */
    public void createCommandSpecs(InputSource is, String fileName)
            throws SolutionsTelnetException {
        // Only the first name is kept, so after imports have been processed getFileName still
        // reports the top-level file rather than the last one read.
        if (this.fileName == null) {
            this.fileName = fileName;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // Validation needs namespace awareness plus the schema language attribute. Without a
            // schema source, the parser falls back to each document's schemaLocation attribute.
            if (getXMLValidation()) {
                factory.setValidating(true);
                factory.setNamespaceAware(true);
                factory.setAttribute(
                        "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                        "http://www.w3.org/2001/XMLSchema");
                if (getSchemaSource() != null) {
                    factory.setAttribute(
                            "http://java.sun.com/xml/jaxp/properties/schemaSource",
                            getSchemaSource());
                }
            }
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            if (getXMLValidation()) {
                // The entity resolver and error handler are installed only when validation is on.
                // Otherwise the parser's default handlers apply.
                docBuilder.setEntityResolver(
                        new XmlEntityResolver(fileResolver, is));
                docBuilder.setErrorHandler(
                        DebuggingErrorListener.createXmlValidationErrorHandler(
                                getDebug(), validationParameters));
            }
            Document doc = docBuilder.parse(is);
            Element element = doc.getDocumentElement();
            NodeList nodes = element.getChildNodes();
            // Only element children are processed, so whitespace text and comments between
            // elements are skipped. Child elements are handled in document order, so an import is
            // loaded at the point where it appears.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // check whether this is an import or a normal element
                    if ("import".equals(node.getNodeName())) {
                        String importName = ((Element) node)
                                .getAttribute("name");
                        // getAttribute returns an empty string, not null, when the attribute is
                        // absent, so the blank check is the one that actually catches a missing
                        // name.
                        if (importName == null
                                || importName.trim().length() == 0) {
                            throw new XmlParseException("Expecting name "
                                    + "attribute in <" + node.getNodeName()
                                    + "> under <" + element.getNodeName() + ">",
                                    (Element) node);
                        }
                        boolean allowMissingImport = XmlUtils.getBooleanAttribute(
                                (Element) node, "allow-missing", false);
                        // An import is resolved through the same FileResolver and loads
                        // recursively. A file that imports itself, directly or through others,
                        // recurses without limit.
                        createCommandSpecs(importName,
                                allowMissingImport);
                    } else {
                        createCommandSpecs((Element) node, fileName);
                    }
                }
            }
            // validate runs once per file, after all of that file's elements and imports have been
            // loaded.
            validate(element);
        } catch (Exception ex) {
            String location = XmlUtils.extractLocation(fileName, ex);
            throw new SolutionsTelnetException(
                    "Unable to parse command specifications file:\n" + location,
                    ex);
        }
    }

    /**
     * Return the schema source to use for validation. The default version
     * returns null, which means that it uses the schemaLocation attribute.
     * Sub-classes can override this method to specify a schema source.
     * 
     * @return the schemaSource property (null by default)
     */
    protected Object getSchemaSource() {
        return null;
    }

    /**
     * Create the configuration data.
     * 
     * @param element
     *            a child element of the root of the XML tree
     * @param fileName
     *            the source filename to use in exceptions
     * @throws SolutionsTelnetException
     *             if an error is encountered
     */
    protected abstract void createCommandSpecs(Element element, String fileName)
            throws SolutionsTelnetException, XmlParseException;

    /**
     * Validate the configuration data after it has been created. This method
     * does nothing. Sub-classes that want to participate in validation can
     * override it.
     * 
     * @param element
     *            the DOM element that contains the parsed structure
     * @throws XmlParseException
     *             if a validation error is found
     */
    protected void validate(Element element) throws XmlParseException {
    }

    /**
     * Convert a configuration into a string of XML.
     * 
     * @param config
     *            the configuration to convert
     * @return the XML representation of the configuration data
     * @throws IOException
     *             if an error occurs during processing
     */
    public String toXML(String config) throws IOException {
        return toXML(config, null);
    }

    /**
     * Convert a configuration into a string of XML.
     * 
     * @param config
     *            the configuration to convert
     * @param id
     *            the user-specified id in case there are multiple commands
     * @return the XML representation of the configuration data
     * @throws IOException
     *             if an error occurs during processing
     */
    public String toXML(String config, String id) throws IOException {
        ObjectTreeNode node = toXMLNode(config, id);
        return new ObjectTreeXMLAdapter().toEscapedXML(node);
    }

    /**
     * Convert a configuration into a tree of data points.
     * 
     * @param config
     *            the configuration to convert
     * @return the root node of the tree of data points
     * @throws IOException
     *             if an error occurs during processing
     */
    public ObjectTreeNode toXMLNode(String config) throws IOException {
        return toXMLNode(config, null);
    }

    /**
     * Convert a configuration into a tree of data points.
     * 
     * @param config
     *            the configuration to convert
     * @param id
     *            the user-specified id in case there are multiple commands
     * @return the root node of the tree of data points
     * @throws IOException
     *             if an error occurs during processing
     */
    protected abstract ObjectTreeNode toXMLNode(String config, String id)
            throws IOException;

    /**
     * Trim off header and footer info, if configured to do so and if it
     * occurs.
     * 
     * @param config
     *            the configuration to be trimmed
     * @return the trimmed configuration
     * @throws SolutionsTelnetException
     */
    protected String trimConfig(String config) throws SolutionsTelnetException {
        String trimmed;
        if (getTrimHeaderFooter()) {
            trimmed = ConfigParser.trimHeaderFooter(config);
            // This check depends on the result of trimHeaderFooter. If that returns null for a
            // blank config, the second test throws a NullPointerException.
            if ((config.trim().length() > 0 && trimmed == null)
                    || trimmed.trim().length() == 0) {
                debug("trimHeaderFooter() has returned no config - consider "
                        + "using trim-header-footer=\"no\"", 2);
            }
        } else {
            trimmed = config;
        }
        return trimmed;
    }

    /**
     * Return the Debug object.
     * 
     * @return the Debug object
     */
    public Debug getDebug() {
        return db;
    }

    @Deprecated
    public void setDebugLevel(int debugLevel) {
        // This replaces any debug set earlier, but it only creates a FileResolver if none exists,
        // so a resolver passed to the constructor is kept.
        db = DebugFactory.getDebug(null, getClass(), debugLevel);
        if (fileResolver == null) {
            fileResolver = new FileResolver(db);
        }
    }

    public void setParentDebug(Debug parentDebug) {
        this.db = DebugFactory.getDebug(parentDebug, getClass());
        if (fileResolver == null) {
            fileResolver = new FileResolver(db);
        }
    }

    public void debug(String message, int level) {
        // This is null-safe, unlike the debug method in BaseParser, because db is unset until one
        // of the debug setters has run.
        if (db != null) {
            db.out(message, level);
        }
    }

}
