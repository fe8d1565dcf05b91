package com.ibm.jsse2;

/**
 * Strict mode, switched on by the system property com.ibm.jsse2.strictMode=true.
 */
final class StrictMode {

    private StrictMode() {
    }

    static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.jsse2.strictMode");
    }
}
