/*
 * Small helpers for iterables and map sizing. Each one works in a single pass or a single
 * computation and keeps no state.
 */
package unnamed;

import java.util.Iterator;

public final class CollectionUtils {
    /**
     * Joins items with separator between prefix and postfix; a null prefix or postfix adds
     * nothing. Nothing is cut, so truncated is never shown and mask is not used.
     */
    public static String join(Iterable items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, CharSequence truncated, int mask) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        if (postfix != null) {
            sb.append(postfix);
        }
        return sb.toString();
    }

    /**
     * The first element; an empty iterable throws NoSuchElementException.
     */
    public static Object first(Iterable iterable) {
        Iterator iterator = iterable.iterator();
        return iterator.next();
    }

    /**
     * A HashMap capacity that holds expectedSize entries without a resize.
     */
    public static int mapCapacity(int expectedSize) {
        // For sizes under 3 the result is just one more than the size: for example, 2 gives 3.
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            // The capacity keeps the entries under HashMap's 0.75 load threshold. For example, 12
            // gives 12 / 0.75 + 1 = 17.
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        // From 2^30 upward the division would go past the int range, so the largest int is
        // returned instead.
        return Integer.MAX_VALUE;
    }
}
