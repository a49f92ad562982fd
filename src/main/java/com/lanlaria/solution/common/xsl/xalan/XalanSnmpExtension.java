/*
 * Five Xalan extension element handlers, walk, oid, get, set and close, each delegating to the
 * inherited xalanExtension. Each passes IMPL_CLASS, its own name, and the context and element as
 * Xalan supplies them. No order between these calls is enforced here, and this class itself keeps
 * no state between them.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanSnmpExtension extends XalanBaseExtension {
	
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanSnmpExtension";
	
	public Object walk(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "walk", context, extElem);
	}

	public Object oid(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "oid", context, extElem);
	}

	public Object get(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "get", context, extElem);
	}

	public Object set(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "set", context, extElem);
	}

	/**
	 * Returns xalanExtension's result like the other handlers; nothing extra happens here on
	 * close.
	 */
	public Object close(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "close", context, extElem);
	}

}
