/*
 * Answers the repository's provider calls from public fields that tests may replace at any time,
 * so each call sees the current values. install and uninstall make the package known or unknown
 * and notify the widget's installation receiver.
 */
package com.brinedor.weather.widget.stubs;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program: its
 * provider answers the widget's three calls with what the run hands it, and install/uninstall
 * make the package known (with a launcher activity) or unknown and send PACKAGE_ADDED/REMOVED.
 */
public class MainApp extends ContentProvider {

    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    public WeatherSetModel weather;
    public WeatherConfig config;
    public String background;

    /**
     * Weather as the main app caches it: the current weather with the first icon id, and a day
     * for each icon id from Monday 2026-12-14, each one degree warmer.
     */
    public static WeatherSetModel weather(String city, String description, double temp, int... iconIds) {
        List<WeatherDailyModel.WeatherDailyInfo> daily = new ArrayList<>();
        for (int i = 0; i < iconIds.length; i++)
            daily.add(new WeatherDailyModel.WeatherDailyInfo(1797249600L + i * 86400L, temp + 5 + i, temp - 5 + i, iconIds[i]));
        return new WeatherSetModel(new WeatherModel(city, description, temp, iconIds[0]), new WeatherDailyModel(daily));
    }

    public static MainApp install(Context context, WeatherSetModel weather, WeatherConfig config, String background) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(packageInfo);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);

        MainApp app = Robolectric.setupContentProvider(MainApp.class, PACKAGE + ".provider");
        app.weather = weather;
        app.config = config;
        app.background = background;
        sendPackageBroadcast(context, Intent.ACTION_PACKAGE_ADDED);
        return app;
    }

    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
        ShadowContentResolver.registerProviderInternal(PACKAGE + ".provider", null);
        sendPackageBroadcast(context, Intent.ACTION_PACKAGE_REMOVED);
    }

    /** Robolectric drops the manifest's data scheme, so the system's broadcast names the receiver. */
    private static void sendPackageBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action, Uri.fromParts("package", PACKAGE, null))
                .setComponent(new ComponentName(context, InstallationReceiver.class)));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        switch (method) {
            case "getCachedWeather":
                bundle.putParcelable("INTENT_KEY_DATA", weather);
                break;
            case "getConfig":
                bundle.putParcelable("INTENT_KEY_CONFIG", config);
                break;
            case "getWidgetBackground":
                bundle.putString("KEY_LASTEST_WIDGET_BACKGROUND", background);
                break;
            default:
                return null;
        }
        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
