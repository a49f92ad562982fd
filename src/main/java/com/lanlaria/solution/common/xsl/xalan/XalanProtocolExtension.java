/*
 * Four Xalan extension element handlers whose bodies differ only in the literal passed as the
 * method name. Each hands IMPL_CLASS, that literal, the context and the element to the inherited
 * xalanExtension and returns its result.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanProtocolExtension extends XalanBaseExtension {
	
	/**
	 * Built only from literals, so it is a compile-time constant; the class it names sits in the
	 * parent package.
	 */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanProtocolExtension";

	public Object http(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "http", context, extElem);
	}

	public Object httpheader(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "httpheader", context, extElem);
	}

	public Object soap(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "soap", context, extElem);
	}

	public Object setactivetarget(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "setactivetarget", context, extElem);
	}

}
