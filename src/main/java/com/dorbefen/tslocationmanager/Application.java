package com.dorbefen.tslocationmanager;

/**
 * Hands back the library's hidden strings. The three names are one call: each returns the
 * string it is given, as it stands.
 */
public final class Application {
    private Application() {}

    /**
     * Returns value unchanged, null included.
     */
    public static String decodeString(String value) {
        return value;
    }

    public static String decode(String value) {
        return decodeString(value);
    }

    public static String fhn(String value) {
        return decodeString(value);
    }
}
