package material.checkbox;

import app.ids.AttrIds;
import app.ids.StyleIds;
import app.ids.StyleableIds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.ThemeEnforcement;

import material.color.ThemeColors;
import material.resources.ThemeResources;
import material.theme.ThemeOverlayWrapper;

public class MaterialThemeCheckBox extends v_2 {

    private static final int[][] stateColorSpecs =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
            };
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    private static final int defStyleRes  = StyleIds.checkBoxDefaultStyle;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, AttrIds.checkboxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlayWrapper.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        context = getContext();
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        StyleableIds.checkBoxAttrs,
                        defStyleAttr,
                        defStyleRes);
        if (a.hasValue(StyleableIds.checkBoxTint)) {
            d_2.c(
                    this,
                    ThemeResources.getColorStateList(
                            context,
                            a,
                            StyleableIds.checkBoxTint));
        }
        useMaterialThemeColors = a.getBoolean(StyleableIds.checkBoxUseMaterialThemeColors,false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int colorControlActivated =  ThemeColors.getColor(this, AttrIds.colorControlActivated);
            int colorSurface =  ThemeColors.getColor(this, AttrIds.colorSurface);
            int colorOnSurface = ThemeColors.getColor(this, AttrIds.colorOnSurface);

            int[] colorList = new int[stateColorSpecs.length];

            colorList[0] = ThemeColors.layer(colorOnSurface, colorControlActivated, 1f);
            colorList[1] = ThemeColors.layer(colorOnSurface, colorSurface, 0.54f);
            colorList[2] = ThemeColors.layer(colorOnSurface, colorSurface, 0.38f);
            colorList[3] = ThemeColors.layer(colorOnSurface, colorSurface, 0.38f);
            tintList = new ColorStateList(stateColorSpecs,colorList);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors &&  d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            d_2.c(this, getMaterialThemeColorsTintList());
        } else {
            d_2.c(this, null);
        }

    }
}
