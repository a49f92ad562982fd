/*
 * Runs XSL transforms through Xalan for a calling function and acts as the runtime context that
 * stylesheets and extension elements reach through the "xsl-utils" transformer parameter. A
 * transform call opens a "top" split buffer and passes the input to transformInternal. That method
 * compiles or reuses cached Templates and optionally schema-validates the XSL. It then runs either
 * one Transformer or a SAX chain of TransformerHandlers. Extensions are created once per class and
 * invoked reflectively, with their contexts stacked for error locations. Afterwards the transform
 * commits any lazily opened connection, closes extensions, rolls back and closes the connection,
 * and saves profiling output.
 */
package com.lanlaria.solution.common.xsl;

import axiom.net.oracle.Oracle;
import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.Counters;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.safe.DecodingWriter;
import com.lanlaria.solution.common.telnet.CliProcessorEnvironment;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.UploadListener;
import com.lanlaria.solution.common.xml.DebuggingErrorListener;
import com.lanlaria.solution.common.xml.XmlEntityResolver;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.common.xsl.profiling.ProfilingTraceListener;
import com.lanlaria.solution.common.xsl.xalan.XslUtilsInterface;
import com.lanlaria.solution.functions.SolutionsFunction;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.trace.PrintTraceListener;
import org.apache.xalan.trace.TraceListener;
import org.apache.xalan.trace.TraceManager;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xerces.impl.Version;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility functions available within XSL.  Object of this class is set in XSL during transform.
 */
public class XslUtils implements URIResolver, XslUtilsInterface
{
	/**
	 * Yes/no parameter read by validatingSource; when absent it defaults to yes, so XSL is
	 * schema-validated unless explicitly turned off.
	 */
	public static final String XSL_VALIDATE_SCHEMA = "XSL_VALIDATE_SCHEMA";
	/**
	 * Yes/no parameter; profiling runs only when it is yes and a test case generator is set, and
	 * the result is saved as "profile.xml" through that generator.
	 */
	public static final String XSL_PROFILING = "XSL_PROFILING";
	/**
	 * Parameter whose value is compared, ignoring case, with DATABASE, REPLAY and EXCLUSIVE_REPLAY
	 * by getTestCasePlayer, getDatabaseTestCasePlayer and getConnection.
	 */
	public static final String TEST_CASE_REPLAY_DATABASE_MODE = "TEST_CASE_REPLAY_DATABASE_MODE";
	/**
	 * In this mode getDatabaseTestCasePlayer returns null, so getConnection opens a real
	 * connection even when a player is set.
	 */
	public static final String DATABASE = "database";
    public static final String REPLAY = "replay";		// Replay test capture database queries
    public static final String EXCLUSIVE_REPLAY = "exclusive-replay";	// Replay test capture database queries, but never run against real database
    /**
     * Parameter selecting whether Xalan records source locations; AUTO, matched ignoring case,
     * defers to defaultXmlSourceLocation, and any other value goes through CallUtils.isTrue.
     */
    public static final String XML_SOURCE_LOCATION = "XML_SOURCE_LOCATION";
    public static final String AUTO = "auto";

    /**
     * Schema file names passed as the JAXP schemaSource property when validatingSource builds a
     * validating reader for a stylesheet.
     */
    private static final String[] XML_SCHEMAS =
    {
    	"xsl-lax.xsd",
        "allocation.xsd",
        "control.xsd",
        "event.xsd",
        "file.xsd",
        "ftp.xsd",
        "ims.xsd",
        "ip.xsd",
        "jms.xsd",
        "net.xsd",
        "parser.xsd",
        "plsql.xsd",
        "protocol.xsd",
        "regex.xsd",
        "safe.xsd",
        "snmp.xsd",
        "tl1.xsd",
        "telnet.xsd",
        "upload.xsd",
        "utils.xsd",
    };

    /**
     * Static, so compiled stylesheets are shared by every instance; access is guarded by
     * synchronizing on the map itself. Example key: "report.xsl+true" for report.xsl compiled with
     * source locations on.
     */
    private static final Map<String,TemplatesAndReferences> templatesCache = new HashMap<String,TemplatesAndReferences>();	// fileName + "+" + sourceLocation -> TemplatesAndReferences

    /**
     * Non-null only while a stylesheet is being compiled under the cache lock, so resolve() can
     * record the main file and each include it loads; transformInternal resets it to null in a
     * finally.
     */
    private TemplatesAndReferences compilingTemplates;
    /**
     * Set through setTracing; when true, every transformer gets a print trace listener writing to
     * standard output, as with the XSL_TRACING parameter.
     */
    private boolean tracing = false;
    @Deprecated
    private List<SplitListener> splitListeners = null;
    @Deprecated
    private Stack<SplitFileContent> splitFileStack = new Stack<SplitFileContent>();
    /**
     * The constructor replaces a null array with an empty one, so lookups through CallUtils
     * receive an array.
     */
    private Parameter[] parameters;				// Parameters passed into function
    private UserFunctionTemplate callingFunction;
    /**
     * Zero when no calling function was supplied.
     */
    int callID;
    private Map<String,Resource> resources = new HashMap<String,Resource>();		// Name (without ".RESOURCENAME") -> Resource
    private Map<String,Object> xslParameters = new HashMap<String,Object>();		// Parameters which are set on the Transformer object
    /**
     * Opened lazily by getConnection and reused for the rest of the transform; transform commits
     * it on success and always rolls back, closes and clears it in its finally.
     */
    private Connection connection;
    private Counters counters;
    /**
     * -1 unless a level is passed to a constructor.
     */
    private int debugLevel = -1;
    private Debug db;
    /**
     * Guards progress, progressStep, progressStack, status and lastStatus, which are read by
     * status callers on other threads while the transform updates them.
     */
    private final Object statusLock = new Object();
    private int progress = 0;
    /**
     * The step currently reporting progress; setProgress pushes the previous step onto
     * progressStack, and xalanExtension's finally pops it back when the owning extension finishes.
     */
    private ProgressStep progressStep;
    private Stack<ProgressStep> progressStack = new Stack<ProgressStep>();
    private String status = null;
    /**
     * Time in milliseconds of the last setStatus; 0 means status was never set, which
     * getStatusString treats as no elapsed time.
     */
    private long lastStatus = 0;
    /**
     * Written and read under stopLock in addition to being volatile.
     */
    private volatile boolean stopped = false;
    private final Object stopLock = new Object();
    /**
     * One extension object per class name, created on first use by xalanExtension and closed and
     * removed at the end of each transform.
     */
    private Map<String,XalanBaseExtension> extensions = new HashMap<String,XalanBaseExtension>();	// Class name -> XalanBaseExtension object
    /**
     * Reflective method cache keyed by class name plus "." plus method name, e.g. "pkg.Foo.run";
     * entries are not removed when extensions are closed.
     */
    private Map<String,Method> extensionMethods = new HashMap<String,Method>();		// "ClassNameString.functionName" -> Method object
    private CliProcessorEnvironment cliProcessorEnvironment;
    private FileResolver fileResolver;
    private TestCaseGenerator testCaseGenerator;
    private TestCasePlayer testCasePlayer;
    /**
     * Every href passed to resolve or touchFile; touchFile relies on Set.add returning false to
     * load each file only once.
     */
    private Set<String> testCapturedFiles = new HashSet<String>();	// Files used
    private UploadListener uploadListener;
    private CustomTagEventHandler customTagEventHandler;
    /**
     * One entry per extension call in progress, innermost last; read by getCurrentXmlSource and
     * getXslStack to build error locations.
     */
    private Stack<XalanExtensionStackEntry> extensionStack = new Stack<XalanExtensionStackEntry>();
    private ProfilingTraceListener profilingTraceListener;
    private StringWriter telnetCliWriter;
    /**
     * Location of the last output reported through lastOutputToResultTreeHandler; used to point at
     * a likely source in messages about Xalan array index failures.
     */
    private SourceLocator lastOutputToResultHandler;
    /**
     * Computed once by getReplayDatabaseMode and then cached for the life of this object.
     */
    private String replayDatabaseMode;
    /**
     * Used when XML_SOURCE_LOCATION is "auto"; false until setDefaultXmlSourceLocation is called.
     */
    private boolean defaultXmlSourceLocation;

    /**
     * Create XslUtils for silent/in-os environment.
     *
     * @deprecated  Use {@link #XslUtils(Parameter[], UserFunctionTemplate, Debug, int)}
     */
    @Deprecated
    public XslUtils()
    {
        // Null parameters become an empty array in the target constructor; debug level -1 and call
        // ID 0.
        this(null, 0, null, -1);
    }

    /**
     * Create XslUtils for silent/in-os environment.
     *
     * @deprecated  Use {@link #XslUtils(Parameter[], UserFunctionTemplate, Debug, int)}
     */
    @Deprecated
    public XslUtils(
        int debugLevel
        )
    {
        // Same as the no-argument form but with an explicit debug level.
        this(new Parameter[0], 0, null, debugLevel);
    }

    /**
     * Create XslUtils for safe environment.
     *
     * @deprecated  Use {@link #XslUtils(Parameter[], UserFunctionTemplate, Debug, int)}
     */
    @Deprecated
    public XslUtils(
        Parameter[] param,
        UserFunctionTemplate callingFunction,
        int debugLevel
        )
    {
        // Delegates to the public constructor with no parent debug.
        this(param, callingFunction, null, debugLevel);
    }

