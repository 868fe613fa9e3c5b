// Stand-in for AppCompat's ResourceManagerInternal.ResourceManagerHooks: the inflate hooks the
// manager is given. Nothing calls a member of it.
package unnamed;

/**
 * An empty class here, unlike AppCompat's ResourceManagerHooks, which is an interface with methods
 * for creating and tinting drawables.
 */
public final class DrawableInflateDelegate {
}
