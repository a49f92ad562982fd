/*
 * Builds a tree of timed stylesheet instructions. Each node keeps its source location, the
 * wall-clock milliseconds summed over all its runs, and a run count. addChild reuses a direct
 * child with the same line, column, node name and system id, so repeated runs of one instruction
 * under one parent fold into a single node. end closes nodes upward until it meets the matching
 * one and returns that node's parent as the new current node. startTime serves as the open/closed
 * flag, and getProfileNode writes the finished tree out with percentages of the root's time.
 */
package com.lanlaria.solution.common.xsl.profiling;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import org.apache.xalan.templates.ElemTemplateElement;

class TraceElement implements SourceLocator {
	/**
	 * Always prints two decimals, so 12.5 becomes 12.50.
	 */
	private static final DecimalFormat percentFormat = new DecimalFormat("0.00");
	
	private TraceElement parent;
    private String systemId;
    private String nodeName;
    private int lineNumber;
    private int columnNumber;
    /**
     * Zero means the node is closed; any other value is the time at which it was last opened.
     */
    private long startTime;
    private long duration;
    /**
     * Starts at 1 from the constructor and grows by one each time addChild reuses this node.
     */
    private int calls;
    private List<TraceElement> children;
    
    public TraceElement(TraceElement parent, ElemTemplateElement styleElement) {
    	this.parent = parent;
    	startTime = System.currentTimeMillis();
    	calls = 1;
    	this.systemId = styleElement.getSystemId();
    	this.nodeName = styleElement.getNodeName();
    	this.lineNumber = styleElement.getLineNumber();
    	this.columnNumber = styleElement.getColumnNumber();
	}
    
    public String getPublicId() { 
		return null;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
	
	public TraceElement getParent() {
		return parent;
	}
	
	public TraceElement addChild(ElemTemplateElement styleElement) {
		TraceElement child;
		if (children == null) {
			children = new ArrayList<TraceElement>();
			child = new TraceElement(this, styleElement);
		} else {
			Iterator<TraceElement> iter = children.iterator();
			while (iter.hasNext()) {
				TraceElement existing = iter.next();
				if (existing.matches(styleElement)) {
					existing.start();
					return existing;
				}
			}
			child = new TraceElement(this, styleElement);
		}
		children.add(child);
		return child;
	}
	
	/**
	 * Counts the call before the check, then throws if the node was not ended since it was last
	 * opened.
	 */
	void start() {
		calls++;
		if (startTime != 0) {
			throw new IllegalStateException("Already open: " + this);
		}
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Closes every node it passes, including ones that do not match. With C under B under A,
	 * ending B closes C, then B, and returns A. At the root with no match it throws, and a
	 * matching root returns null.
	 */
	TraceElement end(ElemTemplateElement styleElement) {
		end();
		if (matches(styleElement)) {
			return parent;
		}
		// check parents
		if (parent == null) {
			// top with no match
			throw new IllegalStateException("No match found for closing element: <" + styleElement.getTagName() +
					" system-id=\"" + styleElement.getSystemId() + "\"" +
					" line=\"" + styleElement.getLineNumber() + "\"" +
					" column=\"" + styleElement.getColumnNumber() + "\"" +
					">");
		}
		return parent.end(styleElement);
	}
	
	/**
	 * Resetting startTime to zero marks the node closed, which start relies on before reopening.
	 */
	private void end() {
		duration += (System.currentTimeMillis() - startTime);
		startTime = 0;
	}
	
	/**
	 * Closes this node and each ancestor up to the root without matching, for reports taken while
	 * elements are still open.
	 */
	void forceEnd() {
		end();
		if (parent != null) {
			parent.forceEnd();
		}
	}
	
	/**
	 * Defines node identity. A null system id matches only another null, and styleElement must
	 * have a non-null node name.
	 */
	private boolean matches(ElemTemplateElement styleElement) {
		return getLineNumber() == styleElement.getLineNumber() &&
			getColumnNumber() == styleElement.getColumnNumber() &&
			styleElement.getNodeName().equals(getNodeName()) &&
			equalOrNull(getSystemId(), styleElement.getSystemId());
	}
	
	private boolean equalOrNull(String left, String right) {
		if (left == null || right == null) {
			return (left == right);
		}
		return left.equals(right);
	}
	
	public long getDuration() {
		return duration;
	}
	
	/**
	 * Percentages are taken against this node's duration, which also becomes total-time on the
	 * wrapper.
	 */
	ObjectTreeNode getProfileNode() {
		ObjectTreeNode profileNode = new ObjectTreeNode("xsl-profiling");
		profileNode.setMetadata("total-time", String.valueOf(getDuration()));
		addProfileNode(profileNode, getDuration());
		return profileNode;
	}
	
	/**
	 * totalTime stays the root's duration through the recursion, so a time of 30 out of 120 gives
	 * 25.00 whatever the parent took.
	 */
	private void addProfileNode(ObjectTreeNode parentNode, long totalTime) {
		ObjectTreeNode profileNode = parentNode.addChild("element");
		// Written at the root and wherever the stylesheet differs from the parent's, so children
		// from the same file leave it out.
		if (getSystemId() != null && (getParent() == null || !getSystemId().equals(getParent().getSystemId()))) {
			profileNode.setMetadata("system-id", getSystemId());
		}
		profileNode.setMetadata("node-name", getNodeName());
		profileNode.setMetadata("line", String.valueOf(getLineNumber()));
		profileNode.setMetadata("column", String.valueOf(getColumnNumber()));
		profileNode.setMetadata("percent", percentFormat.format((double)getDuration() * 100. / totalTime));
		profileNode.setMetadata("time", String.valueOf(getDuration()));
		profileNode.setMetadata("calls", String.valueOf(calls));
		if (children != null) {
			Iterator<TraceElement> iter = children.iterator();
			while (iter.hasNext()) {
				TraceElement child = iter.next();
				child.addProfileNode(profileNode, totalTime);
			}
		}
	}
    
    @Override
    public String toString() {
    	return getNodeName() + ": systemId=" + getSystemId() + ", line=" + getLineNumber() +
    		", column=" + getColumnNumber();
    }
}
