/*
 * Forwards seven IP address extension elements through the inherited xalanExtension to the
 * XslUtilsInterface held in the xsl-utils transformer parameter. No address parsing or conversion
 * happens here. Each handler passes IMPL_CLASS with its own lowercase name, and the delegate's
 * result is returned as is. Without that parameter, each call throws a TransformerException
 * located at the extension element.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for IP functions that forwards to XslUtils implementation.
 *
 */
public class XalanIpExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanIpExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object findsubnetip(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Neither context nor extElem is read here; any inputs the element carries reach the
		// delegate only through these objects.
		return xalanExtension(IMPL_CLASS, "findsubnetip", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object masktosubnetbitcount(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "masktosubnetbitcount", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object subnetbitcounttomask(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "subnetbitcounttomask", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object iptodecimal(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// The literal is all lowercase like the method name, and it is passed exactly as written.
		return xalanExtension(IMPL_CLASS, "iptodecimal", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object decimaltoip(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "decimaltoip", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object invertmask(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "invertmask", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object contains(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// A null xsl-utils parameter makes this throw a TransformerException instead of reaching
		// the delegate.
		return xalanExtension(IMPL_CLASS, "contains", context, extElem);
	}

}
