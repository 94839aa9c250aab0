/*
 * Holds the day-by-day forecast as a Serializable list. Each day keeps its Unix-second time, its
 * Celsius maximum and minimum and an icon id. Fahrenheit values are not stored but computed on
 * each call through WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 每日预报，第一项为今天
 */
public class WeatherDailyModel implements Serializable {

    /**
     * The list is kept as passed, not copied, and it must itself be serializable for the forecast
     * to cross a parcel.
     */
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        /**
         * dt 为 Unix 秒，温度为摄氏度
         */
        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * For example, a maximum of 25 °C gives 25 × 9 / 5 + 32 = 77.0; any rounding is left to
         * the caller.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
