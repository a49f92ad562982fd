/*
 * Implements Xalan extension elements that a stylesheet calls to read and write transform or
 * resource parameters, log, debug, fail, format the time, run nested transforms, capture content,
 * pause and convert Base64. Each element reads its attributes through the base class helpers and
 * delegates the real work to the object returned by getXslUtils(). The transform element builds a
 * Source from a file, a single selected node or the evaluated body, then either streams the nested
 * result into the current result tree or returns it through asOutput. The pause element shares
 * pauseStart and pauseLength with checkProgress and checkStatus under pauseLock, and stop()
 * notifies that lock to end an allowed pause early.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.common.util.Base64Coder;
import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xalan extension elements for parameters, logging, time, nested transforms,
 * capturing, pausing and Base64 conversion.
 */
public class XalanUtilsExtension extends XalanBaseExtension {
    /**
     * NAME and SPECIAL are attribute names used both when reading attributes and when building
     * validation messages, so renaming one changes both the accepted attribute and the error text.
     */
    public static final String NAME = "name";
    public static final String SPECIAL = "special";
    public static final String DEBUG = "debug";
    
    // This lock is here to give Paused sections a place to 
    // sleep until interrupted by stop() or wake-up.
    private final Object pauseLock = new Object();
    /**
     * A value of -1 means no pause is waiting; it is set and reset only inside
     * synchronized(pauseLock), and the progress and status checks test for a value above zero.
     */
    private long pauseStart = -1;
    /**
     * Length in milliseconds of the current wait; checkProgress divides by it to get a percentage.
     */
    private long pauseLength = -1;

	public XalanUtilsExtension(XslUtils xslUtils) {
        super(xslUtils);
	}	
	
