/*
 * Base for Android views driven from native code. Callers set position, size and visibility from
 * any thread, and the changes are applied on the UI thread. The view is created lazily through
 * initialize, then placed inside an inflated full-screen overlay added to the activity, where
 * layout margins position it.
 */
package com.alteria.nativecomponents;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class JNativeView {

    protected View mView = null;
    protected boolean initialized = false;

    protected boolean mVisible = true;
    private LinearLayout mOverlay = null;

    private boolean mDebugMessages = false;
    private boolean mVerboseMessages = false;

    protected void ld(String f, Object... args) {
        if (mDebugMessages) Log.d(getClass().getSimpleName(), String.format(f, args));
    }

    protected void lv(String f, Object... args) {
        if (mVerboseMessages) Log.d(getClass().getSimpleName(), String.format(f, args));
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * Calls initialize while not initialized, and on the first call with a view it inflates the
     * overlay, adds it over the whole content area and puts mView inside it. It returns false
     * while no view exists, so callers skip the update.
     */
    private boolean initView() {
        if (!initialized) initialize();
        if (mView == null) return false;
        if (mOverlay == null) {
            mOverlay = (LinearLayout)((LayoutInflater)QmlApi.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(QmlApi.instance.appMetadata().getInt("com.alteria.nativecomponents.overlayview"), null);
            QmlApi.instance.addContentView(mOverlay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mOverlay.addView(mView);
        }
        return true;
    }

    protected void initialize() { }

    public void setVisible(final boolean visible) {
        mVisible = visible;
        QmlApi.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!initView()) return;

                // GONE rather than INVISIBLE, so a hidden view takes no layout space.
                mView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    protected int mX, mY, mWidth, mHeight;

    public void resize(int x, int y, int w, int h) {

        lv("resize(%d, %d, %d, %d)", x, y, w, h);
        // Unchanged geometry returns early and posts nothing to the UI thread.
        if ((mX == x) && (mY == y) && (mWidth == w) && (mHeight == h)) return;

        mX = x;
        mY = y;
        mWidth = w;
        mHeight = h;

        // The runnable reads the fields when it runs, so if several resizes queue up, each one
        // applies the latest values.
        QmlApi.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!initView()) return;

                // The cast holds because initView added mView to the LinearLayout overlay. The
                // margins act as the x and y offsets.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mView.getLayoutParams();
                lp.width = mWidth;
                lp.height = mHeight;
                lp.leftMargin = mX;
                lp.topMargin = mY;
                mView.setLayoutParams(lp);

                lv("width: %d, height: %d", mWidth, mHeight);
            }
        });

    }
}
