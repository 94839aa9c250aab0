/*
 * Tells whether WeatherClientService may run: any state except explicitly disabled counts, the
 * default included, and App.onCreate must have run first.
 */
package com.brinedor.weather.widget;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 天气service是否可用：组件未被禁用即可用
 */
public class ServiceStateChecker {

    public static boolean isEnabled() {
        App app = App.getInstance();
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, WeatherClientService.class))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
