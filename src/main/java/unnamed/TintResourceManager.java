/*
 * Keeps one shared manager that wraps a DrawableManager, creating it lazily, and applies tint info
 * to drawables. getInstance and ensureInstance are synchronized on the class, so only one instance
 * is ever built, and the inflate hooks are set while the DrawableManager's own lock is held.
 * applyTint mutates a drawable and then sets or clears its color filter; getDrawable passes
 * straight through to the wrapped manager.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

public final class TintResourceManager {

    public static final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public static TintResourceManager instance;
    public DrawableManager drawableManager;

    public static synchronized TintResourceManager getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    /**
     * The null check is repeated here so that a direct call after creation leaves the existing
     * instance and its hooks untouched.
     */
    public static synchronized void ensureInstance() {
        if (instance == null) {
            TintResourceManager tintResourceManager = new TintResourceManager();
            instance = tintResourceManager;
            tintResourceManager.drawableManager = DrawableManager.create();
            DrawableManager drawableManager = instance.drawableManager;
            DrawableInflateDelegate hooks = new DrawableInflateDelegate();
            synchronized (drawableManager) {
                drawableManager.hooks = hooks;
            }
        }
    }

    public static void applyTint(Drawable drawable, TintInfo tintInfo, int[] tintState) {
        int[] state = drawable.getState();
        // If mutate returns a different object, no tint is applied and only a debug line is
        // logged, because changing the returned copy would not affect the caller's drawable.
        if (drawable.mutate() == drawable) {
            // Layer drawables need their state reset to propagate it to the mutated layers
            if ((drawable instanceof LayerDrawable) && drawable.isStateful()) {
                // Setting an empty state and then the saved one forces a real state change, so the
                // layers receive the state again.
                drawable.setState(new int[0]);
                drawable.setState(state);
            }
            if (tintInfo.hasTintList || tintInfo.hasTintMode) {
                ColorStateList colorStateList = tintInfo.hasTintList ? tintInfo.tintList : null;
                PorterDuff.Mode mode = tintInfo.hasTintMode ? tintInfo.tintMode : DrawableManager.defaultTintMode;
                // The color comes from tintState, not the drawable's own state, with 0 when
                // nothing matches. A missing list or mode yields a null filter, which removes any
                // tint.
                drawable.setColorFilter((colorStateList == null || mode == null) ? null : DrawableManager.getPorterDuffColorFilter(colorStateList.getColorForState(tintState, 0), mode));
                return;
            }
            // With neither a tint list nor a tint mode, any filter left from an earlier tint is
            // removed.
            drawable.clearColorFilter();
            return;
        }
        Log.d("ResourceManagerInternal", "Mutated drawable is not the same instance as the input.");
    }

    /**
     * Synchronizing on this instance serializes lookups through the shared DrawableManager.
     */
    public final synchronized Drawable getDrawable(Context context, int id) {
        return this.drawableManager.getDrawable(context, id);
    }
}