     /**
     * Create XslUtils for safe environment.  May also be used with null parameters.
     *
     * @param param  Parameters.  Set to null if not available
     * @param callingFunction  Function which is making call.  Set to null if not available
     * @param parentDebug  Parent debug level.  Set to null if not available.
     * @param debugLevel  Level of debugging
     */
     public XslUtils(
        Parameter[] param,
        UserFunctionTemplate callingFunction,
        Debug parentDebug,
        int debugLevel
        )
    {
        // The call ID is taken from the calling function, or 0 when it is null, before the
        // function itself is stored.
        this(param, callingFunction != null ? callingFunction.getCallID() : 0, parentDebug, debugLevel);
        this.callingFunction = callingFunction;
        // Counters are inherited only from a SolutionsFunction; otherwise they stay null until
        // setCounters or counter() creates them.
        if (callingFunction instanceof SolutionsFunction)
        {
            counters = ((SolutionsFunction)callingFunction).getCounters();
        }
    }

    /**
     * Create XslUtils for general use (anything except with a callingFunction).
     */
    XslUtils(
        Parameter[] param,
        int callID,
        Debug parentDebug,
        int debugLevel
        )
    {
        // Null parameters are replaced by an empty array so later parameter lookups never receive
        // null from this field.
        if (param != null)
        {
            this.parameters = param;
        }
        else
        {
            parameters = new Parameter[0];
        }
        this.callID = callID;
        this.debugLevel = debugLevel;
        // Debug output is created from the parent debug and this class before any debug() call
        // below, which depends on it.
        this.db = DebugFactory.getDebug(parentDebug, getClass(), debugLevel);
        // The split publisher gets the call ID and parameters, so published split files carry this
        // call's context.
        addSplitListener(new SplitFilePublisher(callID, parameters));

        // Logs at level 5 where the XML API, Xerces and Xalan classes were loaded from, plus their
        // versions, to show which jars are in use; an absent class logs as null.
        URL xmlapiLocation = getClass().getClassLoader().getResource("javax/xml/XMLConstants.class");
        debug("xmlapiLocation = " + xmlapiLocation, 5);
        URL xercesLocation = getClass().getClassLoader().getResource("org/apache/xerces/jaxp/SAXParserImpl.class");
        debug("xercesLocation = " + xercesLocation, 5);
        URL xalanLocation = getClass().getClassLoader().getResource("org/apache/xalan/transformer/TransformerImpl.class");
        debug("xalanLocation = " + xalanLocation, 5);
        debug("Xerces version = " + Version.getVersion(), 5);
        debug("Xalan version = " + org.apache.xalan.Version.getVersion(), 5);

        // Created last because it needs the debug object; the test case setters forward to it, so
        // they must only be called after construction.
        fileResolver = new FileResolver(db);
    }

    /**
     * Add a resource which can be used via getResourceParameter() or setResourceParameter().
     */
    public void addResource(
    	String name,
    	Resource res
    	)
    {
    	// Stored under the name as given; getResource looks names up here, directly or through a
    	// "<name>RESOURCENAME" parameter.
    	resources.put(name, res);
    }

    /**
     * Add a parameter named key, set to param, which is set with all calls to an XSL.  Can be used with $param
     * in XPath.
     */
    public void addXslParameter(
        String key,
        Object param
        )
    {
        // Applied to every transformer after "xsl-utils" and before per-call parameters, so a
        // later setParameter with the same key replaces this value.
        xslParameters.put(key, param);
    }

    /**
     * Perform an XSL transform, using a file for the XSL input. Returns XML as a String.
     */
    public String transform(
        String xml,
        String xslFileName
        )
        throws SafeException
    {
    	// A null Source makes transformInternal resolve the file by name and use the
    	// compiled-template cache.
    	return transform(xml, xslFileName, (Source)null);
    }

    /**
     * Perform an XSL transform, using an in-memory string for the XSL input. Returns XML as a String.
     */
    public String transform(
        String xml,
        String xslFileName,
        String xslContents
        )
        throws SafeException
    {
        // Write XSL to test case generator if applicable
        if (getTestCaseGenerator() != null)
        {
            // The in-memory XSL is captured under a fixed name; a capture failure aborts the
            // transform with IllegalStateException.
            String name = "input.xsl";
            try
            {
                getTestCaseGenerator().save(name, xslContents);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new IllegalStateException("Test case generator failed to write file \"" + name + "\": " + ex);
            }
        }

        // Use Source from String, with xslFileName as system id
        Source source = new StreamSource(new StringReader(xslContents), xslFileName);
    	// Because the Source is non-null, transformInternal bypasses the template cache and
    	// compiles this XSL on every call.
    	return transform(xml, xslFileName, source);
    }

    /**
     * Perform an XSL transform, returning XML.  Takes an optional Source parameter to override
     * xslFileName.  Returns XML as a String.
     */
    public String transform(
        String xml,
        String xslFileName,
        Source xslSource
        )
        throws SafeException
    {
    	// No system id is given for the XML input.
    	return transform(xml, null, xslFileName, xslSource);
    }

    /**
     * Perform an XSL transform, returning XML.  Takes an optional Source parameter to override
     * xslFileName.  Returns XML as a String.
     */
	public String transform(
        String xml,
        String xmlFileName,	// optional; may be null
        String xslFileName,
        Source xslSource
        )
        throws SafeException
    {
        // The profiling listener is created only when a test case generator exists, because its
        // output can only be saved through that generator.
        if (getTestCaseGenerator() != null && CallUtils.getYesNoParameter(getParameters(), XSL_PROFILING, false))
        {
            profilingTraceListener = new ProfilingTraceListener(getDebug());
        }

        String loc = null;

        try
        {
	        // The "top" split is neither published nor nested in a parent; its buffer receives the
	        // whole transform output, and endSplit returns that text.
	        Writer writer = startSplit("top", false, false, null);
	        // The XML string is parsed with xmlFileName as its system id, which may be null.
	        transformInternal(new StreamSource(new StringReader(xml), xmlFileName), xslFileName, xslSource, new StreamResult(writer), null);
	        // Non-null only if the XSL requested a connection through getConnection during the
	        // transform.
	        if (connection != null)
	        {
	            try
	            {
	                connection.commit();
	            }
	            catch (Exception ex)
	            {
	                // Commit failures are reported as SafeException code 3; missing Xalan classes
	                // use code 4 and transform failures code 2.
	                throw new SafeException(3L,
	                                        "Failed to commit transaction from XSL (" + xslFileName + "): " + ex.toString(), ex);
	            }
	        }
	        // Pops "top", publishes any published children it collected, and returns the buffered
	        // output.
	        return endSplit("top", null);
        }
        catch (java.lang.NoClassDefFoundError ex)
        {
    		ex.printStackTrace();
    		// Only a missing class whose description mentions "xalan" in any case becomes a
    		// SafeException; other missing classes are rethrown unchanged.
    		if (ex.toString().toLowerCase().indexOf("xalan") >= 0)
    		{
                throw new SafeException(4L,
                                        "Failed to find Xalan classes.  (Usual cause - check call is running in XSL PROCESS).  " + ex, ex);
    		}
    		else
    		{
    			throw ex;
    		}
        }
        catch (TransformerException ex)
        {
        	// Location text is built from the XSL file name and the exception, and logged before
        	// any recovery attempt.
        	loc = XmlUtils.extractLocation(xslFileName, ex);
        	Logger.log("XSL Transform failed at: " + loc);
        	Logger.log(ex);
        	// For invalid characters the input XML is saved as "function.bad.xml" when capturing,
        	// and the offending line is logged.
        	if (ex.getMessage().indexOf("An invalid XML character") >= 0)
        	{
                if (getTestCaseGenerator() != null)
                {
                	// Save XML
                    try
		            {
                		String fileName = "function.bad.xml";
                		getTestCaseGenerator().save(fileName, xml);
		            }
		            catch (Exception ex2)
		            {
		            	Logger.log(ex2);
		            }
                }
                // Try to find the character in question
                try
                {
                	// Reads up to lineNo lines; for lineNo 3 the third line is logged, and if the
                	// XML has fewer lines readLine returns null and nothing is logged. A missing
                	// locator throws and is logged by the catch below.
                	int lineNo = ex.getLocator().getLineNumber();
                	if (lineNo > 0)
                	{
	                	BufferedReader br = new BufferedReader(new StringReader(xml));
	                	String line = null;
	                	for (int i = 0; i < lineNo; i++)
	                	{
	                		line = br.readLine();
	                		if (line == null)
	                		{
	                			break;
	                		}
	                	}
	                	if (line != null)
	                	{
	                		Logger.log("Line " + lineNo + " in invalid XML: " + line);
	                	}
                	}
                }
                catch (Exception ex2)
                {
                	Logger.log(ex2);
                }
        	}
            // The message carries the exception text followed by the location on a new line.
            throw new SafeException(2L, ex.toString() + "\n" + loc, ex);
        }
        finally
        {
            // Close any extensions which need it
            synchronized (extensions)	// synchronized against stop() 
            {
	            // Every extension is closed and removed even if close fails, so the next transform
	            // creates fresh instances; the lock keeps stop() from iterating the map at the
	            // same time.
	            for (Iterator<XalanBaseExtension> extensionsIter = extensions.values().iterator(); extensionsIter.hasNext(); )
	            {
	            	XalanBaseExtension extension = extensionsIter.next();
	            	try
	            	{
	            		extension.close();
	            	}
	            	catch (Exception ex)
	            	{
	            		Logger.log("Failed to close Xalan Extension: " + extension.getClass().getName());
	        	        Logger.log(ex.toString());
	        	        debug(ex, 1);
	            	}
	            	extensionsIter.remove();
	            }
            }

            // Close the database connection, if there was one
            if (connection != null)
            {
                try
                {
                	// After a successful commit the rollback has nothing to undo; after a failure
                	// it discards uncommitted work before close. Clearing the field makes the next
                	// transform open a new connection.
                	connection.rollback();
                    connection.close();
                    connection = null;
                }
                catch (Exception ex)
                {
                    Logger.log(ex);
                }
            }

            // Write XSL_PROFILING file if applicable
            if (profilingTraceListener != null)
            {
                // Writes the collected profile through the test case generator and logs the
                // capture file name; a save failure is logged and does not mask the transform
                // result.
                try
                {
	        		String profileFileName = "profile.xml";
                    getTestCaseGenerator().save(profileFileName, profilingTraceListener.getProfileXml());
                    debug(XSL_PROFILING + ": " + profileFileName + " written to " + getTestCaseGenerator().getTestCaseFileName(), 3);
                }
                catch (Exception ex)
                {
                    Logger.log("Failed to save XSL_PROFILING: " + ex.toString());
                    debug(ex, 1);
                }
            }
        }
    }

