package unnamed;

public final class Comparisons {
    /**
     * Null-safe equality.
     */
    public static boolean matches(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
