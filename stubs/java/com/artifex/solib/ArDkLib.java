/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

public class ArDkLib {
    private static ConfigOptions mAppConfigOptions;

    public static void setAppConfigOptions(ConfigOptions options) {
        mAppConfigOptions = options;
    }

    public static ConfigOptions getAppConfigOptions() {
        return mAppConfigOptions;
    }
}
