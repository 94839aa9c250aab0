/*
 * Snapshot of the current weather (city, description, Celsius temperature, icon id) that is
 * serialized into a parcel together with the forecast.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前天气，温度为摄氏度
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final double currentTemp;
    private final int weatherIconID;

    public WeatherModel(String city, String weatherDesc, double currentTemp, int weatherIconID) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.currentTemp = currentTemp;
        this.weatherIconID = weatherIconID;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    /**
     * Package-private so that WeatherDailyInfo shares the conversion. For example, 20 gives 20 × 9
     * / 5 + 32 = 68.0, and 26 gives 78.8 with no rounding here.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
