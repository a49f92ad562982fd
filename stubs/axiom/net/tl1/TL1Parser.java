/*
 * Small replacement of the outside TL1 library: formats commands and reads output messages, "<sid>
 * <date> <time>" then "M <ctag> <completion code>" then the text block (quoted lines, comments and,
 * in a denial, the error code). Acknowledgements and autonomous messages are not responses.
 * Called members only.
 */
package axiom.net.tl1;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TL1Parser {

    private static final Pattern RESPONSE_ID = Pattern.compile("M\\s+(\\S+)\\s+(\\S+).*");

    /**
     * The command as it goes on the wire, ending with ';'. Empty trailing blocks are left off.
     */
    public String formatCommand(TL1CommandSpec command) {
        StringBuilder text = new StringBuilder(command.getVerb());
        text.append(':').append(orEmpty(command.getTargetID()));
        text.append(':').append(orEmpty(command.getAccessID()));
        text.append(':').append(orEmpty(command.getCorrelationTag()));
        List<String> blocks = command.getBlocks();
        int count = blocks.size();
        while (count > 0 && orEmpty(blocks.get(count - 1)).length() == 0)
            count--;
        for (int i = 0; i < count; i++)
            text.append(':').append(orEmpty(blocks.get(i)));
        return text.append(';').toString();
    }

    /**
     * The response in a complete output message (with its terminator), or null when the
     * message is an acknowledgement or an autonomous message.
     */
    TL1Response parseResponse(String message) {
        List<String> lines = new ArrayList<String>();
        for (String line : message.split("\r\n|\r|\n")) {
            if (line.trim().length() > 0)
                lines.add(line.trim());
        }
        if (lines.size() < 2)
            return null;
        Matcher id = RESPONSE_ID.matcher(lines.get(1));
        if (!id.matches())
            return null;
        String[] header = lines.get(0).split("\\s+");
        TL1Response response = new TL1Response(message, header[0].replace("\"", ""),
            header.length > 1 ? header[1] : null, header.length > 2 ? header[2] : null,
            id.group(1), id.group(2));
        response.addText(lines.subList(2, lines.size()));
        return response;
    }

    /**
     * Splits at the separator where it is outside double quotes; a backslash escapes the next
     * character.
     */
    static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length()) {
                part.append(ch).append(text.charAt(++i));
                continue;
            }
            if (ch == '"')
                quoted = !quoted;
            if (ch == separator && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            }
            else
                part.append(ch);
        }
        parts.add(part.toString());
        return parts;
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }
}
