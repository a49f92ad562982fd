/*
 * Declares a delegation method whose signature matches the xalanExtension calls made by the
 * handler classes, plus a string constant.
 */
package com.lanlaria.solution.common.xsl.xalan;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public interface XslUtilsInterface {
	
	public static final String XSL_UTILS = "xsl-utils";
	
	public abstract Object xalanExtension(
				String extensionName,
				String method,
				XSLProcessorContext context, 
				ElemExtensionCall elem) 
			throws TransformerException;
}
