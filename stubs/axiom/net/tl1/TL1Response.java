/*
 * Small replacement of the outside TL1 library: the response of a network element to one command,
 * its header, completion code (COMPLD, DENY, PRTL...), quoted lines and, in a denial, the error
 * code. The parts of a response sent in several messages are joined. Called members only.
 */
package axiom.net.tl1;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TL1Response {

    private static final Pattern ERROR_CODE = Pattern.compile("[A-Z]{4}");

    private StringBuilder responseData;
    private String targetID;
    private String date;
    private String time;
    private String correlationTag;
    private String completionCode;
    private String errorCode;
    private List<TL1QuotedResponseLine> quotedLines = new ArrayList<TL1QuotedResponseLine>();

    TL1Response(String message, String targetID, String date, String time, String correlationTag,
            String completionCode) {
        this.responseData = new StringBuilder(message);
        this.targetID = targetID;
        this.date = date;
        this.time = time;
        this.correlationTag = correlationTag;
        this.completionCode = completionCode;
    }

    /**
     * The text of the response messages as received, each with its terminator.
     */
    public String getResponseData() {
        return responseData.toString();
    }

    public String getTargetID() {
        return targetID;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getCorrelationTag() {
        return correlationTag;
    }

    public String getCompletionCode() {
        return completionCode;
    }

    public List<TL1QuotedResponseLine> getQuotedLines() {
        return quotedLines;
    }

    String getErrorCode() {
        return errorCode;
    }

    /**
     * Reads the text block lines: quoted lines are kept, the first bare four-letter code is the
     * error code, comments are passed over.
     */
    void addText(List<String> lines) {
        for (String line : lines) {
            if (line.startsWith("\"") && line.lastIndexOf('"') > 0)
                quotedLines.add(new TL1QuotedResponseLine(
                    line.substring(1, line.lastIndexOf('"')).replace("\\\"", "\"")));
            else if (errorCode == null && ERROR_CODE.matcher(line).matches())
                errorCode = line;
        }
    }

    /**
     * Adds a further part of this response.
     */
    void append(TL1Response part) {
        responseData.append(part.responseData);
        quotedLines.addAll(part.quotedLines);
        completionCode = part.completionCode;
        if (errorCode == null)
            errorCode = part.errorCode;
    }
}
