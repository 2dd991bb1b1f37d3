package app.ids;

public final class LayoutIds {
    /**
     * Set in a static block, so these are not compile-time constants. Callers read them at run
     * time instead of inlining them.
     */
    public static final int layoutDetail;
    public static final int layoutList;
    public static final int layoutMain;

    static {
        layoutMain = 2131427330;
        layoutDetail = 2131427359;
        layoutList = 2131427371;
    }
}
