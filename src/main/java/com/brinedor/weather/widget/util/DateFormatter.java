/*
 * Turns Unix seconds into the default locale's short weekday name.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * 星期简称，dt 为 Unix 秒
     */
    public static String formatWeekday(long dt) {
        // The seconds are scaled to milliseconds for Date. The day depends on the default time
        // zone.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
