/*
 * Small replacement of the outside library's string utilities. Called members only.
 */
package axiom.utils;

import java.util.ArrayList;
import java.util.List;

public class StrUtils {

    /**
     * Splits text at each occurrence of the separator, keeping empty parts.
     */
    public static String[] split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        int from = 0;
        for (int at; (at = text.indexOf(separator, from)) >= 0; from = at + separator.length())
            parts.add(text.substring(from, at));
        parts.add(text.substring(from));
        return parts.toArray(new String[parts.size()]);
    }
}
