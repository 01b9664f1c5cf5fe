/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public class SOLib extends ArDkLib {
    private static SOClipboardHandler mClipboardHandler;
    private static SOLib mLib;

    /** The spreadsheet functions the library offers, by category. */
    private static final Map<String, String[]> FORMULAE = new LinkedHashMap<>();
    static {
        FORMULAE.put("Math", new String[] {"ABS", "ROUND", "SUM"});
        FORMULAE.put("Statistical", new String[] {"AVERAGE", "COUNT", "MAX", "MIN"});
        FORMULAE.put("Text", new String[] {"CONCATENATE", "LEFT", "LEN", "RIGHT"});
    }

    public static void setClipboardHandler(SOClipboardHandler handler) {
        mClipboardHandler = handler;
    }

    public static SOClipboardHandler getClipboardHandler() {
        return mClipboardHandler;
    }

    public static SOLib getLib(Activity activity) {
        if (mLib == null)
            mLib = new SOLib();
        return mLib;
    }

    public String[] getFormulae(String category) {
        return FORMULAE.get(category);
    }

    public String[] getFormulaeCategories() {
        return FORMULAE.keySet().toArray(new String[0]);
    }
}
