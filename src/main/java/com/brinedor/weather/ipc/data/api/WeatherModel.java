/*
 * Gson fills this model from the server JSON; only the Celsius values are stored, and Fahrenheit
 * is derived on each call.
 */
package com.brinedor.weather.ipc.data.api;

/** The current weather, temperatures in °C. */
public class WeatherModel {

    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;

    /**
     * Example: -3.6 °C gives -32.4 / 5 + 32 = 25.52 °F.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    /** 0-19, see WidgetProvider.getWeatherIcon. */
    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }
}
