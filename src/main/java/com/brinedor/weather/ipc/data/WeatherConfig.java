package com.brinedor.weather.ipc.data;

import java.util.Locale;

public class WeatherConfig {

    /**
     * 0 = Celsius, 1 = Fahrenheit; nothing stores a choice, so the device's locale decides.
     */
    public int getTemperatureUnit() {
        return "US".equals(Locale.getDefault().getCountry()) ? 1 : 0;
    }
}
