package app.ids;

public final class IntegerIds {
    /**
     * Set in a static block, so this is not a compile-time constant. Callers read it at run time
     * instead of inlining it.
     */
    public static final int integerResource;

    static {
        integerResource = 2131755008;
    }
}
