package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Stands for the analytics service the events were meant for: they go to Android's log only.
 */
public class EventLogger {

    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
