/*
 * Small replacement of the outside TL1 library: a TL1 command built from its verb, target and
 * access identifiers, an empty general block and numbered parameter blocks. Called members only.
 */
package axiom.net.tl1;

import java.util.ArrayList;
import java.util.List;

public class TL1Command extends TL1CommandSpec {

    private List<ParameterBlock> parameterBlocks = new ArrayList<ParameterBlock>();

    public TL1Command(String verb, String targetID, String accessID) {
        super(verb, targetID, accessID);
    }

    /**
     * The parameter block at the index (0 is the first block after the general block), added
     * with any blocks before it when missing.
     */
    public ParameterBlock getParameterBlock(int index) {
        while (parameterBlocks.size() <= index)
            parameterBlocks.add(new ParameterBlock());
        return parameterBlocks.get(index);
    }

    @Override
    protected List<String> getBlocks() {
        List<String> blocks = new ArrayList<String>();
        blocks.add("");
        for (ParameterBlock block : parameterBlocks)
            blocks.add(String.join(",", block.parameters));
        return blocks;
    }

    /**
     * A block of positional parameters, joined by commas.
     */
    public static class ParameterBlock {

        private List<String> parameters = new ArrayList<String>();

        public void setParameter(int index, String value) {
            while (parameters.size() <= index)
                parameters.add("");
            parameters.set(index, value != null ? value : "");
        }
    }
}