    /**
     * Wraps a single stylesheet into one-element arrays, so the non-pipeline path is used.
     */
    void transformInternal(
        Source source,
        String xslFileName,	// may be null
        Source xslSource,	// may be null
        Result result,
        Map<String,Object> additionalXslParameters	// may be null
        )
        throws TransformerException
    {
        transformInternal(source, new String[]{xslFileName}, new Source[]{xslSource}, result, additionalXslParameters);
    }

    /**
     * Applies one or more stylesheets to source, writing the last stage to result. With several
     * stylesheets the stages are chained as SAX handlers, each stage's output feeding the next.
     * Errors are rewritten into SolutionsTransformerException with better locations or hints where
     * they can be recognized.
     */
    void transformInternal(
        Source source,
        String[] xslFileNames,	// may contain nulls
        Source[] xslSources,	// may be null, or contain nulls
        Result result,
        Map<String,Object> additionalXslParameters	// may be null
        )
        throws TransformerException
    {
    	// Defaults to "auto"; the value is cast to String, so the parameter must hold a string.
    	String sourceLocationValue = (String)CallUtils.getParameter(getParameters(), XML_SOURCE_LOCATION, AUTO);
    	boolean sourceLocation;
    	if (AUTO.equalsIgnoreCase(sourceLocationValue))
    	{
    		sourceLocation = getDefaultXmlSourceLocation();
    	}
    	else
    	{
    		sourceLocation = CallUtils.isTrue(sourceLocationValue);
    	}
        PrintWriter pw = null;
        try
        {
            // One error listener is shared by all stages; after the transform, rethrowFailure
            // raises any failure it recorded without throwing.
            DebuggingErrorListener errorListener = new DebuggingErrorListener(getDebug());
            Transformer transformer = null;
            XMLReader xmlReader = null;
	        // Requires at least one file name, and when sources are given, exactly one per file
	        // name, e.g. two names with one source is rejected.
	        if (xslFileNames == null || xslFileNames.length == 0 || (xslSources != null && xslFileNames.length != xslSources.length))
	        {
	        	throw new IllegalStateException("transformInternal: inconsistent xslFileNames and xslSources");
	        }
	        // More than one stylesheet selects the SAX chain; a single one uses a plain
	        // Transformer.
	        boolean saxPipeline = xslFileNames.length > 1;
	        SAXTransformerFactory saxtFactory = null;
	        TransformerHandler previousHandler = null;
            for (int t = 0; t < xslFileNames.length; t++)
            {
            	String xslFileName = xslFileNames[t];
    	        Source xslSource = xslSources != null ? xslSources[t] : null;
		        Templates templates = null;
		        // Only stylesheets loaded by file name are cached; a supplied Source is compiled
		        // on every call below.
		        if (xslSource == null)
		        {
			        // The lock is held for the whole compilation, so first compilations of any
			        // stylesheet run one at a time and compilingTemplates is only written under
			        // this lock.
			        synchronized (templatesCache)
			        {
				        String templatesKey = xslFileName + "+" + sourceLocation;
				        TemplatesAndReferences templatesAndReferences = templatesCache.get(templatesKey);
				        if (templatesAndReferences == null)
				        {
				        	try
				        	{
				        		// Must be set before resolve so the main file and every include
				        		// resolved through the factory's URI resolver are recorded for
				        		// later test capture.
				        		compilingTemplates = new TemplatesAndReferences();
					        	xslSource = resolve(xslFileName, null);
	
					            TransformerFactory tFactory = getTransformerFactory(sourceLocation);
					            // validatingSource may wrap the stylesheet in a validating
					            // SAXSource, so schema errors surface during compilation.
					            templates = tFactory.newTemplates(validatingSource(xslSource));
			            		if (templates == null)
			            	    {
			        				throw new SolutionsTransformerException(XslUtils.this, "Failed to find XSL templates.  Check xalan.jar is present on isolated process classpath.", null);
			            		}
			        	        compilingTemplates.setTemplates(templates);
			        	        // Stored only after a successful compile; a failure leaves no
			        	        // entry, so the next call compiles again.
			        	        templatesCache.put(templatesKey, compilingTemplates);
				        	}
				        	finally
				        	{
				        		compilingTemplates = null;
				        	}
				        }
				        else
				        {
				        	debug("Using compiled version of " + xslFileName, 5);
				        	
				        	// See if we need to touch all file names to set up test capture zip
				        	if (getTestCaseGenerator() != null)
				        	{
				        		// A cache hit skips resolve, so the recorded file names are loaded
				        		// again to place them in the test capture.
				        		templatesAndReferences.touchFiles(this);
				        	}

				        	templates = templatesAndReferences.getTemplates();
				        }
			        }
		        }
		
		        // Without a pipeline the loop runs once and the transformer comes from cached
		        // templates, or directly from the supplied Source.
		        if (!saxPipeline)
		        {
		            if (templates != null)
		            {
		                transformer = templates.newTransformer();
		            }
		            else
		            {
			            TransformerFactory tFactory = getTransformerFactory(sourceLocation);
			            transformer = tFactory.newTransformer(validatingSource(xslSource));
			            if (transformer == null)
			            {
			        		throw new SolutionsTransformerException(XslUtils.this, "Failed to find XSL transformer.  Check xalan.jar is present on isolated process classpath.", null);
			            }
		            }
		        }
		        else
		        {
		        	// SAX pipelining
		        	TransformerFactory tFactory = getTransformerFactory(sourceLocation);
		        	// Both SAX source and SAX result support are needed before the factory can be
		        	// cast and handlers chained.
		        	if (!tFactory.getFeature(SAXSource.FEATURE) || !tFactory.getFeature(SAXResult.FEATURE))
		        	{
		        		throw new IllegalStateException("XSL Transformer factory does not support SAX: " + tFactory.getClass().getName());
		        	}
		        	saxtFactory = (SAXTransformerFactory)tFactory;
		        	TransformerHandler tHandler;
		        	if (templates != null)
		        	{
		        		tHandler = saxtFactory.newTransformerHandler(templates);
		        	}
		        	else
		        	{
		        		tHandler = saxtFactory.newTransformerHandler(validatingSource(xslSource));
		        	}
		        	transformer = tHandler.getTransformer();
		        	// The first stage is driven by an XMLReader, which also sends lexical events
		        	// such as comments and CDATA to the handler.
		        	if (t == 0)
		        	{
			        	xmlReader = XMLReaderFactory.createXMLReader();
			        	xmlReader.setContentHandler(tHandler);
			        	xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", tHandler);
		        	}
		        	else
		        	{
		        		assert previousHandler != null : "previousHandler should have been set in first loop";
		        		// Each later stage becomes the SAX result of the previous stage, forming
		        		// the chain; the final result is attached after the loop.
		        		previousHandler.setResult(new SAXResult(tHandler));
		        	}
		        	previousHandler = tHandler;
		        }

            	// Tracing?
	            if (tracing || CallUtils.getYesNoParameter(getParameters(), "XSL_TRACING", false))
	            {
	                pw = new PrintWriter(new OutputStreamWriter(System.out));
	                pw = Tracing.addTraceListener(pw, transformer);
	            }

	            // Profiling?
	            if (profilingTraceListener != null)
	            {
	                // The profiling listener is attached to every stage, so a pipeline profile
	                // covers all stylesheets.
	                Tracing.addTraceListener(transformer, profilingTraceListener);
	            }

	            // Initialise transformer features
	            transformer.setURIResolver(this);
	            transformer.setErrorListener(errorListener);
	            // Parameters are set in this order: "xsl-utils", instance parameters, then
	            // per-call parameters, so later ones replace earlier ones with the same name.
	            transformer.setParameter("xsl-utils", this);	// used by custom XSL-Tags
	            Iterator<String> keys = xslParameters.keySet().iterator();		// External parameters set into XslUtils
	            while (keys.hasNext())
	            {
	                String key = keys.next();
	                transformer.setParameter(key, xslParameters.get(key));
	            }
	            if (additionalXslParameters != null)	// Parameters specially for this transform
	            {
		            keys = additionalXslParameters.keySet().iterator();
		            while (keys.hasNext())
		            {
		                String key = keys.next();
		                transformer.setParameter(key, additionalXslParameters.get(key));
		            }
	            }
            }

            // Perform transform
            try
            {
	            if (!saxPipeline)
	            {
	            	assert transformer != null : "transformer should have been set for no saxPipeline";
	            	// The plain case transforms directly from source to result.
	            	transformer.transform(source, result);
	            }
	            else
	            {
	            	// The pipeline needs an InputSource; sourceToInputSource returns null for
	            	// sources it cannot convert, which is reported here.
	            	InputSource inputSource = SAXSource.sourceToInputSource(source);
	            	if (inputSource == null)
	            	{
	            		throw new IllegalArgumentException("XSL source not valid for SAX pipelining: " + source.getClass().getName());
	            	}
	            	assert previousHandler != null : "previousHandler should have been set for saxPipeline";
	            	assert xmlReader != null : "xmlReader should have been set for saxPipeline";
	            	// The final stage writes to the caller's result, and parsing the input drives
	            	// the whole chain.
	            	previousHandler.setResult(result);
	            	xmlReader.parse(inputSource);
	            }
            }
            catch (TransformerException ex)
            {
        		// An ArrayIndexOutOfBoundsException cause is diagnosed by printing its stack trace
        		// to a string and searching it for known frame names.
        		if (ex.getException() != null
        			&& ex.getException() instanceof ArrayIndexOutOfBoundsException)
        		{
        			StringWriter sw = new StringWriter();
        			PrintWriter expw = new PrintWriter(sw);
        			ex.getException().printStackTrace(expw);
        			expw.flush();
        			String stackString = sw.toString();
        			String allowResultTreeTip = " - if using custom tag in <xsl:variable>, consider using allow-result-tree=\"no\".\n"
        										  + "  See XSDDocs for allow-result-tree (XSL Custom Tags/types namespace) for more information.\n";
        			// Check for Xalan bug resulting in failure in SuballocatedIntVector.setElementAt()
        			if (stackString.indexOf("SuballocatedIntVector.setElementAt") >= 0
        				&& stackString.indexOf("SAX2RTFDTM.endDocument") >= 0)
        			{
        				throw new SolutionsTransformerException(XslUtils.this,
        														"Probable Xalan bug encountered.  ArrayIndexOutOfBoundsException in SuballocatedIntVector.setElementAt()\n"
	        													  + allowResultTreeTip
        														  + (lastOutputToResultHandler != null ? "  Possible location of fault: " + getLocationString(lastOutputToResultHandler) : ""),
        														lastOutputToResultHandler,
        														ex);
        			}
        			else if (stackString.indexOf(" at ") < 0
        					 && lastOutputToResultHandler != null)
        			{
        				throw new SolutionsTransformerException(XslUtils.this,
				        									    "Likely Xalan bug encountered (nested stack trace unavailable).\n"
        														  + allowResultTreeTip
        														  + "  Possible location of fault: " + getLocationString(lastOutputToResultHandler),
        													    lastOutputToResultHandler,
        													    ex);
        			}
        		}
        		/* Check if likely to be incorrect XMLNS
        		*/
        		if (ex.getException() != null
        			&& ex.getException() instanceof TransformerException)
        		{
        			TransformerException nestedTransformerEx = (TransformerException)ex.getException();
            		if (nestedTransformerEx.getException() != null
                			&& nestedTransformerEx.getException() instanceof java.lang.ClassNotFoundException)
                	{
            			java.lang.ClassNotFoundException cnfe = (java.lang.ClassNotFoundException)nestedTransformerEx.getException();
            			if (cnfe.getMessage() != null && cnfe.getMessage().indexOf('.') < 0)
            			{
	        				String message =   ex.toString() + "\n"
										     + "- possible causes:\n"
	        								 + "  1. Missing <xsl:include href=\"common.xsl\"/> (or <xalan:component> declaration)\n"
	        								 + "  2. Incorrect/mis-spelled declaration of XML namespace (xmlns:" + cnfe.getMessage() + ")";
	        				throw new SolutionsTransformerException(XslUtils.this, message, ex.getLocator(), ex);
	            		}
                	}
        		}
        		/* Unknown cause */
            	throw ex;
            }
            // Raises any failure the error listener recorded but did not throw during the
            // transform.
            errorListener.rethrowFailure();
        }
        catch (SolutionsTransformerException ex)
        {
        	// Already-wrapped exceptions pass through unchanged, so their location and message are
        	// kept.
        	throw ex;	// no further work required - no need to wrap in SolutionsTransformerException
        }
        catch (TransformerException ex)
        {
            SourceLocator overrideLocator = null;
            String overrideMessage = null;
            try
            {
                // Treated as having no usable locator when it is null, or has neither a system id
                // nor a non-negative line.
                if (ex.getLocator() == null
                	|| (ex.getLocator().getSystemId() == null
                		&& ex.getLocator().getLineNumber() < 0))
				{
					// A fallback file is only known when there is exactly one stylesheet.
					String xslFile = (xslFileNames != null && xslFileNames.length == 1) ? xslFileNames[0] : null;
	                String locationString = extractLocation(ex);
					// Only true when the extracted location is blank and a single file name
					// exists, e.g. "" with "a.xsl" gives a locator for a.xsl, while any non-blank
					// location gives none.
					if ((locationString != null && locationString.trim().length() > 0
							|| xslFile != null)
						&& (locationString == null || locationString.trim().length() == 0))
					{
						overrideLocator = new SolutionsSourceLocator(resolve(xslFile, null));
					}
				}
				else
				{
					// Decide if this is an XPathException
					boolean isXPathException;
					try
					{
						// Checked reflectively, so this code still loads when the XPath exception
						// class is absent.
						Class<?> xpathExceptionClass = Class.forName("org.apache.xpath.XPathException");
						isXPathException = xpathExceptionClass.isAssignableFrom(ex.getClass());
					}
					catch (ClassNotFoundException cnfe)
					{
						// Not found - decide from name
						isXPathException = "org.apache.xpath.XPathException".equals(ex.getClass());
					}
					Throwable cause = ex.getException();
					// Also treats a ClassCastException whose message mentions "xpath", in any
					// case, as an XPath problem.
					boolean isXPathClassCastException = cause != null
						&& ClassCastException.class.isAssignableFrom(cause.getClass())
						&& cause.getMessage() != null
						&& cause.getMessage().toLowerCase().indexOf("xpath") >= 0;
					if (isXPathException || isXPathClassCastException)
					{
						// Adds a tip for finding the failing XPath, since these errors often lack
						// a useful location.
						overrideMessage =   ex.toString() + "\n"
										  + "Debugging tip to locate XPath expression in a development environment:\n"
										  + "  - Enable Capture Test Case and XSL Profiling\n"
										  + "  - Re-run request, and look for profile.xml file in resulting test-capture.zip\n"
										  + "  - This will show the last line of XSL to be evaluated";
					}
				}
            }
            catch (Throwable ex1)
            {
            	// A failure while building diagnostics is only logged; the original exception is
            	// still thrown below.
            	CallUtils.logThrowable(ex1);
            }
            // With nothing to add, the original exception is rethrown unchanged.
            if (overrideLocator == null && overrideMessage == null)
            {
            	throw ex;
            }
            else
            {
        		throw new SolutionsTransformerException(XslUtils.this,
        												overrideMessage,
        												overrideLocator != null ? overrideLocator : ex.getLocator(),
        												ex);
            }
        }
        catch (Exception ex)
        {
            // Any other exception, such as a parse or I/O failure from the SAX pipeline or
            // validation, is wrapped with this object as context.
            throw new SolutionsTransformerException(XslUtils.this, null, ex);
        }
        finally
        {
        	// Flushes trace output even when the transform failed.
        	if (pw != null)
        	{
        		try
        		{
                    pw.flush();
        		}
        		catch (Exception ex)
        		{
        			Logger.log(ex);
        		}
        		lastOutputToResultHandler = null;
        	}
        }
    }

