package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Terminate the script with an exception.
 * Fail value &lt;message&gt;&lt;element&gt;&lt;/message&gt;
 */
public class Fail extends ActionStep {

    /** This TextSubstitutionValue object formats the error message this
     * element will use in its exception */
    private TextSubstitutionValue message;

    /** This is the value of the ID attribute, to be used as the exception ID.
     * Defaults to -1 */
    private int id = -1;

    /** The name of the exception class for the thrown exception.
     * Defaults to null, in which case a SolutionsTelnetException 
     * will be thrown.
     */
    private String className;

    /** Used in case the exception class is overridden with a
     * user-supplied class */
    private Constructor<Throwable> exceptionConstructor;

    /**
     * The value of the "resumable" attribute for SolutionTelnetExceptions. 
     * The value default means to use whatever default value is defined in
     * SolutionsTelnetException or come up with a different value based on
     * the exception id.  Otherwise, this should have the values true or
     * false.
     */
    private String resumable = "default";

    public Fail(ScriptElement scriptElement, Action action, Element element) throws XmlParseException {
	super(scriptElement, action, element);
        String attValue = element.getAttribute("id");
        if (attValue != null && attValue.trim().length() > 0) {
            try {
                // Non-numeric ids fail at parse time rather than when the step runs.
                id = Integer.parseInt(attValue);
            } catch (NumberFormatException ex) {
                throw new XmlParseException("Invalid number for id attribute on <"+element.getNodeName()+">: "+attValue, element);
            }
        }

        className = element.getAttribute("class");
        if (className != null && className.trim().length() > 0) {
            // If no package spec, use the core package
            if (className.indexOf('.') < 0) {
                // A bare class name, for example "MyError", becomes
                // com.lanlaria.solution.common.telnet.MyError.
                className = "com.lanlaria.solution.common.telnet."+className;
            }
            Class<Throwable> exceptionClass;
            try {
                exceptionClass = (Class<Throwable>)Class.forName(className);
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                throw new XmlParseException("<"+element.getNodeName()+"> - exception class not found: "+className + "\n\t"+ex.toString() + "\n\tError in action "+getActionName(), element);
            }
            // Only unchecked throwables or SolutionsTelnetException can leave performStep, whose
            // throws clause allows nothing else.
            if (!RuntimeException.class.isAssignableFrom(exceptionClass) && !SolutionsTelnetException.class.isAssignableFrom(exceptionClass) && !Error.class.isAssignableFrom(exceptionClass)) {
                throw new XmlParseException("<"+element.getNodeName()+"> - Invalid exception class: "+className + "\n\tException class should extend RuntimeException" + "\n\tError in action "+getActionName(), element);
            }
            try {
                // The class must offer (int, String, Throwable), matching the call in performStep
                // with id, message and null cause.
                exceptionConstructor = exceptionClass.getConstructor(new Class[] {Integer.TYPE, String.class, Throwable.class});
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
                throw new XmlParseException("<"+element.getNodeName()+"> - Invalid exception class: "+className + "\n\tShould have constructor (int, String, Throwable)" + ex.toString() + "\n\tError in action "+getActionName(), element);
            }
        }

        // Set up the "resumable" value

	this.resumable = element.getAttribute("resumable");
	// A blank, missing or "default" value keeps the exception's own resumable rule.
	if (this.resumable == null || this.resumable.trim().length() == 0 || "default".equalsIgnoreCase(this.resumable)) {
	    this.resumable = "default";
	} else {
	    // Any explicit value is normalised to the strings "true" or "false".
	    this.resumable = XmlUtils.isTrue(this.resumable, false) ? "true" : "false";
	}

	// An explicit resumable needs a SolutionsTelnetException, since only that type receives
	// setResumable.
	if (! "default".equals(this.resumable) && exceptionConstructor != null && ! SolutionsTelnetException.class.isAssignableFrom(exceptionConstructor.getDeclaringClass())) {
	    throw new XmlParseException("<"+element.getNodeName()+"> - Invalid exception class for resumable value: "+className + "\n\tException class should extend SolutionsTelnetException" + "\n\tError in action "+getActionName(), element);
	}

        message = new TextSubstitutionNode(scriptElement, element);
    }

    /**
     * The step's defaults for valid and invalid outcomes; Fail is on by default only for invalid
     * ones.
     */
    public boolean defaultOnValid() { return false; }

    public boolean defaultOnInvalid() { return true; }

    protected void validate(Script script) throws XmlParseException { }

    protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse) throws SolutionsTelnetException, NoWaitException {
	// The message is built before the exception so substitutions use the current state.
	String messageString = message.getText(telnet, additionalProperties);

        Object failException;
        if (className == null || className.trim().length() == 0) {
            failException = new SolutionsTelnetException(id, messageString, null);
        } else {
            // Build the exception
            try {
                // Any failure building the custom exception is turned into a
                // SolutionsTelnetException instead.
                failException = exceptionConstructor.newInstance(new Object[] {new Integer(id), messageString, null});
            } catch (InvocationTargetException ex) {
                throw new SolutionsTelnetException("<fail> Unable to construct exception class \""+className + "\" - "+ex.getTargetException().toString());
            } catch (Exception ex) {
                throw new SolutionsTelnetException("<fail> Unable to construct exception class \""+className + "\" - "+ex.toString());
            }
        }

        if (failException instanceof RuntimeException) {
            throw (RuntimeException)failException;
        } else if (failException instanceof SolutionsTelnetException) {

	   ((SolutionsTelnetException)failException).setResumable(this.resumable);

	    throw (SolutionsTelnetException)failException;
        } else if (failException instanceof Error) {
            throw (Error)failException;
        } else {
            throw new IllegalStateException("<fail> Invalid exception class \""+className + "\"" + "\n\n"+failException.toString());
        }
    }
}
