/*
 * Drives the widget end to end under Robolectric. MainApp answers the repository's provider calls
 * and sends package broadcasts. HomeScreen places widgets, drains broadcasts and service starts
 * and fires alarms. Each test reads what the widget shows through HomeScreen.describe, one "name:
 * value" line per visible view. After sending an intent, a test runs runSystem, because services
 * and broadcasts take effect only when the home screen drains them. rebuilt shows what a full
 * rebuild from the kept updates gives, which catches partial updates that never reached the kept
 * views.
 */
package com.brinedor.weather.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.widget.ImageView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.stubs.HomeScreen;
import com.brinedor.weather.widget.stubs.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the widget does, run through the manifest's receivers, the service and the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String REQUEST_WEATHER = "com.weather.widget.starservice.REQUEST_WEATHER_DAT";

    private final Application app = RuntimeEnvironment.getApplication();
    private final HomeScreen homeScreen = HomeScreen.get();
    /**
     * Read by the first test to inspect the repeating refresh alarm.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * One day of weather with icon 11 and unit 0, so the widget has the city Hangzhou to draw in
     * Celsius.
     */
    private MainApp installMainApp(String background) {
        return MainApp.install(app, MainApp.weather("Hangzhou", "Light rain", 18.6, 11), new WeatherConfig(0), background);
    }

    private int placeWidget() {
        return homeScreen.place(WidgetProvider.class, R.layout.weather_widget);
    }

    /**
     * A click only fires a PendingIntent that starts a service or sends a broadcast, so the system
     * must run before the result shows.
     */
    private void click(int id, int view) {
        homeScreen.getViewFor(id).findViewById(view).performClick();
        homeScreen.runSystem();
    }

    private String shown(int id) {
        return HomeScreen.describe(homeScreen.getViewFor(id));
    }

    /** What the widget shows once the home screen rebuilds it from what the system keeps. */
    private String rebuilt(int id) {
        homeScreen.reconstructWidgetViewAsIfPhoneWasRotated(id);
        return shown(id);
    }

    /**
     * For view "temp", the line "temp: bitmap" yields "bitmap" after the name and the two
     * characters of ": " are cut; "item_temp: 78°/60°" is skipped because the prefix must match
     * from the start of the line.
     */
    private static List<String> values(String shown, String view) {
        return Arrays.stream(shown.split("\n")).filter(line -> line.startsWith(view + ": "))
                .map(line -> line.substring(view.length() + 2)).collect(Collectors.toList());
    }

    @Test
    public void placingTheWidgetSchedulesTheRefreshRequestsWeatherAndDrawsTheCache() {
        installMainApp(null);
        // the system has not run yet: all that follows is the widget's own doing
        int id = homeScreen.createWidget(WidgetProvider.class, R.layout.weather_widget);

        // Expects a repeating alarm every 30 × 60 × 1000 = 1,800,000 ms that starts the service
        // with the periodic refresh action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Placing the widget also starts the service with a weather request, yet the city is
        // already drawn from the main app's cache before that service runs.
        assertEquals(REQUEST_WEATHER, shadowOf(app).getNextStartedService().getAction());
        assertEquals(List.of("Hangzhou"), values(shown(id), "city"));
    }

    @Test
    public void withoutTheMainAppTheWidgetKeepsLoading() {
        // With no main app, the repository returns null, so the widget shows only the loading text
        // and no city.
        int id = placeWidget();

        assertEquals(List.of("Loading weather…"), values(shown(id), "loading_error"));
        assertEquals(List.of(), values(shown(id), "city"));
    }

    @Test
    public void weatherFromTheServiceIsShownInTheMainAppsUnit() {
        MainApp mainApp = installMainApp(null);
        int id = placeWidget();
        // Day 0 (25/15 °C) feeds max_min, and days 1 and 2 (26/16, 27/17) feed the rows. With unit
        // 1 the expected values are truncated: 26 × 9 / 5 + 32 = 78.8 shows as 78°, and 16 gives
        // 60.8, which shows as 60°.
        mainApp.weather = MainApp.weather("Shanghai", "Sunny", 20, 0, 2, 15);
        mainApp.config = new WeatherConfig(1);

        WeatherClientService.sendAction(app, REQUEST_WEATHER);
        homeScreen.runSystem();
        // The expected Tue and Wed assume the default locale and time zone name these timestamps
        // that way.
        assertEquals("icon_weather: clear\ncity: Shanghai\nweather_des: Sunny\ntemp: bitmap\nmax_min: 77°/59°\n"
                + "item_week: Tue\nitem_weather: fewclouds\nitem_temp: 78°/60°\n"
                + "item_week: Wed\nitem_weather: snow\nitem_temp: 80°/62°\n"
                + "iv_setting: icon_settings\niv_skin: Skin\niv_refresh: Refresh\n", rebuilt(id));

        // Back in unit 0, the next request alone must bring back Celsius: 25°/15°, then 26°/16°
        // and 27°/17°.
        mainApp.config = new WeatherConfig(0);
        WeatherClientService.sendAction(app, REQUEST_WEATHER);
        homeScreen.runSystem();
        assertEquals(List.of("25°/15°"), values(shown(id), "max_min"));
        assertEquals(List.of("26°/16°", "27°/17°"), values(shown(id), "item_temp"));
    }

    @Test
    public void forecastKeepsFiveDaysAndUnknownIconsShowClear() {
        // Seven icon ids make seven days, but only days 1 to 4 (icons 0, 16, 1, 3) appear as rows.
        // Days 5 and 6 are dropped, and the current icon 99 shows as clear.
        MainApp.install(app, MainApp.weather("Hangzhou", "Light rain", 10, 99, 0, 16, 1, 3, 4, 10), new WeatherConfig(0), null);
        int id = placeWidget();

        assertEquals(List.of("clear"), values(shown(id), "icon_weather"));
        assertEquals(List.of("Tue", "Wed", "Thu", "Fri"), values(shown(id), "item_week"));
        assertEquals(List.of("clear", "tstorms", "nt_clear", "nt_fewclouds"), values(shown(id), "item_weather"));
    }

    @Test
    public void theAlarmUpdatesTheWidgetOnlyWhileTheScreenIsOn() {
        MainApp mainApp = installMainApp(null);
        int id = placeWidget();
        mainApp.weather = MainApp.weather("Shanghai", "Sunny", 20, 0);
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        // With the screen off the alarm still fires, but the city stays Hangzhou; only the second,
        // interactive firing brings Shanghai, as AppStateChecker.isRefreshAllowed requires.
        shadowOf(powerManager).setIsInteractive(false);
        assertTrue(homeScreen.fireAlarm());
        assertEquals(List.of("Hangzhou"), values(shown(id), "city"));

        shadowOf(powerManager).setIsInteractive(true);
        assertTrue(homeScreen.fireAlarm());
        assertEquals(List.of("Shanghai"), values(shown(id), "city"));
    }

    @Test
    public void refreshShowsTheSpinnerForFiveSecondsAndRequestsWeather() throws Exception {
        MainApp mainApp = installMainApp(null);
        int id = placeWidget();
        mainApp.weather = MainApp.weather("Shanghai", "Sunny", 20, 0);

        // The click swaps the refresh button for the spinner, and the new city is drawn once the
        // system has run.
        click(id, R.id.iv_refresh);
        assertEquals(List.of("spinning"), values(shown(id), "progress"));
        assertEquals(List.of(), values(shown(id), "iv_refresh"));
        assertEquals(List.of("Shanghai"), values(shown(id), "city"));

        // Real-time sleep 500 ms past the five-second spinner; the rebuild then proves the
        // refreshed city also reached the kept views.
        Thread.sleep(5500);
        assertEquals(List.of(), values(shown(id), "progress"));
        assertEquals(List.of("Refresh"), values(shown(id), "iv_refresh"));
        assertEquals(List.of("Shanghai"), values(rebuilt(id), "city"));
    }

    @Test
    public void skinShowsTheMainAppsBackgroundScaledDownWhenItHandsOne() {
        MainApp mainApp = installMainApp(null);
        int id = placeWidget();

        // With no background from the main app, the skin click leaves the background view without
        // an image.
        click(id, R.id.iv_skin);
        assertEquals(List.of(), values(shown(id), "widget_background"));

        mainApp.background = "stubs/background.png";
        click(id, R.id.iv_skin);
        ImageView background = homeScreen.getViewFor(id).findViewById(R.id.widget_background);
        // Only the scaled width is checked, and the rebuild that follows shows the skin change
        // kept the weather.
        assertEquals(32, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertEquals(List.of("Hangzhou"), values(rebuilt(id), "city"));

        // a later weather update keeps the background
        WeatherClientService.sendAction(app, REQUEST_WEATHER);
        homeScreen.runSystem();
        // describe prints "bitmap" for an image set from a bitmap rather than a resource, so the
        // background survived the weather update and the rebuild.
        assertEquals(List.of("bitmap"), values(rebuilt(id), "widget_background"));
    }

    @Test
    public void widgetAndSettingsClicksOpenTheMainAppWhileItIsThere() {
        installMainApp(null);
        int id = placeWidget();
        homeScreen.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // Installing the main app already launched it, so that start is cleared before the clicks
        // are checked.
        shadowOf(app).clearNextStartedActivities();

        click(id, R.id.relativeLayout);
        assertEquals(MainApp.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());
        click(id, R.id.iv_setting);
        assertEquals(MainApp.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());

        MainApp.uninstall(app);
        homeScreen.runSystem();
        click(id, R.id.relativeLayout);
        // Once the package is gone, a click starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        int id = placeWidget();
        assertTrue(homeScreen.isRunning(WeatherClientService.class));

        homeScreen.remove(id);
        assertFalse(homeScreen.isRunning(WeatherClientService.class));
        assertFalse(homeScreen.fireAlarm());
        // the stopped service no longer listens for the screen
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        homeScreen.runSystem();
        // The screen-on broadcast reaches no receiver, so nothing schedules the alarm again.
        assertFalse(homeScreen.fireAlarm());
    }

    @Test
    public void installingTheMainAppSwitchesToSettingsLaunchesItAndSchedulesTheRefresh() {
        int id = placeWidget();
        // Cancelling the alarm set at placement lets the final fireAlarm prove that installation
        // schedules the refresh again.
        PeriodicRefreshReceiver.cancelPeriodicRefresh(app);

        // freshly installed, the main app has no weather yet
        MainApp.install(app, null, new WeatherConfig(0), null);
        homeScreen.runSystem();
        assertEquals(List.of("icon_settings"), values(rebuilt(id), "iv_setting"));
        assertEquals(MainApp.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(homeScreen.fireAlarm());
    }

    @Test
    public void removingTheMainAppBringsTheLogoBack() {
        installMainApp(null);
        int id = placeWidget();

        MainApp.uninstall(app);
        homeScreen.runSystem();
        // Uninstalling swaps the settings icon back to the logo but keeps the weather already
        // drawn.
        assertEquals(List.of("weather_logo"), values(rebuilt(id), "iv_setting"));
        assertEquals(List.of("Hangzhou"), values(shown(id), "city"));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        int id = placeWidget();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        homeScreen.runSystem();
        assertEquals(List.of("spinning"), values(shown(id), "progress"));

        // Cleared so the count covers only the second screen-on. The single recorded intent is the
        // test's own broadcast, so no refresh followed within ten minutes.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        homeScreen.runSystem();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
