package com.dorlalix;

/** Expected native artifact versions; the server bundles a single fixed version. */
public final class DorlaLixNatives {
    public static final String BUNDLED_NATIVE_VERSION = "0.21.2";

    private DorlaLixNatives() {}

    /**
     * The platform argument is ignored. Every platform expects the same bundled version.
     */
    public static String expectedFor(String platform) {
        return BUNDLED_NATIVE_VERSION;
    }
}