	/**
	 * Instantiates Xalan's factory directly, so JAXP factory lookup is not used; each call gets a
	 * new factory with this resolver and a debugging error listener.
	 */
	private TransformerFactory getTransformerFactory(boolean sourceLocation) throws TransformerFactoryConfigurationError
	{
		TransformerFactory tFactory = new TransformerFactoryImpl();
        tFactory.setErrorListener(new DebuggingErrorListener(getDebug()));
        tFactory.setURIResolver(this);
        if (sourceLocation)
        {
        	// Source locations are only turned on when requested, which is also why the cache key
        	// includes this flag.
        	tFactory.setAttribute("http://xml.apache.org/xalan/properties/source-location", "true");
        }
		return tFactory;
	}

	/**
	 * Unless XSL_VALIDATE_SCHEMA is no, wraps the stylesheet in a validating, namespace-aware SAX
	 * reader set to XML Schema with the bundled schema list; otherwise returns the source
	 * unchanged.
	 */
	private Source validatingSource(Source source) throws SAXException, ParserConfigurationException, IOException
	{
		Source validatingSource;
	    if (CallUtils.getYesNoParameter(getParameters(), XSL_VALIDATE_SCHEMA, true))
	    {
	        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	        saxParserFactory.setValidating(true);
	        saxParserFactory.setNamespaceAware(true);

	        XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
	        try
	        {
		        // Set the schema language if necessary
		        xmlReader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
				xmlReader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", XML_SCHEMAS);
	        }
	        catch (IllegalArgumentException ex)
	        {
	        	// Parsers that reject the JAXP schema properties are logged at level 5 and used
	        	// without those settings.
	        	debug("XML Parser does not support JAXP 1.2: " + ex, 5);
	        }

            // Entities are resolved through the file resolver relative to the source being
            // validated.
            xmlReader.setEntityResolver(new XmlEntityResolver(fileResolver, source));
	        // Validation errors go to a handler built from debug settings and the call parameters.
	        xmlReader.setErrorHandler(DebuggingErrorListener.createXmlValidationErrorHandler(getDebug(), getParameters()));
	        validatingSource = new SAXSource(xmlReader, SAXSource.sourceToInputSource(source));
	    }
	    else
	    {
	        validatingSource = source;
	    }
		return validatingSource;
	}

