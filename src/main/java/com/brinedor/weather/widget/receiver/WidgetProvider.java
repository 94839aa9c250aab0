/*
 * Draws the home-screen weather widget from a WeatherSetModel and keeps its clickable controls
 * pointed at WeatherClientService. Weather arrives either parcelled in an ACTION_UPDATE_WEATHER
 * broadcast or from WeatherRepository's cache in onUpdate. renderWeather rebuilds the full layout:
 * text, temperatures, background, up to five forecast days and every click handler. Broadcasts
 * from InstallationReceiver swap the settings icon and click targets, while refresh and skin patch
 * single views with partial updates. Adding the first widget starts the periodic refresh; removing
 * the last stops the service and cancels it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStateChecker;
import com.brinedor.weather.widget.util.BitmapHelper;
import com.brinedor.weather.widget.util.ColorHelper;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PreferenceStore;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小部件
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Holds the background value most recently read from PreferenceStore by applyWidgetBackground;
     * each call rereads it before use.
     */
    private String widgetBackground;

    /**
     * Sends a broadcast with only an action set. InstallationReceiver and ScreenListenerReceiver
     * use it to trigger the custom cases in onReceive. A failure to send is printed and swallowed,
     * so callers never see it.
     */
    public static void sendActionBroadcast(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted. Those actions match none of the custom cases below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        switch (action) {

            case "com.weather.widget.star.CLICK_REFRESH":
                EventLogger.log("点击刷新按钮");

                showRefreshProgress(context);
                break;

            case "com.weather.widget.star.CLICK_SKIN":
                // A fresh RemoteViews carrying only the background is pushed as a partial update,
                // so the other views keep their current content.
                applyWidgetBackground(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            case "com.weather.widget.star.INSTALLED_MAINAPP":// 已安装天气主app事件
                EventLogger.log("激活天气主app");

                // 动态改动小部件点击事件
                bindSettingsClick(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                // Two separate fresh RemoteViews are used, and each helper pushes its own partial
                // update: first the settings icon with CLICK_SETTING, then the CLICK_WIDGET target
                // on the main area.
                bindWidgetClickSimple(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));

                break;

            case "com.weather.widget.star.REMOVE_MAINAPP":// 移除主app事件
                EventLogger.log("移除主天气app");

                // 换回logo
                bindSettingsLogo(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));

                // 动态改动小部件点击事件
                bindWidgetClick(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            case "com.weather.widget.star.ACTION_UPDATE_WEATHER":
                // The model arrives parcelled under INTENT_KEY_DATA. A missing extra gives null,
                // which renderWeather ignores.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                // The id passed here is not read; renderWeather updates every instance through the
                // component name.
                renderWeather(context, -1, weatherSetModel);
                break;

        }

    }

    /**
     * A missing or empty stored background leaves the widget unchanged. Otherwise it sets the
     * background image on the given RemoteViews and pushes them as a partial update.
     */
    private void applyWidgetBackground(Context context, RemoteViews remoteViews) {

        widgetBackground = PreferenceStore.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (widgetBackground == null || widgetBackground.equals("")) {
            return;
        }

        remoteViews.setImageViewBitmap(R.id.widget_background, BitmapHelper.transform(BitmapHelper.loadBitmap(widgetBackground), 2));

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Scheduling here also fires one immediate weather request, unless ServiceStateChecker
        // reports the service disabled.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // 刷新间隔为1800000毫秒，为半小时
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // 显示缓存的天气
        if (!updateInProgress) {
            // Reached only while this instance's flag is still false. It draws the last cached
            // model to all instances, or nothing when the cache is empty.
            WeatherSetModel weatherSetModel = WeatherRepository.getInstance(context).getCachedWeather();
            if (weatherSetModel != null)
                renderWeather(context, AppWidgetManager.INVALID_APPWIDGET_ID, weatherSetModel);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Runs when the first instance is placed; together with onDisabled this brackets the
        // lifetime of the refresh alarm.
        EventLogger.log("添加桌面小部件");
        // 第一个 widget 添加时开启
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {

        // Runs only after the last instance is removed, so no remaining widget relies on the
        // service or alarm stopped here.
        EventLogger.log("移除桌面小部件");
        // 必须移除所有实例的时候关闭时调用
        // 关闭天气service， 让其停止在后台运行。
        WeatherClientService.stop(context);
        // 取消定期刷新
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);

        super.onDisabled(context);
    }

    /**
     * Swaps the refresh icon for the progress view at once and starts the periodic refresh, which
     * also requests data immediately. A Timer swaps the views back after 5,000 ms, whether or not
     * new weather has arrived. Both swaps are partial updates of just these two views, leaving the
     * rest of the layout as it is.
     */
    private void showRefreshProgress(final Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);

        // 点击刷新后，开始进行刷新动画
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // 启动定时刷新
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // 5秒后停止刷新动画
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer's background thread. It builds fresh RemoteViews holding only
                // the two visibility changes.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);

                // 刷新天气结束，停止刷新动画
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), remoteViews);
            }
        };

        // A new Timer is created on each refresh click, so rapid clicks each schedule their own
        // restore five seconds after that click.
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), remoteViews);
    }

    /**
     * Set by renderWeather once a non-null weather model arrives, and read by onUpdate to skip
     * drawing the cached copy; it belongs to this provider instance only.
     */
    private boolean updateInProgress = false;

    /**
     * Builds a complete layout from the model and replaces every instance with updateAppWidget.
     * Because this is a full update, anything not set on remoteViews here would be lost, including
     * the background and click handlers, which is why those go onto the same object. It returns
     * without drawing if the model, its weather part or the app config is null.
     */
    public void renderWeather(final Context context, final int appWidgetId, WeatherSetModel weatherSetModel) {

        if (null == weatherSetModel)
            return;
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null)
            return;
        // The flag is set before the config check, so a null config still marks an update as
        // started even though nothing is drawn.
        updateInProgress = true;

        WeatherConfig weatherConfig = App.getInstance().getConfig();
        if (weatherConfig == null)
            return;

        ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE); // 隐藏错误提示


        // Set the text
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // The background is set on these RemoteViews, so the full update at the end keeps it.
        applyWidgetBackground(context, remoteViews);

        // Pixel size for the temperature text, which BitmapHelper draws into a bitmap rather than
        // setting it as TextView text.
        int fontSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // Unit 0 selects the plain value and any other unit the Fah value. The (int) cast
        // truncates toward zero: 23.7 shows 23° and -3.6 shows -3°. Locale.ENGLISH keeps ASCII
        // digits whatever the device locale.
        if (weatherConfig.getTemperatureUnit() == 0) {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapHelper.drawText(context, String.format(Locale.ENGLISH, "%d°", (int) (weatherModel.getCurrentTemp())), ColorHelper.getTextColor(), fontSize, -1));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapHelper.drawText(context, String.format(Locale.ENGLISH, "%d°", (int) (weatherModel.getCurrentTempFah())), ColorHelper.getTextColor(), fontSize, -1));
        }

        // Attaches the settings icon and every click handler to remoteViews.
        bindControlClicks(context, remoteViews);

        List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfoList;
        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        // Without daily data, the max/min text and the forecast rows stay as this fresh layout
        // defines them, because the full update replaces whatever was shown before.
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {

            // Caps the forecast at five entries. With seven days, subList(0, 5) keeps entries 0–4:
            // entry 0 fills today's max/min and entries 1–4 become four rows.
            if (weatherDailyModel.getWeathers().size() > 5) {
                weatherDailyInfoList = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                weatherDailyInfoList = weatherDailyModel.getWeathers();
            }

            // Empties the container before adding rows, so only rows added in this loop appear.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < weatherDailyInfoList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weatherDailyInfoList.get(i);

                if (i == 0) {

                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) (weatherDailyInfo.getTempMax()), (int) (weatherDailyInfo.getTempMin())));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) (weatherDailyInfo.getTempMaxFah()), (int) (weatherDailyInfo.getTempMinFah())));
                    }

                } else {

                    // Each later day gets its own row, inflated from R.layout.item and filled with
                    // its temperatures, its weekday from getDt and its icon, then appended in list
                    // order.
                    RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) (weatherDailyInfo.getTempMax()), (int) (weatherDailyInfo.getTempMin())));
                    } else {
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) (weatherDailyInfo.getTempMaxFah()), (int) (weatherDailyInfo.getTempMinFah())));
                    }

                    itemViews.setTextViewText(R.id.item_week, DateFormatter.formatWeekday(weatherDailyInfo.getDt()));
                    itemViews.setImageViewResource(R.id.item_weather, getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));

                    remoteViews.addView(R.id.linearLayout, itemViews);
                }
            }
        }

        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Update the widget
        appWidgetManager.updateAppWidget(currentWidget, remoteViews);
    }

    /**
     * 天气对应图标
     */
    public int getWeatherIconRes(int weatherIconID) {
        // Maps the weather id to a drawable; 0 and any id outside 1–19 fall back to clear. Several
        // ids share one icon: 6 and 7 brokenclouds, 8 and 9 fog, 11–14 and 19 rain, and 15, 17 and
        // 18 snow.
        int iconRes = R.mipmap.clear;
        switch (weatherIconID) {
            case 1:
                iconRes = R.mipmap.nt_clear;
                break;
            case 2:
                iconRes = R.mipmap.fewclouds;
                break;
            case 3:
                iconRes = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconRes = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconRes = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                iconRes = R.mipmap.brokenclouds;
                break;
            case 7:
                iconRes = R.mipmap.brokenclouds;
                break;
            case 8:
                iconRes = R.mipmap.fog;
                break;
            case 9:
                iconRes = R.mipmap.fog;
                break;
            case 10:
                iconRes = R.mipmap.hazy;
                break;
            case 11:
                iconRes = R.mipmap.rain;
                break;
            case 12:
                iconRes = R.mipmap.rain;
                break;
            case 13:
                iconRes = R.mipmap.rain;
                break;
            case 14:
                iconRes = R.mipmap.rain;
                break;
            case 15:
                iconRes = R.mipmap.snow;
                break;
            case 16:
                iconRes = R.mipmap.tstorms;
                break;
            case 17:
                iconRes = R.mipmap.snow;
                break;
            case 18:
                iconRes = R.mipmap.snow;
                break;
            case 19:
                iconRes = R.mipmap.rain;
                break;
        }
        return iconRes;
    }

    /**
     * 启动主天气app
     *
     * @param context
     */
    public void launchMainApp(Context context) {

        // getLaunchIntentForPackage returns null when the main app is absent or has no launcher
        // activity; the resulting NullPointerException is caught and printed. NEW_TASK lets a
        // non-activity context start it, and CLEAR_TOP with SINGLE_TOP reuse an instance already
        // on top.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            context.startActivity(launchIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示logo
     *
     * @param context
     */
    public void bindSettingsLogo(Context context, RemoteViews remoteViews) {


        // Shows the logo and makes that icon send CLICK_WIDGET to WeatherClientService, the same
        // target the main area gets when the main app is missing.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            Intent mainIntent = new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.star.CLICK_WIDGET");
            // Request code 0 with the CLICK_WIDGET action makes this the same PendingIntent as in
            // bindWidgetClick, so FLAG_UPDATE_CURRENT refreshes one shared token.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Instruct the widget manager to update the widget
        ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), remoteViews);

    }
    /**
     * 显示设置按钮
     *
     * @param context
     */
    public void bindSettingsClick(Context context, RemoteViews remoteViews) {


        // Replaces the logo with the settings icon, which now sends CLICK_SETTING to the service;
        // the change is pushed at once as a partial update.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        Intent settingIntent = new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.star.CLICK_SETTING");
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context,
                0,
                settingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), remoteViews);
    }

    public void bindWidgetClick(Context context, RemoteViews remoteViews) {

        try {
            Intent mainIntent = new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.star.CLICK_WIDGET");
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Instruct the widget manager to update the widget
        ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), remoteViews);
    }

    /**
     * Same target and push as bindWidgetClick, without the try/catch around building the
     * PendingIntent.
     */
    public void bindWidgetClickSimple(Context context, RemoteViews remoteViews) {

        Intent mainIntent = new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.star.CLICK_WIDGET");
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), remoteViews);

    }

    /**
     * 绑定设置、小部件、皮肤和刷新按钮的点击事件
     *
     * @param context
     */
    private void bindControlClicks(Context context, RemoteViews remoteViews) {

        // Logo plus CLICK_WIDGET when the main app is missing and settings icon plus CLICK_SETTING
        // when it is present, set on the caller's RemoteViews like the rest.
        if (!AppStateChecker.isMainAppInstalled(context)) {
            // 显示logo
            bindSettingsLogo(context, remoteViews);
        } else {
            // 显示设置
            bindSettingsClick(context, remoteViews);
        }

        // Each helper here also calls partiallyUpdateAppWidget with the layout built so far.
        // During renderWeather, the instances therefore receive these intermediate updates before
        // the final full one.
        if (!AppStateChecker.isMainAppInstalled(context)) {
            bindWidgetClick(context, remoteViews);
        } else {
            bindWidgetClickSimple(context, remoteViews);
        }

        // Skin and refresh share request code 0 with the other click intents, but their distinct
        // actions keep each PendingIntent separate, so setting one does not overwrite another's
        // target.
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.star.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.star.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

}
