package com.lanlaria.solution.common.xsl;

import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.common.testing.TestCaseSourceLocator;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * A TransformerException thrown from within Solutions client code, which can
 * capture the XSL stack trace and the failure location and prints both
 * along with the java stack trace.
 */
public class SolutionsTransformerException extends TransformerException
{
    /**
     * Only these exact class names can be rebuilt from a test case. Subclasses and other
     * exceptions are refused.
     */
    private static List<String> SUPPORTED_REQUEST_FAILURE_CLASSES = Arrays.asList(SolutionsTransformerException.class.getName(), TransformerException.class.getName());

    private String locationString;

    private String templateStackTrace;

    public SolutionsTransformerException(XslUtils xslUtils, String message, SourceLocator locator) {
        super(message, locator);
        init(xslUtils, null);
    }
    
    public SolutionsTransformerException(XslUtils xslUtils, String message, SourceLocator locator, Throwable e) {
        // Unless a message is given, the wrapped exception's toString becomes the message. A null
        // e with a null message throws NullPointerException.
        super(message != null ? message : e.toString(), locator, rationalizedStack(e));
        init(xslUtils, e);
    }
    
    public SolutionsTransformerException(XslUtils xslUtils, SourceLocator locator, Throwable e) {
        super(e.toString(), locator, rationalizedStack(e));
        init(xslUtils, e);
    }

    private void init(XslUtils xslUtils, Throwable e) {
        // If we are wrapping another Transformer Exception, see if it already has
        // an xsl stack trace attached...
        if (e != null && e instanceof SolutionsTransformerException) {
            SolutionsTransformerException ste = (SolutionsTransformerException)e;
            if (ste.getTemplateStackTrace() != null) {
                setTemplateStackTrace(ste.getTemplateStackTrace());
                setLocationString(ste.getLocationString());
            }
        }

        // If we are wrapping another TransformerException, get the location
        if (e != null && e instanceof TransformerException && getLocator() == null)
            setLocator(((TransformerException)e).getLocator());

        // If the stack trace isn't already there, try to add it
        if (xslUtils != null && getTemplateStackTrace() == null)
            xslUtils.fillInStackTrace(this);

        // And the location
        if (xslUtils != null && getLocationString() == null)
            setLocationString(xslUtils.extractLocation(this));
    }

    /**
     * @return Returns the template stack trace.
     */
    public String getTemplateStackTrace() {
        return templateStackTrace;
    }
    
    /**
     * @return Returns the location.
     */
    public String getLocationString() {
        return locationString;
    }

    /**
     * @param location The location to set.
     */
    private void setLocationString(String location) {
        this.locationString = location;
    }

    /**
     * @param xslStackTrace The template stack trace to set.
     */
    void setTemplateStackTrace(String xslStackTrace) {
        this.templateStackTrace = xslStackTrace;
    }

    /**
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream s) {
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        s.println(sw);
    }

    /**
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter pw) {
        // First the java stack
        super.printStackTrace(pw);

        // Then a little line showing the Xml file and location
        if (getLocationString() != null)
            pw.println("Failure at: " + getLocationString());

        // Then the xsl stack
        if (templateStackTrace != null) {
            pw.println("XSL Stack: ");
            pw.println(templateStackTrace);
        }

        pw.flush();
    }

    /**
     * Recreate an exception when playing a test case whose request failed with a transformer exception.
     * This includes as much detail as possible.
     */
    public static TransformerException recreateTestCaseFailure(TestCaseRequestFailureException ex, XslUtils xslUtils,
                                                               SourceLocator locator)
            throws SolutionsTransformerException
    {
        ObjectTreeNode failureNode = ex.getFailureNode();
        String message = XmlUtils.getChildNode(failureNode, "message").getBodyText();
        String className = XmlUtils.getChildNode(failureNode, "exception-class").getBodyText();
        // An unsupported class is thrown rather than returned, so that failure cannot be mistaken
        // for the replayed one.
        if (!SUPPORTED_REQUEST_FAILURE_CLASSES.contains(className)) {
            throw new SolutionsTransformerException(xslUtils,
                                                    "Failed to reconstruct test case request failure - unsupported exception class: \n" +
                                                    className + ": " + message, locator);
        }
        SourceLocator sourceLocator = new TestCaseSourceLocator(failureNode);
        if (TransformerException.class.getName().equals(className)) {
            // A plain TransformerException is rebuilt as that type, so replay gives the same
            // exception class as the recording.
            return new TransformerException(message, sourceLocator);
        }
        else {
            return new SolutionsTransformerException(xslUtils, message, sourceLocator);
        }
    }
    
    /**
     * Skips wrapper layers whose message is just the wrapped exception's toString, so the cause
     * chain does not repeat the same text. Self-references stop the recursion.
     */
    private static Throwable rationalizedStack(Throwable e) {
        if (e instanceof TransformerException) {
            Throwable containedException = ((TransformerException)e).getException();
            if (containedException != null && containedException != e &&
                    e.getMessage() != null && e.getMessage().equals(containedException.toString()))
                return rationalizedStack(containedException);
        }
        return e;
    }
}