    public Parameter[] getParameters()
    {
        // Returns an empty array rather than null.
        return parameters == null ? new Parameter[0] : parameters;
    }

    public Object getParameter(
        String name
        )
    {
        // Looks up the raw parameter array; the constructor guarantees it is non-null.
        return CallUtils.getParameter(parameters, name);
    }

    public Object getParameter(
        String name,
        Object defaultValue
        )
    {
        return CallUtils.getParameter(parameters, name, defaultValue);
    }

    /**
     * Set a function parameter from string data according to type.
     */
    public void setParameter(
    	String name,
    	String type,
    	String dataString
    	)
    {
    	// The string is converted according to type, and the array returned by CallUtils replaces
    	// the current one.
    	this.parameters = CallUtils.setParameter(this.parameters, CallUtils.parameterFromString(name, type, dataString));
    }
    
    /**
     * Get a resource parameter.  Allows resourceName to be of "BAR" form, with "BARRESOURCENAME"
     * holding the actual resource name.
     * 
     * @param resourceName name of Resource
     * @param paramName name of parameter
     * @return parameter from named Resource
     */
    public Object getResourceParameter(
    	String resourceName,
    	String paramName
    	)
    {
        // Throws IllegalArgumentException through getResource when neither the name nor its
        // indirection parameter matches a resource.
        Resource res = getResource(resourceName);
        return CallUtils.getResourceParameter(res, paramName);
    }
    
    /**
     * Return resource from resources map, resolving resourceName->RESOURCENAME if necessary.
     *
     * @param resourceName may be Resource name or indirect name via "NAMEOFRESOURCENAMEPARAM"
     * 			indirection parameter.
     * @throws IllegalArgumentException  if neither resourceName nor the <resourceName>RESOURCENAME
     * 			parameter gives a known resource
     */
    public Resource getResource(
    	String resourceName
    	)
    	throws IllegalArgumentException
    {
        // Direct names win. Otherwise, for "BAR" with parameter "BARRESOURCENAME" set to
        // "PRIMARY", the resource "PRIMARY" is used. A blank indirection value is ignored.
        Resource res = resources.get(resourceName);
        if (res == null)
        {
            String defaultName = (String)getParameter(resourceName + "RESOURCENAME", null);
            if (defaultName != null && defaultName.trim().length() > 0)
            {
                res = resources.get(defaultName);
            }
        }
        if (res == null)
        {
        	throw new IllegalArgumentException("No resource named \"" + resourceName + "\"");
        }
        return res;
    }

    /**
     * Get a resource parameter.  Allows resourceName to be of "BAR" form, with "BARRESOURCENAME"
     * holding the actual resource name.
     * 
     * @param resourceName name of Resource
     * @param paramName name of parameter
     * @return parameter from named Resource
     */
    public Object getResourceParameter(
    	String resourceName,
    	String paramName,
    	Object defaultValue
    	)
    {
        // Same lookup as the two-argument form, but a parameter missing on the resource yields
        // defaultValue.
        Resource res = getResource(resourceName);
        return CallUtils.getResourceParameter(res, paramName, defaultValue);
    }

    /**
     * Set a resource parameter from string data according to type.
     */
    public void setResourceParameter(
    	String resourceName,
    	String name,
    	String type,
    	String dataString
    	)
    {
        // The resource must exist; the typed parameter is built from the string and then set on
        // it.
        Resource res = getResource(resourceName);
    	CallUtils.setResourceParameter(res, CallUtils.parameterFromString(name, type, dataString));
    }

    public int getCallID()
    {
        return callID;
    }
    
    public UserFunctionTemplate getCallingFunction()
    {
        return callingFunction;
    }

    public int getDebugLevel()
    {
        return debugLevel;
    }

    public Counters getCounters()
    {
        return counters;
    }

    public void setCounters(
        Counters counters
        )
    {
        this.counters = counters;
    }

    public String counter(
        String name,
        int length
        )
    {
        // Counters are created on first use when none were inherited or set, so counter() always
        // has a store.
        if (counters == null)
        {
            counters = new Counters();
        }
        return counters.counter(name, length);
    }

    public CliProcessorEnvironment getCliProcessorEnvironment()
    {
    	return cliProcessorEnvironment;
    }
    
    public void setCliProcessorEnvironment(
    	CliProcessorEnvironment cliProcessorEnvironment
    	)
    {
    	this.cliProcessorEnvironment = cliProcessorEnvironment;
    }

    public TestCaseGenerator getTestCaseGenerator()
	{
		return testCaseGenerator;
	}

