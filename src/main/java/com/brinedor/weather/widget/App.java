/*
 * Application that keeps a static handle to itself for code that has no Context, such as
 * NetworkUtils. It also registers the screen-on receiver for the life of the process.
 * getInstance() returns null until onCreate has run.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {

    private static App instance;
    /**
     * The unit is read from the locale on each getTemperatureUnit() call, so one instance serves
     * the whole process.
     */
    private final WeatherConfig weatherConfig = new WeatherConfig();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the receiver is registered, so a screen-on broadcast that arrives later
        // already finds the instance.
        instance = this;
        // SCREEN_ON reaches only receivers registered at run time, never the manifest.
        registerReceiver(new ScreenListenerReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }
}
