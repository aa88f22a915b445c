/*
 * Converts dp to pixels and reads the screen's pixel size from the context's display metrics.
 */
package com.lorrato.mgbottle.utils;

import android.content.Context;

public class ScreenUtil {

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values, e.g. 11dp at density 1.5 is 16.5,
        // giving 17.
        return (int) (dp * density + 0.5f);
    }

    public static int screenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
