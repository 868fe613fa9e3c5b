/*
 * Splits text on any of several single characters in one pass. For example, "a,,b" with ',' gives
 * "a", "", "b", and a trailing delimiter adds a final empty part. An empty delimiter array returns
 * the whole text as one part.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TextSplitter {
    /**
     * Splits text at each of the delimiters. Empty parts are kept, so "" gives one empty part.
     */
    public static List split(String text, char[] delimiters) {
        List parts = new ArrayList();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
