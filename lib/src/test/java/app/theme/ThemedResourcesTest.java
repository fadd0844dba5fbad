/*
 * Checks under Robolectric that ThemedResources resolves the library's own drawable and colour
 * state list through the application context, both carrying the opaque colour 0xFF3366CC.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemedResourcesTest {
    @Test
    public void readsTheLibrarysDrawableAndColour() {
        Context context = RuntimeEnvironment.getApplication();

        Drawable drawable = ThemedResources.getDrawable(context, R.drawable.test_swatch);
        // getDefaultColor gives the colour used when no particular state applies, which for a
        // plain colour resource is its single value.
        int colour = ThemedResources.getColorStateList(context, R.color.test_accent).getDefaultColor();

        assertTrue(drawable instanceof GradientDrawable);
        assertEquals(0xFF3366CC, ((GradientDrawable) drawable).getColor().getDefaultColor());
        assertEquals(0xFF3366CC, colour);
    }
}
