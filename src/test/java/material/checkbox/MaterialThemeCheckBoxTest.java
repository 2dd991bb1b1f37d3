package material.checkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.dalvalor.miroir3.R;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeCheckBoxTest {
    @Test
    public void materialThemeColorsTintTheButtonByState() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The theme is set before the box is built, so its colours resolve from the app's theme.
        activity.setTheme(R.style.AppTheme);
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(activity, null);

        // Turning this on installs a tint with one colour per state.
        box.setUseMaterialThemeColors(true);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        // The checked colour must be the theme's colorControlActivated, and the unchecked one must
        // differ.
        int checked = tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int unchecked = tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        assertEquals(MaterialColors.getColor(box, R.attr.colorControlActivated), checked);
        assertNotEquals(checked, unchecked);
        int disabled = tint.getColorForState(new int[]{-android.R.attr.state_enabled}, 0);
        assertTrue(Color.red(disabled) > Color.red(unchecked));      // on the light surface, disabled is the paler

        box.setUseMaterialThemeColors(false);
        // Turned off, the box keeps no button tint at all.
        assertNull(CompoundButtonCompat.getButtonTintList(box));
    }
}