	/**
     * Return parameter values see {@link #param(XSLProcessorContext, ElemExtensionCall)}
     */
    public Object param(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException 
    {
        String resourceName = getStringAttribute(context, extElem, "resource");
        String paramName = getStringAttribute(context, extElem, NAME);
        String specialName = getStringAttribute(context, extElem, SPECIAL);
        String returnType = getStringAttribute(context, extElem, "return-type", "object");
        String output =  getStringAttribute(context, extElem, "output", "text");
        
        // Validation runs before any lookup, so a bad attribute combination fails even when the
        // parameter exists.
        validateParam(extElem, resourceName, paramName, specialName);
        
        Object result;
        
        try {
            // A resource attribute that is present but blank passes validation as resource mode
            // yet falls through here to a plain transform parameter lookup.
            if (resourceName != null && resourceName.trim().length() > 0) {
                if (paramName != null) {
                    result = getXslUtils().getResourceParameter(resourceName, paramName);
                } else {
                    // Reached only when name is absent; validateParam has then required a
                    // non-blank special attribute.
                    result = CallUtils.getSpecialResourceParameter(getXslUtils().getResource(resourceName), specialName);
                }
            } else {
                result = getXslUtils().getParameter(paramName);
            }
        } catch (IllegalArgumentException ex) {
            // If parameter is not defined, check for default value from attribute:
            if (!hasAttribute(context, extElem, "default"))
                throw new SolutionsTransformerException(getXslUtils(), ex.getMessage(), extElem, ex);
            
            // Only an IllegalArgumentException from the lookup triggers the default, and the
            // default is always returned as a String, whatever type the parameter would have had.
            result = getStringAttribute(context, extElem, "default");
        }
        
        // The return type is matched by lower-cased prefix, so "BOOLEAN", "bool" and "boolx" all
        // give a Boolean, and "Object" or "obj" give the raw value; anything else falls through to
        // the error below.
        returnType = returnType.toLowerCase();
        
        if (returnType.startsWith("bool")) {
            // The result, whether looked up or defaulted, is reduced with CallUtils.isTrue.
            return new Boolean(CallUtils.isTrue(result));
        }
        
        if (returnType.startsWith("obj")) {
            // For a non-text output, a String result is converted with asOutput().
            if (!"text".equalsIgnoreCase(output) && result != null) {
            	// Only String values can take a non-text output; any other type fails with a
            	// message naming its actual class and value.
            	if (!(result instanceof String))
            		throw new SolutionsTransformerException(getXslUtils(), new StringBuilder().append("<").append(extElem.getTagName()).append(" ").append("output").append("=\"").append(output).append("\"> - expecting ").append(String.class.getSimpleName()).append(" parameter type, found ").append(result.getClass().getName()).append(": ").append(result).toString(), extElem);
                return asOutput(context, extElem, (String)result, "text");
            }
            
			return result;
        }
        
        throw new SolutionsTransformerException(getXslUtils(), new StringBuilder().append("<").append(extElem.getTagName()).append(" ").append("return-type").append("=\"").append(returnType).append("\"> - invalid return type.  Valid values = boolean, ").append("object").toString(), extElem);
    }
    
    /**
     * Enforces the attribute rules: when a resource attribute is present, even blank, exactly one
     * of name or special must be non-blank; without a resource, name is required and special is
     * forbidden. For example resource="r" name="a" special="b" fails, as does resource="r" with
     * neither.
     */
    private void validateParam(ElemExtensionCall extElem, String resourceName, String paramName, String specialName) 
            throws SolutionsTransformerException 
    {
        if (resourceName != null) {
            if (paramName != null && paramName.trim().length() > 0) {
                if (specialName != null && specialName.trim().length() > 0) {
                    throw nameOrSpecialException(extElem, resourceName);
                }
            } else {
                if (specialName == null || specialName.trim().length() == 0) 
                    throw nameOrSpecialException(extElem, resourceName);
            }
        } else {
            if (paramName == null || paramName.trim().length() == 0)
                throw new SolutionsTransformerException(getXslUtils(), new StringBuilder().append("<").append(extElem.getTagName()).append("\"> - \"").append(NAME).append("\" attribute must be specified.").toString(), extElem);
            
            if (specialName != null && specialName.trim().length() > 0)
                throw new SolutionsTransformerException(getXslUtils(), new StringBuilder().append("<").append(extElem.getTagName()).append("\"> - \"").append(SPECIAL).append("\" attribute only valid if \"").append("resource").append("\" attribute specified.").toString(), extElem);
        }
    }

    /**
     * Builds the shared error for both resource cases, where name and special are both given or
     * both missing.
     */
    private SolutionsTransformerException nameOrSpecialException(ElemExtensionCall extElem, String resourceName) {
        return new SolutionsTransformerException(getXslUtils(), new StringBuilder().append("<").append(extElem.getTagName()).append(" ").append("resource").append("=\"").append(resourceName).append("\"> - one of \"").append(NAME).append("\" or \"").append(SPECIAL).append("\" attribute should be specified.").toString(), extElem);
    }

    /**
     * set parameter values see {@link #setparam(XSLProcessorContext, ElemExtensionCall)}
     */
    public void setparam(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException 
    {
        String paramName = getStringAttribute(context, extElem, NAME);
        String resourceName = getStringAttribute(context, extElem, "resource");
        // Convert empty resource param to null
        if (resourceName != null && resourceName.trim().length() == 0)
            resourceName = null;
            
        String specialName = getStringAttribute(context, extElem, SPECIAL);
        // The type defaults to the String class name and is passed, together with the body text,
        // to the parameter setter.
        String type = getStringAttribute(context, extElem, "type", String.class.getName());
        boolean debug = getBooleanAttribute(context, extElem, DEBUG, false);
        
        validateParam(extElem, resourceName, paramName, specialName);
        
        // The value is evaluated as text before the debug line and the store, so the logged value
        // is exactly what gets set.
        String content = evaluateBodyOrSelect(context, extElem, "text");
        
        // With debug on, a level 5 line such as "<tag>: res/p = value" is written; the resource
        // prefix is present only in resource mode, and special is shown when name is absent.
        if (debug) {
            StringBuilder buf = new StringBuilder();
            buf.append('<').append(extElem.getTagName()).append(">: ");
            if (resourceName != null)
                buf.append(resourceName).append('/');
                
            if (paramName != null)
                buf.append(paramName);
            else
                buf.append(specialName);
                
            buf.append(" = ").append(content);
            
            debug(buf.toString(), 5);
        }
        
        if (resourceName != null) {
            if (paramName != null) {
                getXslUtils().setResourceParameter(resourceName, paramName, type, content);
            } else {
                CallUtils.setSpecialResourceParameter(getXslUtils().getResource(resourceName), specialName, content);
            }
        } else {
            getXslUtils().setParameter(paramName, type, content);
        }
    }
    
    /**
     * Return transformation call ID see {@link #callid(XSLProcessorContext, ElemExtensionCall)}
     */
    public int callid(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException 
    {        
        return getXslUtils().getCallID();
    }
    /**
     * Return true if transformation stopped see {@link #stopped(XSLProcessorContext, ElemExtensionCall)}
     */
    public boolean stopped(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException 
    {        
        return getXslUtils().stopped();
    }

    /**
     * Fail the transform
     */
    public void fail(XSLProcessorContext context, ElemExtensionCall extElem)
    throws TransformerException {        
        // The failure message is the text of the body or select expression, and the exception
        // carries the extension element.
        throw new SolutionsTransformerException(getXslUtils(), evaluateBodyOrSelect(context, extElem, "text"), extElem);
    }
    
    /**
     * log information
     */
    public void log(XSLProcessorContext context, ElemExtensionCall extElem)
    throws TransformerException {        
        Logger.log(evaluateBodyOrSelect(context, extElem, "text"));
    }
    
    /**
     * Add a debug entry at the given level
     */
    public void debug(XSLProcessorContext context, ElemExtensionCall extElem)
        throws TransformerException {
    	// Messages go out at level 5 unless the level attribute says otherwise.
    	int level = getIntAttribute(context, extElem, "level", 5);
        debug(evaluateBodyOrSelect(context, extElem, "text"), level);
    }
    
    /**
     * Current time (or the millis attribute), formatted if a format is given, otherwise in milliseconds.
     */
    public String time(XSLProcessorContext context, ElemExtensionCall extElem)
        throws TransformerException {
    	long millis = System.currentTimeMillis();
    	String timeZone = getStringAttribute(context, extElem, "time-zone");
    	// The current time is read first so that it serves as the default when no millis attribute
    	// is given.
    	millis = getLongAttribute(context, extElem, "millis", millis);
    	String formatString = getStringAttribute(context, extElem, "format");

    	// Without a non-blank format the result is the epoch milliseconds as a decimal string, so
    	// millis="1500" returns "1500"; a time zone is applied only together with a format, and
    	// otherwise SimpleDateFormat uses the JVM default zone.
    	if (formatString != null && formatString.trim().length() > 0) {
    		SimpleDateFormat format = new SimpleDateFormat(formatString);
    		if (timeZone != null && timeZone.trim().length() > 0)
    			format.setTimeZone(TimeZone.getTimeZone(timeZone));
    		return format.format(new Date(millis));
    	} else {
    		return String.valueOf(millis);
    	}
    	
    }
    
    /**
     * Execute a reusable transform from within the current transform
     */
    public Object transform(XSLProcessorContext context, ElemExtensionCall extElem)
        throws TransformerException {

    	String method = "xml";
        String href = getMandatoryStringAttribute(context, extElem, "href");
        // The href attribute may name several stylesheets; the split parts are passed as an array
        // to transformInternal.
        String[] hrefs = StringUtils.split(href, ",;:");
        String captureName = getStringAttribute(context, extElem, "capture");
        String fileName = getStringAttribute(context, extElem, "file");
        // This timestamp measures the source evaluation and is reset before the nested transform
        // so that each phase is timed on its own.
        long before = System.currentTimeMillis();

        Source source;
        
        // The source is chosen by priority: a non-blank file attribute wins and the body is
        // ignored, then a select attribute, then the body.
        if (fileName != null && fileName.trim().length() > 0) {
            File file = new File(fileName);
            
            // If file name specified, get file as document.  Body is ignored.
            // Capture the file, if needed:
            if (captureName != null && captureName.trim().length() > 0) {
                TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
                // File capture happens only when a test case generator is present; otherwise the
                // capture attribute is silently ignored for files.
                if (testCaseGenerator != null) {
                    try {
                        testCaseGenerator.save(uniqueName(captureName), file, false);
                    } catch (IOException ex) {
                        throw new SolutionsTransformerException(getXslUtils(), new StringBuilder().append("<").append(extElem.getTagName()).append("> - failed to capture: ").append(fileName).toString(), extElem, ex);
                    }
                }   
            }

            source = new StreamSource(file);
        } else {
	        // Otherwise the source is the single selected node, or else the body of the extension call:
        	if (hasAttribute(context, extElem, "select")) {
				NodeList nodeList = evaluateNodeListAttribute(context, extElem, "select");
				// The select expression must yield exactly one node; zero or two nodes fail with
				// the count in the message.
				if (nodeList.getLength() != 1)
					throw new SolutionsTransformerException(getXslUtils(), "Expecting single node for select attribute, found " + nodeList.getLength(), extElem);
				source = new DOMSource(nodeList.item(0));

				// Capture is rejected for select sources with an UnsupportedOperationException
				// rather than a transformer exception.
				if (captureName != null && captureName.trim().length() > 0)
					throw new UnsupportedOperationException(new StringBuilder().append("<").append(extElem.getTagName()).append(" ").append("capture").append("=\"").append(captureName).append("\"> not currently supported for ").append("select").append(" attribute").toString());
	        } else {
	            // The body is serialized to an XML string and re-read through a StringReader, so
	            // the nested transform parses it again.
	            String content = evaluateBodyAsString(context, extElem, "xml");
	    	    debug("evaluateBodyOrSelect: " + (System.currentTimeMillis() - before) + "ms", 5);

	    	    if (captureName != null && captureName.trim().length() > 0) {
	    	        capture(captureName, "xml", content, extElem);
	    	    }
	            source = new StreamSource(new StringReader(content));
	        }
        }
    	
        before = System.currentTimeMillis();
        
        // XSL transforms can either return text, or modify the XML result tree.  The following code handles both cases.
        String output = getStringAttribute(context, extElem, "output", "xml");
        boolean allowResultTree = getAllowResultTree(context, extElem);
        Object result;
        
        // Only when output is "xml" and the result tree is allowed do the nested results go as SAX
        // events to the caller, and the method returns null; every other case buffers the output
        // in a StringWriter and converts it with asOutput using the output attribute.
        if ("xml".equalsIgnoreCase(output) && allowResultTree) {
    	    // bypass-return discards the output instead of writing it to the result tree.
    	    boolean bypassReturn = getBooleanAttribute(context, extElem, "bypass-return", false);
        	ContentHandler contentHandler;

        	if (bypassReturn)
        		// A handler that ignores all events.
        		contentHandler = new DefaultHandler();
        	else {
        	    TransformerImpl transf = context.getTransformer();
        		// Writing to the outer transformer's result tree handler places the nested output
        		// directly at the current position of the calling stylesheet.
        		contentHandler = transf.getResultTreeHandler();
        	}
        	
            getXslUtils().transformInternal(source, hrefs, null, new SAXResult(contentHandler), null);
            debug("<" + extElem.getTagName() + "> transformInternal: " + (System.currentTimeMillis() - before) + "ms", 5);
            result = null;
        } else {
        	StringWriter sw = new StringWriter();
            getXslUtils().transformInternal(source, hrefs, null, new StreamResult(sw), null);
            debug("<" + extElem.getTagName() + "> transformInternal: " + (System.currentTimeMillis() - before) + "ms", 5);
            result = asOutput(context, extElem, sw.toString(), output);
        }
        
        return result;
    }

    public Object capture(XSLProcessorContext context, ElemExtensionCall extElem)
        throws TransformerException {

        final String CAPTURE = "capture";
        // The name defaults to "capture", and the output method defaults to xml.
        String name = getStringAttribute(context, extElem, NAME, CAPTURE);
        String method = getOutputMethod(context, extElem, "xml");
	    TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
	    
	    // If no capturing is needed, then we don't have to evaluate select:
	    if (testCaseGenerator == null && hasAttribute(context, extElem, "select")) {
    	    boolean bypassReturn = getBooleanAttribute(context, extElem, "bypass-return", false);
    	    if (bypassReturn) 
    	        return "";
    	    
    	    evaluateBody(context, extElem);
	    	return null;
	    }
	    
        // In every other case the content is evaluated, handed to the capture helper, and returned
        // through asOutput with the same method.
        String content = evaluateBodyOrSelect(context, extElem, method);
        capture(name, method, content, extElem);
        
        return asOutput(context, extElem, content, method);
    }
    
    public void pause(XSLProcessorContext context, ElemExtensionCall extElem)
    throws TransformerException {        
    	// Negative values are rejected, while zero is accepted and returns at once without
    	// waiting.
    	long millis = getLongAttribute(context, extElem, "millis");
    	if (millis < 0)
    		throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() + " millis=\"" + millis + "\"> - Value must be positive", extElem);

    	// Tell the stop() method it can try and interrupt the sleep operation if that's ok with the caller:
	    boolean allowStop = getBooleanAttribute(context, extElem, "allow-stop", true);
	    
	    // Progress is registered before waiting so that checkProgress and checkStatus can report
	    // on this step while it sleeps.
	    setProgress(context, extElem);
	    debug("<" + extElem.getTagName() + "> - sleeping " + millis + "ms...", 5);
        try {
    	    if (allowStop) {
    	        // Wait on pauseLock so that stop() can wake the pause up.
    	        if (!getXslUtils().stopped()) {
	    	        synchronized(pauseLock) {
	    	            // The fields are set while holding the lock, and wait() releases it, so
	    	            // checkProgress, checkStatus and stop() can take the lock during the
	    	            // pause.
	    	            pauseLength = millis;
	    	            pauseStart = System.currentTimeMillis();
	    	            try {
	    	                // wait(0) would wait until notified, so a zero pause does not wait at all
	    	                if (millis > 0)
	    	                    pauseLock.wait(millis);
	    	            } finally {
	    	                // The finally block resets the fields even if the wait is interrupted,
	    	                // so the progress and status checks stop reporting once the pause
	    	                // ends.
	    	                pauseStart = -1;
	    	                pauseLength = -1;
	    	        	}
	    	        }
    	            
    	            // A stopped state after waking tells an early stop apart from a normal
    	            // timeout, and it is logged at level 3.
    	            if (getXslUtils().stopped())
    	                debug("<" + extElem.getTagName() + "> - interrupted by stop()", 3);
    	        }
    	    } else {
                // Without allow-stop, Thread.sleep is used and stop() cannot cut the pause short.
                Thread.sleep(millis);
    	    }
        } catch (InterruptedException ex) {
            // An interruption is logged and swallowed, so the pause simply ends early and the
            // transform continues.
            Logger.log(ex);
        }
    }

    @Override
    protected void checkProgress(ProgressStep progressStep) {
        synchronized (pauseLock) {
            if (pauseStart > 0) {
                long waited = System.currentTimeMillis() - pauseStart;
                // Cap the progress at 100%.
                if (waited > pauseLength) {
                    waited = pauseLength;
                }
                // Progress is the waited share of pauseLength, capped at it above; for a 4000 ms
                // pause, 1000 ms elapsed gives 1000*100/4000 = 25, and anything past 4000 ms gives
                // 100.
                progressStep.setRelativeProgress((int) (waited * 100 / pauseLength));
            }
        }
    }
    
    @Override
    protected void checkStatus(ProgressStep progressStep) {
        synchronized (pauseLock) {
            if (pauseStart > 0) {
                long waited = System.currentTimeMillis() - pauseStart;
                
                if (progressStep.getTagStatus() != null) {
                    // Elapsed time is shown in whole seconds, so 2500 ms appears as "2s...", and
                    // it is prefixed with "Paused" only when the step has no tag status of its
                    // own.
                    progressStep.appendStatus((waited / 1000) + "s...");
                } else {
                    progressStep.appendStatus("Paused " + (waited / 1000) + "s...");
                }
            }
        }
    }

    @Override
    public void stop() throws TransformerException {
        // notifyAll must be called while holding pauseLock, otherwise Java throws
        // IllegalMonitorStateException; it wakes any pause waiting there before the base stop
        // runs.
        synchronized(pauseLock) {
            pauseLock.notifyAll();
        }
        super.stop();
    }
    
    public String base64decode(XSLProcessorContext context, ElemExtensionCall extElem)
    throws TransformerException {        
    	 try {
    		 	String content = evaluateBodyOrSelect(context, extElem, "text");
             byte[] bytes = Base64Coder.decode(content);
             // The decoded bytes become a String in the encoding chosen by getEncoding.
             return new String(bytes, getEncoding(context, extElem));
    	 } catch (TransformerException ex) {
    		 // Transformer exceptions are rethrown unchanged, while any other failure, such as bad
    		 // Base64 or an unknown encoding, is wrapped by standardException.
    		 throw ex;
         } catch (Exception ex) {
             throw standardException(extElem, ex);
         }
    }

    public String base64encode(XSLProcessorContext context, ElemExtensionCall extElem)
    throws TransformerException {        
    	 try {
 		 	String content = evaluateBodyOrSelect(context, extElem, "text");
         	// Encoding is the inverse step: the text is turned into bytes in the chosen encoding
         	// and then Base64-encoded.
         	byte[] bytes = content.getBytes(getEncoding(context, extElem));
         	return Base64Coder.encode(bytes);
    	 } catch (TransformerException ex) {
    		 throw ex;
         } catch (Exception ex) {
             throw standardException(extElem, ex);
         }
    }
}
