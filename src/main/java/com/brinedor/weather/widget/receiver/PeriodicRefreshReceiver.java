/*
 * Keeps one repeating inexact alarm that asks WeatherClientService for weather data, and lets
 * callers start or stop it. schedulePeriodicRefresh requests data at once, then replaces any
 * earlier alarm with one firing every 30 minutes. cancelPeriodicRefresh removes that alarm. Both
 * build the same service PendingIntent (request code 0, PERIODIC_ALARM_ACTION), which is what lets
 * the cancel match the scheduled alarm. onReceive answers PERIODIC_ALARM_ACTION with the same
 * weather request, behind the enable checks.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.ServiceStateChecker;
import com.brinedor.weather.widget.util.AppStateChecker;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 处理定时刷新事件，在不需要的时候可关闭
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final int ONE_SECOND_MS = 1000;
    public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    /**
     * 1000 × 1000 = 1,000,000 ms, about 16.7 minutes. The product is computed in int, where it
     * fits easily, then widened to long.
     */
    public static final long LONG_DELAY_MS = ONE_SECOND_MS * 1000;

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.star.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both gates are checked before the intent is even looked at, so while refresh is disabled
        // a valid alarm action does nothing.
        if (!ServiceStateChecker.isEnabled() || !AppStateChecker.isRefreshAllowed(context))
            return;

        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {

            case PERIODIC_ALARM_ACTION:
                // 定时器触发时刷新天气
                WeatherClientService.sendAction(context, "com.weather.widget.starservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    /**
     * Shared entry for the install, screen-on, widget and refresh-click paths. When
     * ServiceStateChecker reports disabled, it neither requests data nor touches the alarm. The
     * interval is ONE_HOUR_MS / 2 = 1,800,000 ms.
     */
    public static void schedulePeriodicRefresh(Context context) {
        if (!ServiceStateChecker.isEnabled())
            return;
        // 定时每半小时刷新一次
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context, ONE_HOUR_MS / 2);
    }

    public static void cancelPeriodicRefresh(Context context) {

        // 获取alarm服务
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 取消已启用的定时器
        alarmManager.cancel(PendingIntent.getService(
                context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * ELAPSED_REALTIME_WAKEUP counts time since boot and may wake the device. The first firing is
     * one interval away, for example now + 1,800,000 ms, because the immediate request below
     * already covers the present moment.
     */
    private static void schedulePeriodicRefresh(Context context, int scheduleIntervalMillis) {

        // 获取alarm服务
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 立即请求一次天气数据
        WeatherClientService.sendAction(context, "com.weather.widget.starservice.REQUEST_WEATHER_DAT");

        // PendingIntents match on component, action and request code. With FLAG_UPDATE_CURRENT,
        // repeated calls therefore reuse one token, and the cancel followed by setInexactRepeating
        // leaves a single alarm instead of stacking them.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 取消已启用定时器
        alarmManager.cancel(pendingIntent);
        // 设置定时器
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + scheduleIntervalMillis,
                scheduleIntervalMillis, pendingIntent);
    }

}
