package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for network functions that forwards to XslUtils implementation.
 *
 */
public class XalanNetExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanNetExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object hostname(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards hostname to the XslUtils implementation.
		return xalanExtension(IMPL_CLASS, "hostname", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object ipaddress(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards ipaddress by name.
		return xalanExtension(IMPL_CLASS, "ipaddress", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object isreachable(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards isreachable unchanged.
		return xalanExtension(IMPL_CLASS, "isreachable", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object scanaddresses(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Forwards scanaddresses; it fails if xsl-utils is absent.
		return xalanExtension(IMPL_CLASS, "scanaddresses", context, extElem);
	}

}
