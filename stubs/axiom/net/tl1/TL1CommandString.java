/*
 * Small replacement of the outside TL1 library: a TL1 command given as its text,
 * "VERB:TID:AID:CTAG:blocks...;". The target identifier can be replaced and a missing correlation
 * tag is set when it is sent. Called members only.
 */
package axiom.net.tl1;

import java.util.ArrayList;
import java.util.List;

public class TL1CommandString extends TL1CommandSpec {

    private List<String> blocks;

    public TL1CommandString(String command) {
        this(TL1Parser.split(trimCommand(command), ':'));
    }

    private TL1CommandString(List<String> fields) {
        super(fields.get(0).trim(), field(fields, 1), field(fields, 2));
        setCorrelationTag(field(fields, 3));
        blocks = new ArrayList<String>(fields.subList(Math.min(4, fields.size()), fields.size()));
    }

    private static String trimCommand(String command) {
        command = command.trim();
        if (command.endsWith(";"))
            command = command.substring(0, command.length() - 1).trim();
        return command;
    }

    private static String field(List<String> fields, int index) {
        return index < fields.size() ? fields.get(index).trim() : null;
    }

    @Override
    protected List<String> getBlocks() {
        return blocks;
    }
}
