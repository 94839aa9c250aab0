/*
 * Fixes the widget text color as opaque white for every caller.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Color;

public class ColorHelper {

    /**
     * 小部件文字颜色
     */
    public static int getTextColor() {
        return Color.WHITE;
    }
}
