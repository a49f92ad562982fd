/*
 * Forwards seven JMS extension elements to the XslUtilsInterface found in the xsl-utils
 * transformer parameter, using the inherited xalanExtension with IMPL_CLASS and the handler's own
 * name. Nothing is held between calls in this class, so any state spanning connect and disconnect
 * belongs to the delegate. A missing parameter fails each call with a TransformerException at the
 * element.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for JMS functions that forwards to XslUtils implementation.
 *
 */
public class XalanJMSExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanJMSExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object connect(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// The FTP extension's connect sends the same literal; only IMPL_CLASS differs.
		return xalanExtension(IMPL_CLASS, "connect", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object context(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Inside this method, the parameter named context is the processor context; the literal
		// "context" only names the delegate handler.
		return xalanExtension(IMPL_CLASS, "context", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object disconnect(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "disconnect", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object message(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "message", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object property(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "property", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object receiveevents(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "receiveevents", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object unsubscribe(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Returns the delegate's object without conversion.
		return xalanExtension(IMPL_CLASS, "unsubscribe", context, extElem);
	}

}
