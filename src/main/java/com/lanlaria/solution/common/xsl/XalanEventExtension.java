package com.lanlaria.solution.common.xsl;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.NodeList;

/**
 * Xalan extension supporting common (useful) constructs in processing
 * the Notification event file.
 */
public class XalanEventExtension extends XalanBaseExtension {
    //------------------------------------------------------------------------
    // Private constants
    //------------------------------------------------------------------------

    private static final String LISTEN_TAG_NAME = "event:listen";

    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param xslUtils          XslUtils instance related to XSL transformation being executed.
     */
    public XalanEventExtension(XslUtils xslUtils) {
        super(xslUtils);
    }

    /**
     * XSL tag extension for {@value #LISTEN_TAG_NAME}.  Used in notification script
     * to find and process a list of event tags.
     * The tag installs an instance of {@link CustomTagEventHandler} to find and process
     * the event tags.
     * Tag attributes are as follows.
     * <ul>
     * <li> The required {@code handler} attribute has a value equal to the URI or path of the
     *   handler XSL file.
     * <li> The optional {@code terminate-on-exception} attribute specifies
     *   whether to terminate the listener loop on an exception in processing an XML listener file.
     *   The default is {@code false}.
     * </ul>
     * <p> The tag body may contain {@code handlerparam} tags,
     * one for each handler XSL file parameter.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void listen(XSLProcessorContext  context,
                       ElemExtensionCall    extElem) throws TransformerException {
        // Get attributes
        String handler = getMandatoryStringAttribute(context, extElem, "handler");
        // By default an exception while processing one listener file does not end the listener
        // loop.
        boolean terminateOnException = getBooleanAttribute(context, extElem, "terminate-on-exception", false);

        // Install the event handler
        getXslUtils().setCustomTagEventHandler(new CustomTagEventHandler(handler, terminateOnException));

        // The handler is installed before this try, so dropping it in finally always matches the
        // install even if the body fails.
        try {
            // Evaluate the tag body
            evaluateBody(context, extElem);
        }
        finally {
            // Uninstall the event handling process.
            getXslUtils().dropCustomTagEventHandler();
        }
    }

    /**
     * XSL tag extension for {@code handlerparam}.  Specifies
     * a parameter passed to the handler XSL file specified in the {@value #LISTEN_TAG_NAME} tag.
     * <p> Tag attributes are as follows:
     * <ul>
     * <li> {@code name} - the required parameter name
     * <li> {@code select} - an optional XPath expression selecting the value of the parameter
     * </ul>
     * <p> This tag should appear only in the tag body of the {@value #LISTEN_TAG_NAME} tag.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void handlerparam(XSLProcessorContext    context,
                             ElemExtensionCall      extElem) throws TransformerException {
        String name = getMandatoryStringAttribute(context, extElem, "name");

        try {
            // Evaluate the parameter, as a select expression if present, or as
            // the tag body
            NodeList val = evaluateBodyOrSelectAsNodeList(context, extElem);

            // Retrieve the event handler
            CustomTagEventHandler customTagEventHandler = getXslUtils().getCustomTagEventHandler();
            // handlerparam needs the handler installed by an enclosing listen tag.
            if (customTagEventHandler == null) {
                throw new SolutionsTransformerException(getXslUtils(),
                        "<" + extElem.getTagName() + "> - not valid outside <" + LISTEN_TAG_NAME + ">",
                        extElem);
            }

            // Add a parameter
            customTagEventHandler.setAdditionalParameter(name, val);
        }
        catch (TransformerException e) {
            throw e;
        }
        catch (Exception e) {
            throw standardException(extElem, e);
        }

    }

    /**
     * XSL tag extension for {@code exit}.  Used in a handler XSL file to
     * request exit from the event loop of the {@value #LISTEN_TAG_NAME} tag.
     * The {@code set-exit} attribute (default true) is passed on as the exit request
     * of the current event.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void exit(XSLProcessorContext    context,
                     ElemExtensionCall      extElem) throws TransformerException {
        boolean setExit = getBooleanAttribute(context, extElem, "set-exit", true);

        // Retrieve the event extension handler
        CustomTagEventHandler customTagEventHandler = getXslUtils().getCustomTagEventHandler();
        if (customTagEventHandler == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <" + LISTEN_TAG_NAME + ">",
                    extElem);
        }

        CustomTagEvent currentEvent = customTagEventHandler.getCurrentEvent();
        // A handler exists during the listen body, but a current event exists only while a handler
        // XSL file is processing one.
        if (currentEvent == null) {
            // Not in event loop
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <" + LISTEN_TAG_NAME + "> handler XSL file",
                    extElem);
        }
        else {
            // Request exit from event loop
            currentEvent.setExitRequested(setExit);
        }
    }
}