	public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator)
	{
		this.testCaseGenerator = testCaseGenerator;
		// Forwarded so files loaded through the resolver are also captured.
		fileResolver.setTestCaseGenerator(testCaseGenerator);
	}

	public TestCasePlayer getTestCasePlayer()
	{
		// Cancel test capture replay in exclusive replay mode
		TestCasePlayer testCasePlayerLocal;
		// In exclusive-replay mode this returns null while getDatabaseTestCasePlayer still returns
		// the player, so only database replay uses it.
		if (EXCLUSIVE_REPLAY.equalsIgnoreCase(getReplayDatabaseMode()))
		{
			testCasePlayerLocal = null;
		}
		else
		{
			testCasePlayerLocal = testCasePlayer;
		}
		return testCasePlayerLocal;
	}

	public TestCasePlayer getDatabaseTestCasePlayer()
	{
		// Cancel test capture replay if use database mode
		TestCasePlayer testCasePlayerLocal;
		// In database mode this returns null, so getConnection uses the real database.
		if (DATABASE.equalsIgnoreCase(getReplayDatabaseMode()))
		{
			testCasePlayerLocal = null;
		}
		else
		{
			testCasePlayerLocal = testCasePlayer;
		}
		return testCasePlayerLocal;
	}

	public void setTestCasePlayer(TestCasePlayer testCasePlayer)
	{
		this.testCasePlayer = testCasePlayer;
		// Forwarded so file loads can be replayed from the capture.
		fileResolver.setTestCasePlayer(testCasePlayer);
	}

	public FileResolver getFileResolver()
	{
		return fileResolver;
	}

	public UploadListener getUploadListener()
	{
		return uploadListener;
	}

	public void setUploadListener(UploadListener uploadListener)
	{
		this.uploadListener = uploadListener;
	}

	CustomTagEventHandler getCustomTagEventHandler()
	{
		return customTagEventHandler;
	}

	/**
	 * Handlers form a chain through their parent: the new handler wraps the current one, and
	 * dropCustomTagEventHandler restores it.
	 */
	void setCustomTagEventHandler(CustomTagEventHandler newHandler)
	{
		newHandler.setXslUtils(this);
		newHandler.setParent(customTagEventHandler);
		customTagEventHandler = newHandler;
	}

	void dropCustomTagEventHandler()
	{
		// Dropping with no current handler is an error, so pushes and drops must pair.
		if (customTagEventHandler == null)
		{
			throw new IllegalStateException("No current custom tag event handler");
		}
		customTagEventHandler = customTagEventHandler.getParent();
	}

	public void customTagEvent(CustomTagEvent e)
		throws TransformerException
	{
		// Events are silently ignored when no handler is installed.
		if (customTagEventHandler != null)
		{
			customTagEventHandler.customTagEvent(e);
		}
	}

	public boolean getDefaultXmlSourceLocation()
	{
		return defaultXmlSourceLocation;
	}

	public void setDefaultXmlSourceLocation(boolean defaultXmlSourceLocation)
	{
		this.defaultXmlSourceLocation = defaultXmlSourceLocation;
	}

	protected void lastOutputToResultTreeHandler(SourceLocator sourceLocator)
	{
		// Called with the location of the last output; read only when building messages for Xalan
		// array index failures.
		this.lastOutputToResultHandler = sourceLocator;
	}

	public Debug getDebug()
    {
        return db;
    }

    private void debug(
        String message,
        int level
        )
    {
        // Messages are truncated by DebugFactory before output.
        getDebug().out(DebugFactory.truncate(message), level);
    }

    private void debug(
        Exception ex,
        int level
        )
    {
        getDebug().out(ex, level);
    }

    /**
     * A negative value from the current step means unknown, so the last known value is kept. For
     * example, a step reporting -1 after 40 returns 40.
     */
    public int progress()
    {
    	synchronized (statusLock)
    	{
    		if (progressStep != null)
    		{
    			int tempProgress = progressStep.progress();
    			if (tempProgress >= 0)
    			{
    				progress = tempProgress;
    			}
        	}
    		return progress;
    	}
    }

    /**
     * Reads the last stored value without asking the step and without the lock.
     */
    int lastProgress()
    {
    	return progress;
    }

    /**
     * Records the step's progress and status, then pushes the previous step, which may be null, so
     * xalanExtension's finally can restore it. setStatus takes the same lock, which is reentrant.
     */
    public void setProgress(
        ProgressStep progressStep
        )
    {
    	synchronized (statusLock)
    	{
	        if (progressStep.progress() >= 0)
	        {
	            progress = progressStep.progress();
	        }
	        // Status logging
	        String newStatus = progressStep.getTagStatus();
	        if (newStatus != null)
	        {
	            setStatus(newStatus);
	        }
	        progressStack.push(this.progressStep);
	        this.progressStep = progressStep;
    	}
    }

    /**
     * Return a status string to indicate where we are, with the seconds since the last status
     * update appended once that reaches 10s.
     */
    public String getStatusString()
    {
    	synchronized (statusLock)
    	{
	    	// Check for status string from progress step
	    	if (progressStep != null)
	    	{
	            String newStatus = progressStep.getStatus();
	            if (newStatus != null)
	            {
	            	return newStatus;
	            }
	    	}
	    	
	    	// Add seconds runtime to status
	        long gap = lastStatus > 0 ? (System.currentTimeMillis() - lastStatus) / 1000 : 0;
	        // Elapsed seconds are appended only from 10 seconds on.
	        if (gap >= 10)
	        {
	            return status + " (" + gap + "s)";
	        }
	        else
	        {
	            return status;
	        }
    	}
    }

    /**
     * Returns the raw status without the lock and without elapsed time.
     */
    public String getStatus()
    {
        return status;
    }

    public void setStatus(
        String status
        )
    {
    	synchronized (statusLock)
    	{
	        // The timestamp is what getStatusString measures elapsed time from.
	        lastStatus = System.currentTimeMillis();
	        this.status = status;
    	}
    }

    public boolean stopped()
    {
    	synchronized (stopLock)
    	{
    		return stopped;
    	}
    }

    /**
     * Sets the flag first, then asks each open extension to stop under the same lock that
     * transform uses to close them. Individual failures are logged so the remaining extensions are
     * still notified.
     */
    public void stop()
    {
    	synchronized (stopLock)
    	{
    		stopped = true;
    	}

    	synchronized (extensions)
    	{
	        // Notify any extensions to allow them to stop
	        for (Iterator<XalanBaseExtension> extensionsIter = extensions.values().iterator(); extensionsIter.hasNext(); )
	        {
	            XalanBaseExtension extension = extensionsIter.next();
	            try
	            {
	                extension.stop();
	            }
	            catch (Exception ex)
	            {
	                Logger.log("Failed to stop Xalan Extension: " + extension.getClass().getName());
	                Logger.log(ex.toString());
	                debug(ex, 1);
	            }
	        }
    	}
    }

    /**
     * TEST_CASE_REPLAY_DATABASE defaults to yes, which makes the default mode "database"; no gives
     * "replay". An explicit TEST_CASE_REPLAY_DATABASE_MODE overrides both.
     */
    private String getReplayDatabaseMode()
    {
    	if (replayDatabaseMode == null)
    	{
	    	boolean replayDatabase = CallUtils.getYesNoParameter(parameters, "TEST_CASE_REPLAY_DATABASE", true);
	    	replayDatabaseMode = (String)getParameter(TEST_CASE_REPLAY_DATABASE_MODE, replayDatabase ? DATABASE : REPLAY);
    	}
    	return replayDatabaseMode;
    }
    
    /**
     * Returns null to request replay, or opens and reuses one connection per transform.
     */
    public Connection getConnection(
        String resourceName, SourceLocator sourceLocator
        )
    	throws TransformerException
    {
        if (connection == null)
        {
            // Any mode containing "replay", including "exclusive-replay", returns null when a
            // database player is available, so recorded data is used.
            if (getDatabaseTestCasePlayer() != null
                && getReplayDatabaseMode().toLowerCase().indexOf(REPLAY) >= 0)	// any-other-string = database:real
            {
                return null;	// Trigger replay of database data.
            }
            String jdbcUrl = (String)getParameter("JDBC_URL", null);
            try
            {
	            // The resource name "DATABASE" with a non-blank JDBC_URL builds the connection
	            // from the call parameters. Other names go through the named resource with
	            // auto-commit off, so work is held until transform commits.
	            if ("DATABASE".equals(resourceName)
	            		&& jdbcUrl != null && jdbcUrl.trim().length() > 0)
	            {
	            	connection = CallUtils.getConnection(null, getParameters());
	            }
	            else
	            {
		            Resource res = getResource(resourceName);
		            Oracle oracle = new Oracle(res);
		            connection = oracle.getConnection();
		            connection.setAutoCommit(false);
	            }
            }
            catch (Exception ex)
            {
            	Logger.log(ex);
                // Every failure, including an unknown resource, is wrapped with the caller's
                // source locator.
                throw new SolutionsTransformerException(this, "Unable to obtain database connection: " + ex, sourceLocator, ex);
            }
        }
        return connection;
    }

    public String getLocationString(SourceLocator sourceLocator)
    {
    	StringBuilder buf = new StringBuilder();
    	if (sourceLocator.getSystemId() != null)
        {
            buf.append(sourceLocator.getSystemId());
            buf.append(' ');
        }
    	if (sourceLocator instanceof ElemTemplateElement)
        {
            buf.append(((ElemTemplateElement)sourceLocator).getNodeName());
            buf.append(' ');
        }
        buf.append("at line ");
    	buf.append(sourceLocator.getLineNumber());
		buf.append('\n');
    	return buf.toString();
    }

    /**
     * Records the href in the captured set and in any stylesheet being compiled before loading it,
     * so it is listed even if loading fails. base is only used in the error message.
     */
    public Source resolve(
        String href,
        String base
        )
        throws TransformerException
    {
        try
        {
        	// Touch file name before resolve in case of errors.
        	testCapturedFiles.add(href);

        	// Add also to list of files used in compiling current templates (so we
        	// can check again when reusing compiled version)
        	if (compilingTemplates != null)
        	{
        		compilingTemplates.addFileName(href);
        	}
        	return fileResolver.fromFile(href, null);
        }
        catch (IOException ioe)
        {
            // A missing file surfaces here too, since FileNotFoundException is an IOException.
            throw new SolutionsTransformerException(this, "Unable to resolve \"" + href + "\" from \"" + base + "\".", null, ioe);
        }
    }

    /**
     * Ensure that a file is touched for test capture purposes.  Load file if not already loaded.
     */
    private void touchFile(
    	String href
    	)
    	throws FileNotFoundException
    {
       	// Loads the file only the first time it is seen by this instance.
       	if (testCapturedFiles.add(href))
       	{
       		fileResolver.fromFile(href, null);
       	}
    }


    StringWriter getTelnetCliWriter()
    {
        return telnetCliWriter;
    }

    void setTelnetCliWriter(
        StringWriter writer
        )
    {
        this.telnetCliWriter = writer;
    }

    public void setTracing(
        boolean tracing
        )
    {
        this.tracing = tracing;
    }

    @Deprecated
    public void addSplitListener(
    	SplitListener listener
    	)
    {
    	// The list is created on first registration.
    	if (splitListeners == null)
    	{
    		splitListeners = new ArrayList<SplitListener>(2);
    	}
    	splitListeners.add(listener);
    }

    @Deprecated
    public void removeSplitListener(
    	SplitListener listener
    	)
    {
    	if (splitListeners != null)
    	{
    		splitListeners.remove(listener);
    	}
    }

    @Deprecated
    void splitFile(
        String fileName,
        String content,
        SourceLocator sourceLocator
        )
        throws TransformerException
    {
        // Listeners are called in registration order; the first failure stops the rest and is
        // wrapped with the source locator.
        try
        {
            if (splitListeners != null)
            {
	        	for (int i = 0; i < splitListeners.size(); i++)
	        	{
	        		splitListeners.get(i).splitFile(fileName, content);
	        	}
            }
        }
        catch (Exception ex)
        {
            throw new SolutionsTransformerException(this, "Failed to process split file " + fileName + ": " + ex.toString(), sourceLocator, ex);
        }
    }

    /**
     * Pushes a new buffer that is also the writer for the split content. With includeParent, the
     * enclosing split's text and a line separator are copied in first, so an enclosing split must
     * already be open.
     */
    @Deprecated
    public Writer startSplit(
        String fileName,
        boolean publish,
        boolean includeParent,
        SourceLocator sourceLocator
        )
        throws TransformerException
    {
        SplitFileContent content = new SplitFileContent(fileName, publish, includeParent);
        if (includeParent)
        {
            SplitFileContent parentContent = splitFileStack.peek();
            try
            {
                content.write(parentContent.getContent());
                content.write(System.getProperty("line.separator"));
            }
            catch (IOException ex)
            {
                throw new SolutionsTransformerException(this, "Failed to process split file " + fileName + ": " + ex.toString(), sourceLocator, ex);
            }
        }
        splitFileStack.push(content);
        return content;
    }

    @Deprecated
    public String endSplit(
        String fileName,
        SourceLocator sourceLocator
        )
        throws TransformerException
    {
        // Splits must close in reverse order of opening; a name that does not match the popped
        // entry is rejected.
        SplitFileContent content = splitFileStack.pop();
        if (!fileName.equals(content.getName()))
        {
            throw new IllegalStateException("File name at end of split (" + fileName + ") does not match start (" + content.getName() + ")");
        }
        // Published nested content is handed to the parent; published standalone content goes to
        // the listeners immediately.
        if (content.publish())
        {
            if (content.includeParent())
            {
                // Append my content to parent content
                SplitFileContent parentContent = splitFileStack.peek();
                if (parentContent == null)
                {
                    throw new IllegalStateException("Should be impossible for a split file to have no parent content");
                }
                parentContent.addChild(content);
            }
            else
            {
                splitFile(fileName, content.getContent(), sourceLocator);
            }
        }
        // Without includeParent, collected children are published now, as for "top"; unpublished
        // nested content passes its children up to the parent instead.
        if (!content.includeParent())
        {
            // Process children
            List<SplitFileContent> children = content.getChildren();
            for (int i = 0; i < children.size(); i++)
            {
                SplitFileContent child = children.get(i);
                splitFile(child.getName(), child.getContent(), sourceLocator);
            }
        }
        else if (!content.publish())
        {
            // Add my children
            SplitFileContent parentContent = splitFileStack.peek(); 
            if (parentContent != null)
            {
	            parentContent.addChildren(content);
            }
        }
        // The buffered text is returned whether or not it was published.
        return content.getContent();
    }

    /**
     * Runs extension element methodName on className with the processor context and element. The
     * class needs a public constructor taking XslUtils and a public method taking
     * (XSLProcessorContext, ElemExtensionCall).
     */
    public Object xalanExtension(
    	String className,
    	String methodName,
    	XSLProcessorContext context,
    	ElemExtensionCall extElem
    	)
    	throws TransformerException
    {
    	Method method;
    	XalanBaseExtension extension;
    	
    	// Creation and method lookup run under the map lock, shared with stop() and the closing
    	// loop in transform.
    	synchronized (extensions)	// synchronized against stop() 
    	{
    		extension = extensions.get(className);
    		if (extension == null)
    		{
        		// Load class if necessary
    			Class<XalanBaseExtension> cls;
    			try
    			{
    				// Any Throwable, including linkage errors, becomes a transformer exception
    				// located at the extension element.
    				cls = (Class<XalanBaseExtension>)Class.forName(className);
    			}
    			catch (Throwable ex)
    			{
    				throw new SolutionsTransformerException(this, "Unable to load Xalan extension class " + className + ": " + ex.toString(), extElem, ex);
    			}
    			
        		// Create extension object
    			Constructor<XalanBaseExtension> constructor;
    			try
    			{
    				constructor = cls.getConstructor(new Class<?>[]{XslUtils.class});
    			}
    			catch (Exception ex)
    			{
    				throw new SolutionsTransformerException(this, "Xalan extension class \"" + className + "\" must have public constructor(" + XslUtils.class.getName() + ") - " + ex.toString(), extElem, ex);
    			}
    			
    			try
    			{
    				extension = constructor.newInstance(new Object[]{this});
    			}
    			catch (InvocationTargetException ex)
    			{
    				// Reports the constructor's own exception rather than the reflective wrapper.
    				throw new SolutionsTransformerException(this, "Failed to construct Xalan extension class \"" + className + "\": " + ex.getTargetException().toString(), extElem, ex.getTargetException());
    			}
    			catch (Exception ex)
    			{
    				throw new SolutionsTransformerException(this, "Failed to construct Xalan extension class \"" + className + "\": " + ex.toString(), extElem, ex);
    			}

    			extensions.put(className, extension);
    		}
            
    		// Look up method, caching it for speed
    		String methodKey = className + "." + methodName; 
    		// Key example: "pkg.Foo.run".
    		method = extensionMethods.get(methodKey);
    		if (method == null)
    		{
    			try
    			{
    				// Looked up on the actual extension class, so the method must be public.
    				method = extension.getClass().getMethod(methodName, new Class<?>[]{XSLProcessorContext.class, ElemExtensionCall.class});
    			}
    			catch (NoSuchMethodException ex)
    			{
    				throw new SolutionsTransformerException(this, "Failed to find method on Xalan extension class \"" + className + "." + methodName + "(" + XSLProcessorContext.class.getName() + ", " + ElemExtensionCall.class.getName() + ")\": " + ex.toString(), extElem, ex);
    			}
    			extensionMethods.put(methodKey, method);
    		}
    	}

    	// Invoke operation
  		try
  		{
  			synchronized (extensionStack)
  			{
  				// Pushed before invocation and popped in finally, so location and stack reporting
  				// see every active extension, including nested ones.
  				extensionStack.push(new XalanExtensionStackEntry(context, extension));
  			}
			// Invoked outside the extensions lock, so stop() can notify extensions while one is
			// running.
			return method.invoke(extension, new Object[]{context, extElem});
		}
		catch (InvocationTargetException ex)
		{
			// Errors raised by the extension keep their own message; other transformer exceptions
			// are wrapped at the element, and anything else is also printed to standard error.
			if (ex.getTargetException() instanceof SolutionsTransformerException)	// no further work required - no need to wrap in SolutionsTransformerException
			{
				throw (TransformerException)ex.getTargetException();
			}
			else if (ex.getTargetException() instanceof TransformerException)
			{
				throw new SolutionsTransformerException(this, ex.getTargetException().toString(), extElem, ex.getTargetException());	// no need to use extractLocation for TransformerException
			}
			else
			{
				ex.getTargetException().printStackTrace();
				throw new SolutionsTransformerException(this, "Failed to invoke Xalan extension \"" + className + "." + methodName + "\": " + ex.getTargetException().toString(), extElem, ex.getTargetException());
			}
		}
  		catch (Exception ex)
  		{
			throw new SolutionsTransformerException(this, "Failed to invoke Xalan extension \"" + className + "." + methodName + "\": " + ex.toString(), extElem, ex);
  		}
		finally
		{
			synchronized (extensionStack)
  			{
  				extensionStack.pop();
  			}
			// Tidy up in case extension failed req to progress() - we can't use a local
			// variable to hold the old progressStep in case the last call was from
			// another extension
			synchronized (statusLock)
			{
				// Only a step owned by this extension is popped, and only one level, restoring the
				// step that was current before it.
				if (progressStep != null && extension == progressStep.getOwner())
				{
					progressStep = progressStack.pop();
				}
			}
  		}
    }

    protected String extractLocation(
        Throwable ex
        )
    {
        StringBuilder buf = new StringBuilder(50);
        String exceptionLocation = XmlUtils.extractLocation(null, ex);
        if (exceptionLocation != null)
        {
            buf.append(exceptionLocation);
        }
        SourceLocator nodeLocator = getCurrentXmlSource();
        if (nodeLocator != null)
        {
            if (buf.length() > 0)
            {
                buf.append(", ");
            }
            buf.append("XML Source: ");
            buf.append(nodeLocator);
        }
        return buf.toString();
    }

    /**
     * Walks from innermost to outermost, examining the first entry of each run with the same
     * transformer. A later non-null locator replaces an earlier one, so with stack [T1, T2, T2]
     * the T1 node wins.
     */
    protected SourceLocator getCurrentXmlSource()
    {
        SourceLocator nodeLocator = null;
    	TransformerImpl impl = null;
    	for (int c = extensionStack.size() - 1; c >= 0; c--)	// search innermost extension first
    	{
    		XalanExtensionStackEntry entry = extensionStack.get(c);
    		if (entry.getContext().getTransformer() != impl)
    		{
    			// top of a new Xalan stack - get XML source location
    			int currentNodeHandle = entry.getContext().getTransformer().getCurrentNode();
    			SourceLocator currentNodeLocator = entry.getContext().getTransformer().getContextNodeList().getDTM(currentNodeHandle).getSourceLocatorFor(currentNodeHandle);
    			if (currentNodeLocator != null)
    			{
    				nodeLocator = currentNodeLocator;	// extension call from above might be better
    			}
    			impl = entry.getContext().getTransformer();
    		}
    	}
    	return nodeLocator;
    }

    /**
     * For each run of entries sharing a transformer, lists its template call stack innermost
     * first. A header line appears whenever the system id changes, using "call:<id>" for a null
     * id. Each run is followed by the current XML node when known.
     */
    private String getXslStack()
    {
        StringBuilder buf = new StringBuilder();
        synchronized (extensionStack)
        {
        	if (!extensionStack.isEmpty())
        	{
		    	TransformerImpl impl = null;
		    	for (int c = extensionStack.size() - 1; c >= 0; c--)	// search innermost extension first
		    	{
		    		XalanExtensionStackEntry entry = extensionStack.get(c);
		    		if (entry.getContext().getTransformer() != impl)
		    		{
		    			// top of a new Xalan stack - display on separate lines
		    			List<SourceLocator> templateStack = entry.getContext().getTransformer().getTemplateCallstack();
		    			String currentSystemId = null;
		    			for (int t = templateStack.size() - 1; t >= 0; t--)
		    			{
		    				SourceLocator elem = templateStack.get(t);
					        if (!equalOrNull(elem.getSystemId(), currentSystemId))
					        {
					            currentSystemId = elem.getSystemId();
					            buf.append("  ");
					            buf.append(currentSystemId != null ? currentSystemId : "call:" + getCallID());
					            buf.append('\n');
					        }
					        buf.append("    ");
					        if (elem instanceof ElemTemplateElement)
					        {
				                buf.append(((ElemTemplateElement)elem).getNodeName());
					        }
			                buf.append(" at line ");
			                buf.append(elem.getLineNumber());
					        buf.append('\n');
		    			}
	
			        	// Get current XML node if known
			        	int currentNodeHandle = entry.getContext().getTransformer().getCurrentNode();
			        	SourceLocator currentNodeLocator = entry.getContext().getTransformer().getContextNodeList().getDTM(currentNodeHandle).getSourceLocatorFor(currentNodeHandle);
				        if (currentNodeLocator != null)
				        {
		    		        buf.append("  (Current node = ");
		    		        buf.append(currentNodeLocator);
		    		        buf.append(")\n");
				        }
		    			
		    			impl = entry.getContext().getTransformer();
		    		}
		    	}
	        }
        }
        return buf.toString();
    }

    /**
     * Attaches the XSL template stack text to the exception; errors while building it are only
     * logged.
     */
    protected void fillInStackTrace(
        SolutionsTransformerException ex
        )
    {
        try
        {
            ex.setTemplateStackTrace(getXslStack());
        }
        catch (Exception ex2)
        {
            Logger.log(ex2);
        }
    }

    /**
     * True when both are null or both are equal strings.
     */
    private static boolean equalOrNull(
        String val1,
        String val2
        )
    {
        if (val1 != null && val2 != null)
        {
            return val1.equals(val2);
        }
        else
        {
            return val1 == val2;	// both null
        }
    }

    /**
     * Add an attribute to xsl:output to trigger treating this as a "string property",
     * using the attribute name as the property name.
     * @param attributeName attribute to trigger string handling, e.g. "indent"
     */
    public static void addOutputPropertyAttribute(
    	String attributeName
    	)
    {
    	// The attribute name doubles as the property name.
    	XalanBaseExtension.addOutputPropertyAttribute(attributeName, attributeName);
    }

    /**
     * Add an attribute to xsl:output to trigger treating this as a "string property".
     * @param attributeName attribute to trigger string handling
     * @param propertyName full name of output property
     */
    public static void addOutputPropertyAttribute(
    	String attributeName,
    	String propertyName
    	)
	{
		XalanBaseExtension.addOutputPropertyAttribute(attributeName, propertyName);
	}

    /**
     * Compiled templates plus every file resolved while compiling them, replayed by touchFiles on
     * cache hits so test capture still records includes.
     */
    private static class TemplatesAndReferences
    {
    	private Templates templates;
    	private List<String> fileNames = new ArrayList<String>();	// file names which need touching to get saved in test capture (fileResolver.fromFile())
    	
		private Templates getTemplates()
		{
			return templates;
		}
		private void setTemplates(Templates templates)
		{
			this.templates = templates;
		}
		private void addFileName(String fileName)
		{
			fileNames.add(fileName);
		}
		/**
		 * Touch all files mentioned in compilation of Templates.
		 */
		private void touchFiles(
			XslUtils xslUtils
			)
			throws FileNotFoundException
		{
			for (String fileName: fileNames)
			{
				xslUtils.touchFile(fileName);
			}
		}
    }

    private static class XalanExtensionStackEntry
    {
    	/**
    	 * The context gives access to the running transformer; the extension is kept alongside it.
    	 */
    	private XSLProcessorContext context;
		private XalanBaseExtension extension;
    	
    	private XalanExtensionStackEntry(
    		XSLProcessorContext context,
    		XalanBaseExtension extension
    		)
    	{
    		this.context = context;
    		this.extension = extension;
    	}
    	
		private XSLProcessorContext getContext()
		{
			return context;
		}
		private XalanBaseExtension getExtension()
		{
			return extension;
		}
    }

    /**
     * Attaches Xalan trace listeners by casting to TransformerImpl, which holds because
     * transformers come from Xalan's factory.
     */
    private static class Tracing
    {
	    private static PrintWriter addTraceListener(
	        PrintWriter pw,
	        Transformer transformer
	        )
	    {
	        PrintTraceListener ptl = new PrintTraceListener(pw);
	        // Turns on all four trace categories of the print listener.
	        ptl.m_traceElements = true;
	        ptl.m_traceGeneration = true;
	        ptl.m_traceSelection = true;
	        ptl.m_traceTemplates = true;
	        addTraceListener(transformer, ptl);
	        return pw;
	    }

		private static void addTraceListener(
			Transformer transformer,
			TraceListener ptl
			)
		{
			TraceManager trMgr = ((TransformerImpl)transformer).getTraceManager();
			try
			{
				// A refused listener is only logged, and the transform runs without it.
				trMgr.addTraceListener(ptl);
			}
			catch (TooManyListenersException ex1)
			{
			    Logger.log(ex1);
			}
		}
    }

    /**
     * Assumes the clipboard holds text; other content raises UnsupportedFlavorException.
     */
    private static String getClipboardString()
    throws IOException, UnsupportedFlavorException
{
	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	Transferable transferable = clipboard.getContents(null);
	return (String)transferable.getTransferData(DataFlavor.stringFlavor);
}

