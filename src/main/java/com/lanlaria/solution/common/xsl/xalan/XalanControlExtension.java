/*
 * Forwards six control extension elements by name to the XslUtilsInterface held in the xsl-utils
 * transformer parameter, through the inherited xalanExtension. No element body is evaluated here.
 * What happens to nested content, and what object comes back, is decided by the delegate. A
 * transformation run without that parameter fails at the first of these elements.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for control functions that forwards to XslUtils implementation.
 *
 */
public class XalanControlExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanControlExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object trycatch(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Only the literal and IMPL_CLASS tell the delegate which handler is meant, since context
		// and extElem are passed on as they are.
		return xalanExtension(IMPL_CLASS, "trycatch", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object tryblock(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "tryblock", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object catchblock(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Returns whatever the delegate returns, including null, with no conversion.
		return xalanExtension(IMPL_CLASS, "catchblock", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object finallyblock(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "finallyblock", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object exception(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "exception", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object rethrow(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Reaching the delegate requires the xsl-utils parameter; a null value ends here in a
		// TransformerException.
		return xalanExtension(IMPL_CLASS, "rethrow", context, extElem);
	}
}
