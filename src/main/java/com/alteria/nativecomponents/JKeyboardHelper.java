/*
 * Registers a global-layout listener on the activity's content view. On every layout pass it
 * reports to native code the visible window frame and the height hidden below it, using the handle
 * given at construction.
 */
package com.alteria.nativecomponents;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

// Class to help with keyboard positioning
public class JKeyboardHelper {

    private long mCppInstance;

    public JKeyboardHelper(long cppInstance) {
        mCppInstance = cppInstance;

        final Display display = QmlApi.instance.getWindowManager().getDefaultDisplay();
        final View rootView = QmlApi.instance.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point displaySize = new Point(0, 0);
                display.getSize(displaySize);
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // The last value is the display height minus the visible frame's bottom. A display
                // 1920 tall with a frame bottom of 1200 gives 720.
                keyboardChanged(mCppInstance, r.left, r.bottom, r.width(), displaySize.y - r.bottom);
            }
        });
    }

    public native void keyboardChanged(long cppInstance, int x, int y, int w, int h);
}
