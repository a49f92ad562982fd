/*
 * Thirteen Xalan extension element handlers, from base64encode to transform, all with the same
 * body. Each passes IMPL_CLASS, the method's own name as a literal, and the Xalan context and
 * element to the inherited xalanExtension, then returns its result. Xalan chooses the method by
 * the extension element's local name, so supporting a new element means adding a method here with
 * a matching literal. The class keeps no fields besides IMPL_CLASS.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanUtilsExtension extends XalanBaseExtension {
	
	/**
	 * Compile-time constant built from literals. It names the class with the same simple name in
	 * the parent package and is the first argument of every call below.
	 */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanUtilsExtension";
	
	public Object base64encode(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "base64encode", context, extElem);
	}
	
	public Object base64decode(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "base64decode", context, extElem);
	}
	
	public Object capture(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "capture", context, extElem);
	}
	
	public Object callid(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "callid", context, extElem);
	}
	
	public Object debug(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "debug", context, extElem);
	}
	
	/**
	 * A TransformerException thrown by xalanExtension, here or in any other handler, is not caught
	 * and passes straight through to Xalan unchanged.
	 */
	public Object fail(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "fail", context, extElem);
	}
	
	public Object log(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "log", context, extElem);
	}
	
	public Object param(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "param", context, extElem);
	}
	
	public Object pause(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "pause", context, extElem);
	}

	public Object setparam(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "setparam", context, extElem);
	}
	
	public Object stopped(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "stopped", context, extElem);
	}
	
	public Object time(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "time", context, extElem);
	}
	
	/**
	 * The result goes back to Xalan as is; this class does no conversion of it.
	 */
	public Object transform(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "transform", context, extElem);
	}
}
