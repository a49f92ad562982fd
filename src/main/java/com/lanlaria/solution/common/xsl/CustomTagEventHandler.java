package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler for some type of event on a custom tag
 */
class CustomTagEventHandler {

    private String handlerXslFile;
    private boolean terminateOnException;
    private CustomTagEventHandler parent;
    private XslUtils xslUtils;
    private CustomTagEvent currentEvent;
	 private Map<String, Object> additionalParameters = null;

    /**
     * A handler for some type of event on a custom tag
     */
    CustomTagEventHandler(String handlerXslFile, boolean terminateOnException) {
        this.handlerXslFile = handlerXslFile;
        this.terminateOnException = terminateOnException;
    }

    /**
     * The parent handler
     */
    public CustomTagEventHandler getParent() {
        return parent;
    }

    /**
     * The parent handler
     */
    public void setParent(CustomTagEventHandler parent) {
        this.parent = parent;
    }

    /**
     * The global context
     */
    public XslUtils getXslUtils() {
        return xslUtils;
    }

    /**
     * The global context
     */
    public void setXslUtils(XslUtils xslUtils) {
        this.xslUtils = xslUtils;
    }

    /**
     * The event being handled, which may be useful to the handler XSL.
     * Null when no event is being handled.
     */
    public CustomTagEvent getCurrentEvent() {
        return currentEvent;
    }

    /**
     * Notify the handler that an event has occurred.
     * @throws TransformerException if the handler fails and terminateOnException is set
     */
    public void customTagEvent(CustomTagEvent e) throws TransformerException {

        // Set the current event so it can be accessed by the handler XSL
        currentEvent = e;
        try {
            // Create a throw-away result in case the handler transform produces
            // SAX events
            Result result = new SAXResult(new DefaultHandler());

            // Execute the handler
            getXslUtils().transformInternal(e.getEventSource(), handlerXslFile, null, result, additionalParameters);
        }
        catch (Exception ex) {
            // The caller's XslUtils field is used directly, so it must be set before any event
            // arrives.
            SolutionsTransformerException ste = new SolutionsTransformerException(xslUtils, null, ex);

            // Throw exception if necessary
            if (terminateOnException)
                throw ste;
            else {
                // When terminateOnException is false, the failure is only logged and the event
                // counts as handled.
                Logger.log("Call ID: " + xslUtils.getCallID() +
                           ": Ignoring exception in event handler " + handlerXslFile + "...");
                Logger.log(ste);
            }
        }
        finally {
            // Cleared in finally, even on failure, so that setAdditionalParameter works again once
            // the handler returns or throws.
            currentEvent = null;
        }
    }
	 
	 /**
	  * Sets a parameter to be passed to the handler on subsequent invocations.
	  * This should be set in the global frame, and can only be set when the event is *not* 
	  * being handled.
	  * @throws IllegalStateException if called while an event is being handled
	  */
	 public void setAdditionalParameter(String name, Object content) {
		 // A non-null current event means a handler is running, so changing parameters now could
		 // alter that running transform.
		 if (getCurrentEvent() != null)
			throw new IllegalStateException("Attempt to set handler parameter \"" + name + "\" during event handler");			 
		 // The map is created lazily, so transformInternal gets null until the first parameter is
		 // set. Setting a name again replaces its earlier value.
		 if (additionalParameters == null)
			 additionalParameters = new HashMap<String, Object>();
		 additionalParameters.put(name, content);
	 }
}
