package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for IMS functions that forwards to XslUtils implementation.
 *
 */
public class XalanIMSExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanIMSExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object set_attribute_value(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Underscored names are forwarded verbatim, so the implementation must use the same
		// spelling.
		return xalanExtension(IMPL_CLASS, "set_attribute_value", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object get_attribute_value(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards get_attribute_value unchanged.
		return xalanExtension(IMPL_CLASS, "get_attribute_value", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object lock_object(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards lock_object under this class's IMPL_CLASS.
		return xalanExtension(IMPL_CLASS, "lock_object", context, extElem);
	}

}
