/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach it, and reads the main app's settings through WeatherRepository.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {

    private static App instance;

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * 主app的天气设置，主app不应答时为 null
     */
    public WeatherConfig getConfig() {
        return WeatherRepository.getInstance(this).getConfig();
    }
}
