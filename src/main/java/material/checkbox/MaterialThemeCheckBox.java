/*
 * Extends the AppCompat check box so that its button can be tinted with colors taken from the
 * Material theme. The constructor wraps the context in a theme overlay, then reads an explicit
 * button tint and the useMaterialThemeColors flag. When the view is attached and the flag is set
 * but no tint exists yet, a four-state tint list is built once, cached, and installed through
 * setUseMaterialThemeColors, which can also clear it.
 */
package material.checkbox;

import com.google.android.material.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {

    /**
     * Rows are matched in order and the first row whose states all hold wins. A negated attribute
     * means that state must be absent, so the four rows cover every enabled/checked combination,
     * and row i takes colorList[i].
     */
    private static final int[][] stateColorSpecs =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
            };
    /**
     * Built on the first call to getMaterialThemeColorsTintList; every later call returns this
     * same list.
     */
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    private static final int defStyleRes  = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay is applied before super so the view and the attribute read below both
        // resolve against it, with the same defStyleRes used for both.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // Switches to the wrapped context so the styled-attribute lookup sees the overlay.
        context = getContext();
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        R.styleable.MaterialCheckBox,
                        defStyleAttr,
                        defStyleRes);
        // An explicit buttonTint is applied here, and its presence later stops onAttachedToWindow
        // from replacing it.
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    MaterialResources.getColorStateList(
                            context,
                            a,
                            R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors,false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int colorControlActivated =  MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorSurface =  MaterialColors.getColor(this, R.attr.colorSurface);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

            int[] colorList = new int[stateColorSpecs.length];

            // At alpha 1 the layered result is colorControlActivated itself. The unchecked state
            // gets onSurface at 54% over surface, and both disabled states get 38%.
            colorList[0] = MaterialColors.layer(colorOnSurface, colorControlActivated, 1f);
            colorList[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            colorList[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            colorList[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            tintList = new ColorStateList(stateColorSpecs,colorList);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Deferred until attach time, and skipped when a tint list already exists, so an explicit
        // tint takes precedence.
        if (useMaterialThemeColors &&  CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Passing null removes any tint, including one that came from buttonTint.
            CompoundButtonCompat.setButtonTintList(this, null);
        }

    }
}
