/*
 * A native spinner view that inflates its layout lazily and always draws as a square centred on
 * the given point, whatever width and height the caller passes.
 */
package com.alteria.nativecomponents;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class JActivityIndicator extends JNativeView {

    private final static int STYLE_LARGE = 0;
    private final static int STYLE_NORMAL = 1;

    private int mStyle;
    private int mColor;

    public void setStyle(int style) {
        mStyle = style;
    }
    public void setColor(int r, int g, int b, int a) {
        mColor = Color.argb(a, r, g, b);
    }

    protected void initialize() {
        LayoutInflater inflater = ((LayoutInflater) QmlApi.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        setView((RelativeLayout)inflater.inflate(QmlApi.instance.appMetadata().getInt("com.alteria.nativecomponents.activityindicator"), null));
        initialized = true;
    }

    @Override
    public void resize(int x, int y, int w, int h) {
        if (!initialized) initialize();

        Resources r = QmlApi.instance.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // The side is 48 dp for the large style and 32 dp for any other style, converted to
        // pixels. At density 2.0 the large style gives 96 px.
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mStyle == STYLE_LARGE ? 48 : 32, displayMetrics);

        // Shifting by half the side centres the square on (x, y). With size 96, a call at (200,
        // 300) places it at (152, 252).
        super.resize(x - (size/2), y - (size/2), size, size);
    }

}
