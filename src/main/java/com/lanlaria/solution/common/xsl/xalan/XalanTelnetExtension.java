/*
 * Six Xalan extension element handlers: connect, command, cli, nested, setproperty and disconnect.
 * Each forwards IMPL_CLASS, its own name, and the Xalan context and element to the inherited
 * xalanExtension, then returns that result. Nothing here enforces an order such as connect before
 * disconnect, since the class holds no state of its own.
 */
package com.lanlaria.solution.common.xsl.xalan;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanTelnetExtension extends XalanBaseExtension {
	
	public static final String IMPL_CLASS = "com.lanlaria.solution.common.xsl" + "." + "XalanTelnetExtension";

	public Object connect(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "connect", context, extElem);
	}
	
	/**
	 * The TL1 handler class also has a command method and passes the same "command" literal. The
	 * IMPL_CLASS argument is what differs between the two calls to xalanExtension.
	 */
	public Object command(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "command", context, extElem);
	}

	public Object cli(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "cli", context, extElem);
	}
	
	public Object nested(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "nested", context, extElem);
	}

	public Object setproperty(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "setproperty", context, extElem);
	}

	public Object disconnect(XSLProcessorContext context, ElemExtensionCall extElem)
			throws javax.xml.transform.TransformerException {
		return xalanExtension(IMPL_CLASS, "disconnect", context, extElem);
	}
	
}
