package com.lanlaria.solution.common.xsl;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

/**
 * Locates the start (line 1, column 1) of a source, by its system id.
 */
public class SolutionsSourceLocator implements SourceLocator {

    private String systemId;

    public SolutionsSourceLocator(Source source) {
        // Read once; later changes to the source's system id are not seen.
        systemId = source.getSystemId();
    }

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * A fixed position: the locator never points inside the source.
     */
    public int getLineNumber() {
        return 1;
    }

    public int getColumnNumber() {
        return 1;
    }
}
