package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** dt in Unix seconds to the short weekday name of the device's locale. */
    public static String getWeekday(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
