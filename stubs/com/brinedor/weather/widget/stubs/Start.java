package com.brinedor.weather.widget.stubs;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): installs the main app stand-in with three days of weather, places the
 * widget, lets the system run, and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainApp.install(RuntimeEnvironment.getApplication(), MainApp.weather("Hangzhou", "Light rain", 18.6, 11, 2, 15), new WeatherConfig(0), null);
        HomeScreen homeScreen = HomeScreen.get();
        int id = homeScreen.place(WidgetProvider.class, R.layout.weather_widget);
        System.out.println("The widget shows:\n" + HomeScreen.describe(homeScreen.getViewFor(id)));
    }
}
