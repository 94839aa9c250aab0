/*
 * Watches package installs and removals and acts only when the package is the main weather app.
 * Each event is passed on as a broadcast that WidgetProvider turns into a new settings icon and
 * new click targets. A fresh install also tries to open the main app and starts the half-hourly
 * refresh through PeriodicRefreshReceiver. Removal only sends the broadcast.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.util.AppStateChecker;
import com.brinedor.weather.widget.util.EventLogger;

/**
 * 安装、移除主app时触发
 */
public class InstallationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Uri data;
        if (intent == null || (data = intent.getData()) == null)
            return;
        String action = intent.getAction();
        // Package broadcasts carry a package: URI, whose scheme-specific part is the bare package
        // name compared below. Without an intent or URI there is no package to match, so the event
        // is dropped above.
        String packageName = data.getSchemeSpecificPart();

        switch (action) {

            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("激活天气主app");
                    // 告诉系统主app号已安装
                    WidgetProvider.sendActionBroadcast(context, "com.weather.widget.star.INSTALLED_MAINAPP");

                    // The launch and scheduling below run only for a fresh install, not an update,
                    // and only if the checker also reports the main app as installed, not just on
                    // the broadcast's say-so.
                    if (AppStateChecker.isMainAppInstalled(context) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

                        PackageManager packageManager = context.getPackageManager();
                        // getLaunchIntentForPackage returns null when there is no launcher
                        // activity, and the catch swallows that and any startActivity failure, so
                        // scheduling below still runs. NEW_TASK is needed because a receiver
                        // context is not an activity.
                        try {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                        }

                        // 启动定时刷新
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

                    }

                }

                break;
            // EXTRA_REPLACING is not read here. An update of the main app, which the platform
            // reports as REMOVED then ADDED, therefore sends REMOVE_MAINAPP followed by
            // INSTALLED_MAINAPP.
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("移除主天气app");
                    //告诉系统主app号已卸载
                    WidgetProvider.sendActionBroadcast(context, "com.weather.widget.star.REMOVE_MAINAPP");
                }
                break;

        }

    }
}
