/*
 * Parses a decimal long and returns null, not an exception, for bad text, overflow or a null
 * argument.
 */
package unnamed;

public final class ParseUtils {
    /**
     * The whole number in text, null when text is not one.
     */
    public static Long parseLong(String text) {
        try {
            return Long.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
