package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;

/**
 * Base class for Xalan extensions providing common functionality.
 *
 */
public class XalanBaseExtension {

	/**
	 * Invokes a Xalan function in an implementation class through the XslUtils instance
	 * passed as a transformer parameter.
	 */
	protected Object xalanExtension(String className, String methodName,
			XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {

	    TransformerImpl transf = context.getTransformer();
	    // The transform must be started with an XslUtilsInterface under the parameter name
	    // xsl-utils; any other type fails the cast with ClassCastException.
	    XslUtilsInterface xslUtils = (XslUtilsInterface)transf.getParameter("xsl-utils");
		if (xslUtils == null) {
			// The exception carries extElem as its locator, so the error points at the calling
			// stylesheet element.
			throw new TransformerException("XSL not processed by XslUtils", extElem);
		}
		return xslUtils.xalanExtension(className, methodName, context, extElem);
	}
}
