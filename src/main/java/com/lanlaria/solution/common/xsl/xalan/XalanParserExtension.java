/*
 * Exposes fifteen Xalan extension element handlers, each with the signature Xalan requires for
 * extension elements, so a stylesheet element such as one named table reaches the method of the
 * same name. Every handler passes IMPL_CLASS, its own name as a string literal, and the Xalan
 * context and element unchanged to the inherited xalanExtension. It returns that result, which
 * Xalan adds to the result tree when it is not null. The class holds no state of its own, so all
 * real work happens behind xalanExtension.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanParserExtension extends XalanBaseExtension {
	
	/**
	 * Concatenated string literals form a compile-time constant. It names a class with the same
	 * simple name in the package one level above this one, and it is the first argument of every
	 * call in this class.
	 */
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanParserExtension";
	
	/**
	 * The string literal must stay equal to the method name. Xalan picks the method by the
	 * element's name, while the literal is what xalanExtension receives as the method name, so
	 * renaming one without the other makes them disagree.
	 */
	public Object xml(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "xml", context, extElem);
	}

	public Object text(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "text", context, extElem);
	}

	public Object xmlsplitter(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "xmlsplitter", context, extElem);
	}

	public Object xmlslice(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "xmlslice", context, extElem);
	}

	public Object config(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "config", context, extElem);
	}

	public Object configmapper(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "configmapper", context, extElem);
	}
	
	public Object commands(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "commands", context, extElem);
	}

	public Object schemamapper(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "schemamapper", context, extElem);
	}
	
	public Object table(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "table", context, extElem);
	}

	public Object tableignore(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "tableignore", context, extElem);
	}

	public Object tablecolumn(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "tablecolumn", context, extElem);
	}

	public Object custom(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "custom", context, extElem);
	}

	public Object trimheaderfooter(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "trimheaderfooter", context, extElem);
	}

	public Object xpathcache(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "xpathcache", context, extElem);
	}

	public Object digest(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "digest", context, extElem);
	}
	
}