private static String removeBlankLines(String data)
{
	// Splitting on CR and LF drops empty lines, whitespace-only lines are skipped, and the rest
	// are joined with "\n". Example: "a\r\n\r\n  \nb" gives "a\nb".
	StringTokenizer tokenizer = new StringTokenizer(data, "\n\r");
	StringBuilder buf = new StringBuilder(data.length());
	while (tokenizer.hasMoreTokens())
	{
		String tok = tokenizer.nextToken();
		if (tok.trim().length() > 0)
		{
			if (buf.length() > 0)
			{
				buf.append('\n');
			}
			buf.append(tok);
		}
	}
	return buf.toString();
}

private static void putToClipboard(String data)
{
	// Replaces the system clipboard contents with the text, with no ownership callback.
	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	Transferable transferable = new StringSelection(data);
	clipboard.setContents(transferable, null);
}

    /**
     * Manual test:  apply XSL to XML to obtain XML output.
     */
    public static void main(
        String[] args
        )
        throws Exception
    {
    	// Needs the XSL file and either an XML file or a "-clip..." flag; an optional third
    	// argument is the debug level.
    	if (args.length < 2)
    	{
            System.err.println("java " + XslUtils.class.getName() + " xslFile xmlFile/-clipboard [dbLevel]");
            return;
    	}
    	String xslFile = args[0];
    	String xmlFile = args[1];
        int dbLevel = -1;
        if (args.length > 2)
        {
        	// A non-numeric debug level throws NumberFormatException before any work is done.
        	dbLevel = Integer.parseInt(args[2]);
        }
        // Null cannot be an int, so this resolves to the public constructor with no parameters,
        // calling function or parent debug.
        XslUtils xsl = new XslUtils(null, null, null, dbLevel);
        String xml;
        boolean clipboard = false;
        // Any argument starting with "-clip", in any case, reads the input XML from the clipboard.
        if (xmlFile.toLowerCase().startsWith("-clip"))
        {
        	clipboard = true;
        	xml = XslUtils.getClipboardString();
        }
        else
        {
        	// The XML file is read as UTF-8.
        	xml = FileUtils.read(new File(xmlFile), "UTF-8");
        }
        Writer outWriter = null;	// avoid error message if complete failure before transform
        try
        {
            // Log output goes to standard error, keeping standard output for the result.
            outWriter = new DecodingWriter(new OutputStreamWriter(System.err));
            Logger.setWriter(outWriter);
	        String result = xsl.transform(xml, xslFile);
	        if (clipboard)
	        {
	        	// In clipboard mode, blank lines are removed before the result is placed back on
	        	// the clipboard.
	        	result = XslUtils.removeBlankLines(result);
	        	XslUtils.putToClipboard(result);
	        }
	        System.out.println(result);
        }
        finally
        {
        	if (outWriter != null)
        	{
        		outWriter.flush();
        	}
        	if (clipboard)
        	{
            	System.exit(0);	// clipboard access starts AWT threads which keep the JVM running
        	}
        }
    }
}
