/*
 * Long-running started service through which the widget's timer and buttons act. Callers start it
 * with sendAction, and onStartCommand dispatches on the intent's action. A weather request
 * broadcasts the main app's cached weather. A skin click stores the main app's background and then
 * forwards the action. Alarm and refresh actions go straight to WidgetProvider, and widget or
 * settings clicks launch the main app. The screen receiver is registered only while the service
 * exists.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PreferenceStore;

/**
 * 小部件的后台service：取主app的天气，并把定时器和按钮的事件转给对应的 receiver
 */
public class WeatherClientService extends Service {

    /**
     * Registered in onCreate and unregistered in onDestroy, so screen events reach it only while
     * the service is alive.
     */
    private final ScreenListenerReceiver screenListenerReceiver = new ScreenListenerReceiver();

    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 亮屏、灭屏广播只发给动态注册的 receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and some intents may carry no action; the
        // service just stays up.
        if (intent == null || intent.getAction() == null)
            return START_STICKY;

        String action = intent.getAction();
        switch (action) {

            case "com.weather.widget.starservice.REQUEST_WEATHER_DAT":
                Intent update = new Intent("com.weather.widget.star.ACTION_UPDATE_WEATHER");
                // The extra is null when the main app gives no answer, so receivers of this
                // broadcast must accept a null weather.
                update.putExtra("INTENT_KEY_DATA", WeatherRepository.getInstance(this).getCachedWeather());
                sendBroadcast(update);
                break;

            case "com.weather.widget.star.CLICK_SKIN":
                // Stored before forwarding because apply updates the in-memory preferences at
                // once, so whatever reads the key after the broadcast sees the new path; a null
                // path removes the key.
                PreferenceStore.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", WeatherRepository.getInstance(this).getWidgetBackground());
                WidgetProvider.sendActionBroadcast(this, action);
                break;

            // 定时器和刷新按钮的事件交给对应的 receiver
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.weather.widget.star.CLICK_REFRESH":
                WidgetProvider.sendActionBroadcast(this, action);
                break;

            case "com.weather.widget.star.CLICK_WIDGET":
            case "com.weather.widget.star.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        // Actions not listed above are ignored, and the service still asks to be restarted.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
