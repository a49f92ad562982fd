/*
 * Holds the source document for a custom-tag event, and a flag that starts false and that a
 * handler can set to ask for an exit; both are read and written only through the accessors.
 */
package com.lanlaria.solution.common.xsl;

import java.util.EventObject;

import javax.xml.transform.Source;

/**
 * An event that causes a handler to execute.
 */
public class CustomTagEvent extends EventObject {

    private Source eventSource;

    private boolean exitRequested;

    public CustomTagEvent( Object source, Source eventSource ) {
        super( source );
        this.eventSource = eventSource;
	}

	public Source getEventSource() {
        return eventSource;
	}

    public boolean isExitRequested() {
        return exitRequested;
    }

    public void setExitRequested(boolean exitRequested) {
        this.exitRequested = exitRequested;
    }
}
