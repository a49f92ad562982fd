package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for event functions that forwards to XslUtils implementation.
 *
 */
public class XalanEventExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanEventExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object listen(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards listen by name to XslUtils.
		return xalanExtension(IMPL_CLASS, "listen", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object handlerparam(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards handlerparam under this class's IMPL_CLASS.
		return xalanExtension(IMPL_CLASS, "handlerparam", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object exit(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards exit. It fails if xsl-utils is absent.
		return xalanExtension(IMPL_CLASS, "exit", context, extElem);
	}

}
