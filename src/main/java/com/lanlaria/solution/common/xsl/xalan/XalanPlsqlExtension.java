/*
 * Three Xalan extension element handlers, call, exec and select. Each forwards IMPL_CLASS, its own
 * name and the unchanged Xalan context and element to the inherited xalanExtension, and returns
 * that result for Xalan to output.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanPlsqlExtension extends XalanBaseExtension {
	
	/**
	 * Compile-time constant naming the same-named class in the parent package.
	 */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanPlsqlExtension";
	
	public Object call(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "call", context, extElem);
	}

	public Object exec(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "exec", context, extElem);
	}
	
	public Object select(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "select", context, extElem);
	}

}
