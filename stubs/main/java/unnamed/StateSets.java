// Stand-in for AppCompat's ThemeUtils state sets: the empty state set.
package unnamed;

public final class StateSets {
    public static final int[] stateSet = new int[0];
}
