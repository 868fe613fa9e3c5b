/*
 * Concatenates two or three strings; a null part appears as the text "null".
 */
package unnamed;

public final class StringUtils {
    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }
}
