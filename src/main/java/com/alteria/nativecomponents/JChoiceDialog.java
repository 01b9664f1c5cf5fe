/*
 * Shows a list dialog on the UI thread and reports the chosen row to native code through
 * itemSelected, using the handle given at construction. Tapping a row reports its index and then
 * dismisses the dialog, while cancelling reports -1. The dialog theme and the title view depend on
 * the platform API level and the style value.
 */
package com.alteria.nativecomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class JChoiceDialog implements DialogInterface.OnClickListener {

    private final static int STYLE_BLACK_TRANSPARENT = 0;
    private final static int STYLE_BLACK_OPAQUE = 1;
    
    private long mNativeInstance;
    private String mTitle;
    private int mStyle;
    private String[] mButtonLabels;
    private boolean mCancelable;

    /**
     * Only the handle, title, style, labels and cancel flag are kept, and the labels become the
     * list rows in order.
     */
    public JChoiceDialog(long nativeInstance, String title, int style, String[] buttonLabels, int textBgColor_R, int textBgColor_G, int textBgColor_B, int textBgColor_A, boolean cancelable) {
        mNativeInstance = nativeInstance;
        mTitle = title;
        mStyle = style;
        mButtonLabels = buttonLabels;
        mCancelable = cancelable;
    }

    /**
     * Builds a title TextView styled for the running API level. Levels below 11 get no colour
     * override, and levels 11 and 12 get a blue colour unless the style is the opaque one.
     */
    public static TextView getDialogTitleView(Context context, String title, int style) {
        TextView view = new TextView(context);

        if (QmlApi.Companion.getApiLevel() >= 13) {
            view.setTextAppearance(context, android.R.style.TextAppearance_Holo_DialogWindowTitle);
        }
        else {
            view.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
            if (QmlApi.Companion.getApiLevel() >= 11) {
                if (style != STYLE_BLACK_OPAQUE) {
                    view.setTextColor(Color.parseColor("#ff33b5e5"));
                }
            }
        }

        // Density is truncated to a whole multiplier. At density 2.0 the padding becomes 18 px
        // left and right and 20 px top and bottom.
        int m = (int)context.getResources().getDisplayMetrics().density;

        view.setPadding(9*m, 10*m, 9*m, 10*m);

        // Titles longer than 50 characters are drawn at three quarters of the default text size.
        if (title.length() > 50) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * 0.75f);
        }
        view.setText(title);

        return view;
    }

    public native void itemSelected(long nativeInstance, int index);

    public void show() {
        QmlApi.Companion.ld("showing");

        QmlApi.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                TextView titleView;

                // Below API 11 the Builder constructor that takes a theme is unavailable, so the
                // default theme is used.
                if (QmlApi.Companion.getApiLevel() < 11) {
                    builder = new AlertDialog.Builder(QmlApi.instance);
                    titleView = getDialogTitleView(builder.getContext(), mTitle, STYLE_BLACK_TRANSPARENT);
                }
                else {
                    int theme;

                    // map the dialog style to an AlertDialog theme
                    switch (mStyle) {
                        case STYLE_BLACK_TRANSPARENT:
                            theme = AlertDialog.THEME_HOLO_DARK;
                            break;
                        case STYLE_BLACK_OPAQUE:
                            theme = AlertDialog.THEME_TRADITIONAL;
                            break;
                        default:
                            theme = AlertDialog.THEME_HOLO_LIGHT;
                    }

                    builder = new AlertDialog.Builder(QmlApi.instance, theme);
                    titleView = getDialogTitleView(builder.getContext(), mTitle, theme);
                }

                // With an empty title the builder gets no title at all, so no header is shown.
                if (!mTitle.equals("")) {
                    builder.setCustomTitle(titleView);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(), android.R.layout.simple_list_item_1, mButtonLabels);
                // This object is the click listener, so row taps arrive in onClick with the row's
                // position.
                builder.setAdapter(adapter, JChoiceDialog.this);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling reports index -1, which lets native code tell a cancel apart
                        // from a real choice.
                        itemSelected(mNativeInstance, -1);
                    }
                });
                builder.setCancelable(mCancelable);
                builder.show();
            }

        });
    }

    @Override
    public void onClick(DialogInterface d, int index) {
        // Native code is told first, then the dialog is closed.
        itemSelected(mNativeInstance, index);
        d.dismiss();
    }
}
