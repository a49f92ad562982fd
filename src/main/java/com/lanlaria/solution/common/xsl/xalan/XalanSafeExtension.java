/*
 * Two Xalan extension element handlers, getrequestxml and sendrequest, each a one-line delegation
 * to the inherited xalanExtension with IMPL_CLASS and its own name. Each returns whatever that
 * call produces.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanSafeExtension extends XalanBaseExtension {
	
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanSafeExtension";
	
	/**
	 * The name literal must match the method name.
	 */
	public Object getrequestxml(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "getrequestxml", context, extElem);
	}

	public Object sendrequest(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "sendrequest", context, extElem);
	}

}
