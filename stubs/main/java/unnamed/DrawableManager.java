// Stand-in for AppCompat's ResourceManagerInternal, whose internals no registry here serves.
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableManager {
    public static final PorterDuff.Mode defaultTintMode = PorterDuff.Mode.SRC_IN;
    public DrawableInflateDelegate hooks;

    public static DrawableManager create() {
        return new DrawableManager();
    }

    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    /**
     * The drawable from the context's resources.
     */
    public final synchronized Drawable getDrawable(Context context, int id) {
        // This only loads the resource, without AppCompat's drawable cache, vector inflation or
        // automatic tinting.
        return context.getDrawable(id);
    }
}
