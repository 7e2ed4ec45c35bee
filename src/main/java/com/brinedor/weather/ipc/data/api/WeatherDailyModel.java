/*
 * Gson fills the forecast list from the server's "weathers" array. Each day carries its maximum
 * and minimum in °C, and the Fahrenheit getters convert on each call through
 * WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/** The forecast, one entry a day from today on. */
public class WeatherDailyModel {

    /**
     * Gson leaves this null when the JSON has no "weathers" key.
     */
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo {

        /** The day, in Unix seconds. */
        private long dt;
        private double tempMax;
        private double tempMin;
        private int weatherIconID;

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
         * Example: a maximum of 10 °C gives 10 * 9 / 5 + 32 = 50.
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
