/*
 * Declares six fixed integer constants in one class; nothing shown reads them or derives their
 * values.
 */
package androidx.core.content.res.keys;

public final class ResourceKeys {

    /**
     * As compile-time constants, these are copied into any class that reads them when that class
     * compiles.
     */
    public static final int keyAlpha = 753474553;
    public static final int keyBeta = 810093367;
    public static final int keyGamma = -940986870;
    public static final int keyDelta = 1792493963;
    public static final int keyEpsilon = 1715813058;
    public static final int keyZeta = 720420311;

}
