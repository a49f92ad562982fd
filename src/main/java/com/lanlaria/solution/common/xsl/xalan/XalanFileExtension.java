/*
 * Forwards seven file extension elements to the delegate found under the xsl-utils transformer
 * parameter. Each method passes IMPL_CLASS, its own name, and the untouched context and extElem to
 * the inherited xalanExtension. Nothing about files is handled in this class, and a missing
 * parameter turns every call into a TransformerException at the element.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Wrapper for file functions that forwards to XslUtils implementation.
 *
 */
public class XalanFileExtension extends XalanBaseExtension {
    /**
     * The Xalan extension implementation class name to be referenced by name in stylesheets.
     */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl.XalanFileExtension";

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object list(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// The literal must name the delegate handler exactly; Xalan's own dispatch only uses the
		// Java method name.
		return xalanExtension(IMPL_CLASS, "list", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object read(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "read", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object delete(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Has the same name and literal as the FTP delete; only the IMPL_CLASS argument differs
		// between the two calls.
		return xalanExtension(IMPL_CLASS, "delete", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object write(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "write", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object compare(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "compare", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object temp(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		return xalanExtension(IMPL_CLASS, "temp", context, extElem);
	}

	/**
	 * @see org.apache.xalan.extensions.XSLProcessorContext
	 */
	public Object url(XSLProcessorContext context, ElemExtensionCall extElem)
		throws TransformerException {
		// Like the others, it returns the delegate's object as is.
		return xalanExtension(IMPL_CLASS, "url", context, extElem);
	}

}
