/*
 * Routes six allocation extension elements to the XslUtilsInterface object stored in the
 * transformer parameter xsl-utils. Each handler passes IMPL_CLASS and its own name to the
 * inherited xalanExtension and returns the delegate's result unchanged. If that parameter is
 * missing, every handler throws a TransformerException located at the extension element.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for allocation functions that forwards to XslUtils implementation.
 *
 */
public class XalanAllocationExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanAllocationExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object allocate(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Xalan picks this handler by element name, but the delegate sees only the literal passed
		// here.
		return xalanExtension(IMPL_CLASS, "allocate", context, extElem);
	}
	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object availablevalues(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "availablevalues", context, extElem);
	}
	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object rejectvalue(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// The handler reads nothing from context or extElem itself; both are passed on untouched.
		return xalanExtension(IMPL_CLASS, "rejectvalue", context, extElem);
	}
	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object usedvalues(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "usedvalues", context, extElem);
	}
	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object tryvalue(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "tryvalue", context, extElem);
	}
	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object value(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// When no xsl-utils parameter is set, this throws a TransformerException located at
		// extElem instead of returning.
		return xalanExtension(IMPL_CLASS, "value", context, extElem);
	}

}
