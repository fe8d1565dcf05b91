package com.ibm.jsse2;

/**
 * Debug tracing, switched on by the system property javax.net.debug:
 * an option is on when the property's value names it.
 */
final class Debug {

    private Debug() {
    }

    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug");
        return value != null && value.length() > 0 && value.contains(option);
    }
}
