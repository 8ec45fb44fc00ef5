/*
 * Converts dp to pixels with the display's density factor; for example, 10dp at density 2.0 gives
 * 20px.
 */
package ru.bravevan.advancestickers.utils;

import android.content.Context;

public class UnitsHelper {
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
