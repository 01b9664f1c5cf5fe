/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

public interface SODocSaveListener {
    /** result 0 is success. */
    void onComplete(int result, int error);
}
