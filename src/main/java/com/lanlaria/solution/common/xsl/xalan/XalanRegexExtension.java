/*
 * One Xalan extension element handler, replace, which forwards IMPL_CLASS, the literal "replace",
 * the context and the element to the inherited xalanExtension and returns its result.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanRegexExtension extends XalanBaseExtension {
	
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanRegexExtension";
	
	public Object replace(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "replace", context, extElem);
	}

}
