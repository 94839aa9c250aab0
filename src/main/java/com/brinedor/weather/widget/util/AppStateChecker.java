/*
 * Checks whether the main app's package is installed, and whether the screen is interactive, which
 * the refresh logic uses to allow a timed refresh.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

public class AppStateChecker {

    /**
     * 天气主app是否已安装
     */
    public static boolean isMainAppInstalled(Context context) {
        try {
            // Flags 0 request no extra package details; only whether the lookup throws matters
            // here.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 亮屏时才允许定时刷新
     */
    public static boolean isRefreshAllowed(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
