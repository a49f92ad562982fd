package com.lanlaria.solution.common.xsl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The content of an output file and the name of that file.  This can be used
 * as a separate target for an XSL transform, so that the main result document can
 * selectively populate this object, while another receives the "main" result whenever
 * it isn't writing to a separate object.  The client of the result can access that main
 * result as an output file, or forward it on individually for further processing.
 */
class SplitFileContent extends Writer {

    private String name;

    private boolean publish;

    private boolean includeParent;

    private StringWriter content = new StringWriter();

    /**
     * Null until the first child is added, so a file without children never allocates a list.
     */
    private List<SplitFileContent> children = null;

    public SplitFileContent(String name, boolean publish, boolean includeParent) {
        this.name = name;
        this.publish = publish;
        this.includeParent = includeParent;
    }

    /**
     * The content accumulated for this file
     */
    public String getContent() {
        return content.toString();
    }

    /**
     * The target filename for this file
     */
    public String getName() {
        return name;
    }

    /**
     * True if this file should be published
     */
    public boolean publish() {
        return publish;
    }

    /**
     * True if this file should be included as a child of its parent, which is the
     * implied parent within the split-file document
     */
    public boolean includeParent() {
        return includeParent;
    }

    /**
     * Add a child to this split file
     */
    public void addChild(SplitFileContent child) {
        if (children == null)
            children = new ArrayList<SplitFileContent>();
        children.add(child);
    }

    /**
     * Add the children of another split file to this split file
     */
    public void addChildren(SplitFileContent fromChild) {
        if (fromChild.children != null) {
            if (children == null)
                children = new ArrayList<SplitFileContent>();
            // Only the references are shared. Later additions to fromChild's list are not seen
            // here.
            children.addAll(fromChild.children);
        }
    }

    /**
     * Any child split-files that are also being written out, including their descendants
     */
    public List<SplitFileContent> getChildren() {
        // Returns every descendant in depth-first pre-order, each child before its own children.
        // The result is a new list, so changing it does not affect the tree.
        if (children == null)
            return Collections.emptyList();
        else {
            List<SplitFileContent> result = new ArrayList<SplitFileContent>();
            collectChildren(result);
            return result;
        }
    }

    private void collectChildren(Collection<SplitFileContent> collection) {
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                SplitFileContent child = children.get(i);
                collection.add(child);
                child.collectChildren(collection);
            }
        }
    }

    /**
     * Every write goes to this file's own content and then to each direct child. Each child
     * forwards to its own children, so all descendants receive it.
     */
    public void write(int c) throws IOException {
        content.write(c);
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.write(c);
            }
        }
    }

    public void write(char[] cbuf) throws IOException {
        content.write(cbuf);
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.write(cbuf);
            }
        }
    }

    public void write(char[] chars, int off, int len) throws IOException {
        content.write(chars, off, len);
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.write(chars, off, len);
            }
        }
    }

    public void write(String str) throws IOException {
        content.write(str);
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.write(str);
            }
        }
    }

    public void write(String str, int off, int len) throws IOException {
        content.write(str, off, len);
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.write(str, off, len);
            }
        }
    }

    public void flush() throws IOException {
        content.flush();
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.flush();
            }
        }
    }

    /**
     * Closing cascades to all descendants. A child that throws stops the rest from closing.
     */
    public void close() throws IOException {
        content.close();
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                Writer child = children.get(i);
                child.close();
            }
        }
    }
}
