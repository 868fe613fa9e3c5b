/*
 * Checks the shared TintResourceManager under Robolectric, so the Android graphics classes run on
 * the JVM. getInstance must keep returning one object, whose drawable manager already has hooks
 * and can load a platform drawable. applyTint is then run three times on one GradientDrawable,
 * each step starting from the filter the last one left: first with a list and a mode, then with a
 * list and no mode, then with neither.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintResourceManagerTest {
    @Test
    public void getDrawableGoesThroughTheOneManager() {
        TintResourceManager manager = TintResourceManager.getInstance();
        assertSame(manager, TintResourceManager.getInstance());
        assertNotNull(manager.drawableManager.hooks);
        assertNotNull(manager.getDrawable(RuntimeEnvironment.getApplication(), android.R.drawable.ic_dialog_info));
    }

    @Test
    public void applyTintUsesTheListsColourForTheStateAndClearsWithoutTint() {
        GradientDrawable drawable = new GradientDrawable();
        TintInfo tint = new TintInfo();
        tint.hasTintList = true;
        // Rows are matched in order: a pressed state takes the first row, red, and any other state
        // falls to the empty row, which matches everything, giving blue.
        tint.tintList = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.RED, Color.BLUE});
        tint.hasTintMode = true;
        tint.tintMode = PorterDuff.Mode.MULTIPLY;

        TintResourceManager.applyTint(drawable, tint, new int[]{android.R.attr.state_pressed});
        // The comparison holds because PorterDuffColorFilter compares by colour and mode, not by
        // identity.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), drawable.getColorFilter());

        tint.hasTintMode = false;
        // An empty state set matches only the catch-all row, so the expected colour is blue; with
        // no mode, the expected mode is SRC_IN, the value held in DrawableManager.defaultTintMode.
        TintResourceManager.applyTint(drawable, tint, new int[0]);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), drawable.getColorFilter());

        tint.hasTintList = false;
        // Without a list, the filter set by the step above must be removed, not kept.
        TintResourceManager.applyTint(drawable, tint, new int[0]);
        assertNull(drawable.getColorFilter());
    }
}
