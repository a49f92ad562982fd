package com.lanlaria.solution.common.xsl.profiling;

import axiom.utils.Debug;

import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import org.apache.xalan.trace.EndSelectionEvent;
import org.apache.xalan.trace.ExtensionEvent;
import org.apache.xalan.trace.GenerateEvent;
import org.apache.xalan.trace.SelectionEvent;
import org.apache.xalan.trace.TraceListenerEx3;
import org.apache.xalan.trace.TracerEvent;

/**
 * Trace listener that generates ObjectTree structured XML with XSL profiling data. Uses the
 * <code>getProfileXml</code> method to allow added code to retrieve the XML.
 * 
 */
public class ProfilingTraceListener implements TraceListenerEx3 {
	/**
	 * Root of the call tree; null until the first trace event arrives, which getProfileXml relies
	 * on to detect that nothing was traced.
	 */
	private TraceElement topElement;
    private TraceElement currentElement;
    
	// the Debug instance is accepted but not used
    public ProfilingTraceListener(Debug parentDebug) {}
    
    // required methods for trace listener
    public void trace(TracerEvent tracerEvent) {
    	if (topElement == null) {
    		// The first event becomes the root. currentElement is still null here, so the root has
    		// no parent.
    		topElement = new TraceElement(currentElement, tracerEvent.m_styleNode);
    		currentElement = topElement;
    	} else {
    		// Repeated entries of the same style node under one parent reuse the existing child,
    		// so calls and time accumulate instead of adding siblings.
    		currentElement = currentElement.addChild(tracerEvent.m_styleNode);
    	}
	}
	
	public void traceEnd(TracerEvent tracerEvent) {
		// end() walks up past unmatched open elements and closes each one, returning the parent of
		// the matching element as the new current node.
		currentElement = currentElement.end(tracerEvent.m_styleNode);
	}
	
	public void selected(SelectionEvent selectionEvent) {}
    public void selectEnd(EndSelectionEvent endSelectionEvent) {}
    public void generated(GenerateEvent generateEvent) {}
    public void extension(ExtensionEvent extensionEvent) {}
    public void extensionEnd(ExtensionEvent extensionEvent) {}
    
    
	/**
     * Returns an XML representation of the profiled data using ObjectTree XML format.
     *
     * @return String containing ObjectTree formatted XML
     */
    public String getProfileXml() {
        if (currentElement != null) {
        	// Closes the current element and every ancestor, so durations cover a transform that
        	// stopped without matching end events.
        	currentElement.forceEnd();	// close any dangling elements
        }
        // Runs after forceEnd because currentElement can only be set once topElement exists; an
        // empty trace still fails here.
        if (topElement == null) {
        	throw new IllegalStateException("No profiling trace data has been received");
        }
        ObjectTreeNode profileNode = topElement.getProfileNode();
        return new ObjectTreeXMLAdapter().toEscapedXML(profileNode);
    }

}
