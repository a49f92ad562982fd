/*
 * Single Xalan extension element handler that delegates to the inherited xalanExtension.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanSplitterExtension extends XalanBaseExtension {
	
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanSplitterExtension";
	
	/**
	 * Declared void, so whatever xalanExtension returns is dropped and Xalan gets no value to
	 * output for this element.
	 */
	public void write(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		xalanExtension(IMPL_CLASS, "write", context, extElem);
	}

}
