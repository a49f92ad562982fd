/*
 * Two Xalan extension element handlers, publish and publishtransform, each delegating to the
 * inherited xalanExtension with IMPL_CLASS and its own name. Each returns the result for Xalan to
 * output.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanUploadExtension extends XalanBaseExtension {
	
	/**
	 * Names the same-named class in the parent package.
	 */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanUploadExtension";
	
	public Object publish(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "publish", context, extElem);
	}

	public Object publishtransform(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "publishtransform", context, extElem);
	}

}
