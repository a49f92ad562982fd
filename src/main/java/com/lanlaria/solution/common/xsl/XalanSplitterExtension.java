/*
 * Sends the output of an extension element's child templates to a separate split file instead of
 * the main result. write requires a non-blank file attribute, asks XslUtils to start a split and
 * return a Writer, runs the child templates through a serialization handler that the transformer
 * builds on that Writer, then ends the split. startSplit and endSplit must bracket the child
 * execution for the same file name.
 */
package com.lanlaria.solution.common.xsl;

import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;
import org.xml.sax.ContentHandler;

/**
 * ExtensionFunction wrapper for XslUtils methods.
 */
public class XalanSplitterExtension extends XalanBaseExtension {
    /**
     * Constructor.
     * @param xslUtils an XslUtils instance
     */
    public XalanSplitterExtension(XslUtils xslUtils) {
        super(xslUtils);
    }


    /**
     * ExtensionFunction: file:write
     * Writes the output of the child templates to a split file.
     * @param context Transformer context
     * @param extElem XML element being processed
     * @throws TransformerException
     */
    public void write(XSLProcessorContext context, ElemExtensionCall extElem)
                       throws TransformerException {

        TransformerImpl transf = context.getTransformer();

        // The attribute is evaluated, so it can be computed per node; a missing or blank value is
        // rejected.
        String fileName = evaluateStringAttribute(context, extElem, "file");

        if (fileName == null || fileName.trim().length() == 0) {
              throw new SolutionsTransformerException(getXslUtils(),
                  "\"file\" attribute must be specified for " + extElem.getTagName(), extElem);
        } else {
                // publish defaults to true and include-parent to false; both go unchanged to
                // startSplit.
                boolean publish = evaluateBooleanAttribute(context, extElem, "publish", true);
                boolean includeParent = evaluateBooleanAttribute(context, extElem, "include-parent", false);
    
                Writer writer = getXslUtils().startSplit(fileName, publish, includeParent, extElem);

                // The handler serializes in the transformer's output format onto the split writer.
                ContentHandler ch = transf.createSerializationHandler(new StreamResult(writer));

                transf.executeChildTemplates(extElem, context.getContextNode(), context.getMode(), ch);

                // Runs only after the child templates finish without throwing.
                getXslUtils().endSplit(fileName, extElem);
        }
    }
}
