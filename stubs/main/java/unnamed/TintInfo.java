// Stand-in for AppCompat's TintInfo.
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Lacks AppCompat's clear method, which resets all four fields.
 */
public final class TintInfo {
    public boolean hasTintList;
    public ColorStateList tintList;
    public boolean hasTintMode;
    public PorterDuff.Mode tintMode;
}
