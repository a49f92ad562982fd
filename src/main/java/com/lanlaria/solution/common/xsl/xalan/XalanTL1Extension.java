/*
 * One Xalan extension element handler, command, which passes IMPL_CLASS, "command", the context
 * and the element to the inherited xalanExtension and returns its result.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanTL1Extension extends XalanBaseExtension {
	
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanTL1Extension";
	
	public Object command(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "command", context, extElem);
	}

}
