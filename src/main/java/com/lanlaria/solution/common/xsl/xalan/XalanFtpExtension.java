/*
 * Forwards seven FTP extension elements to the XslUtilsInterface kept in the xsl-utils transformer
 * parameter. Each handler only hands IMPL_CLASS, its name, context and extElem to the inherited
 * xalanExtension. Any connection handling and its required call order live in the delegate, not
 * here. A missing parameter raises a TransformerException located at the calling element.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for FTP functions that forwards to XslUtils implementation.
 *
 */
public class XalanFtpExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanFtpExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object connect(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// The JMS extension's connect passes the same literal; the IMPL_CLASS value is what
		// differs.
		return xalanExtension(IMPL_CLASS, "connect", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object get(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "get", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object put(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "put", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object delete(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Has the same name and literal as the file extension's delete, so IMPL_CLASS is the only
		// distinguishing argument.
		return xalanExtension(IMPL_CLASS, "delete", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object command(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "command", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object dir(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "dir", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object disconnect(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Returns the delegate's result unchanged.
		return xalanExtension(IMPL_CLASS, "disconnect", context, extElem);
	}

}
