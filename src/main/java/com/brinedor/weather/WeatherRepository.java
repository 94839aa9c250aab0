/*
 * Reads the main weather app's cached weather, settings and widget background through one
 * ContentResolver.call per request on a single provider URI. Each public getter names a provider
 * method and the Bundle key that holds its answer, and all of them share call. A lazily created,
 * process-wide instance holds only the application context, and every getter returns null when the
 * main app gives no answer.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * 通过主app的 ContentProvider 读取天气、设置和小部件背景；主app不应答时返回 null
 */
public class WeatherRepository {

    private static final Uri MAIN_APP_URI = Uri.parse("content://com.brinedor.temperature.weather.provider");

    private static WeatherRepository instance;

    private final Context context;

    private WeatherRepository(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; every later call
     * ignores its context argument.
     */
    public static synchronized WeatherRepository getInstance(Context context) {
        if (instance == null)
            instance = new WeatherRepository(context.getApplicationContext());
        return instance;
    }

    public WeatherSetModel getCachedWeather() {
        return call("getCachedWeather", "INTENT_KEY_DATA");
    }

    public WeatherConfig getConfig() {
        return call("getConfig", "INTENT_KEY_CONFIG");
    }

    public String getWidgetBackground() {
        return call("getWidgetBackground", "KEY_LASTEST_WIDGET_BACKGROUND");
    }

    @SuppressWarnings("unchecked")
    private <T> T call(String method, String key) {
        Bundle bundle;
        try {
            bundle = context.getContentResolver().call(MAIN_APP_URI, method, null, null);
        } catch (IllegalArgumentException e) {
            // 主app未安装
            return null;
        }
        if (bundle == null)
            return null;
        // Without the app's class loader, the Parcelable config and weather inside the returned
        // bundle could not be rebuilt when they are read.
        bundle.setClassLoader(WeatherRepository.class.getClassLoader());
        // A missing key gives null. A value of a type other than the caller expects fails with
        // ClassCastException at the caller's assignment, because the generic cast itself checks
        // nothing.
        return (T) bundle.get(key);
    }
}
