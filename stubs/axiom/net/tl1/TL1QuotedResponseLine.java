/*
 * Small replacement of the outside TL1 library: one quoted line of a TL1 response, without its
 * quotes, read as blocks separated by ':' of parameters separated by ',' (a parameter is a value or
 * NAME=VALUE). Called members only.
 */
package axiom.net.tl1;

import java.util.List;

public class TL1QuotedResponseLine {

    private String text;
    private List<String> blocks;

    public TL1QuotedResponseLine(String text) {
        this.text = text;
        this.blocks = TL1Parser.split(text, ':');
    }

    public String getText() {
        return text;
    }

    public int getBlockCount() {
        return blocks.size();
    }

    /**
     * The parameters of a block as written, e.g. "PST=IS-NR" or "\"a, b\"".
     */
    public String[] getBlock(int index) {
        List<String> parameters = TL1Parser.split(blocks.get(index), ',');
        return parameters.toArray(new String[parameters.size()]);
    }
}
