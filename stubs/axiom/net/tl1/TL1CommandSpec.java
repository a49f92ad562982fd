/*
 * Small replacement of the outside TL1 library: a TL1 command as sent to a network element,
 * VERB:TID:AID:CTAG followed by its general and parameter blocks. TL1.send sets the correlation tag
 * when there is none and records the text that the element sent back. Called members only.
 */
package axiom.net.tl1;

import java.util.List;

public abstract class TL1CommandSpec {

    private String verb;
    private String targetID;
    private String accessID;
    private String correlationTag;
    private int responseTimeout = -1;
    private String responseText;

    protected TL1CommandSpec(String verb, String targetID, String accessID) {
        this.verb = verb;
        this.targetID = targetID;
        this.accessID = accessID;
    }

    public String getVerb() {
        return verb;
    }

    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public String getAccessID() {
        return accessID;
    }

    public String getCorrelationTag() {
        return correlationTag;
    }

    public void setCorrelationTag(String correlationTag) {
        this.correlationTag = correlationTag;
    }

    /**
     * Milliseconds to wait for the response; -1 when unset.
     */
    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * The text received from the element while this command was last sent, up to and including
     * its response; null before it is sent.
     */
    public String getResponseText() {
        return responseText;
    }

    void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    /**
     * The blocks after the correlation tag, the general block first.
     */
    protected abstract List<String> getBlocks();

    @Override
    public String toString() {
        return new TL1Parser().formatCommand(this);
    }
}
