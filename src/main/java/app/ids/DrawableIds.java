package app.ids;

public final class DrawableIds {
    /**
     * Set in a static block, so these are not compile-time constants. Callers read them at run
     * time instead of inlining them.
     */
    public static final int drawableIcon1;
    public static final int drawableIcon2;
    public static final int drawableIcon3;
    public static final int drawableIcon4;

    static {
        drawableIcon1 = 2130837532;
        drawableIcon2 = 2130837533;
        drawableIcon3 = 2130837534;
        drawableIcon4 = 2130837535;
    }
}
