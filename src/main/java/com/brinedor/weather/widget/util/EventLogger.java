/*
 * Writes an event at info level under one fixed log tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {

    public static void log(String event) {
        Log.i("WeatherWidget", event);
    }
}
