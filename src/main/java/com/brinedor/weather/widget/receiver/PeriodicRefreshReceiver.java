/*
 * Drives the widget's periodic weather refresh with AlarmManager. scheduleRefresh asks
 * WeatherClientService for weather at once, then replaces any existing alarm with an inexact
 * repeating one every 30 minutes. That alarm sends a PendingIntent with PERIODIC_ALARM_ACTION to
 * the service. cancelRefresh removes the alarm by rebuilding a matching PendingIntent. onReceive
 * turns a PERIODIC_ALARM_ACTION broadcast into a weather request, but only while the network is up
 * and refresh is enabled in the settings.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.WidgetSettings;
import com.brinedor.weather.widget.NetworkUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

  public static final String PERIODIC_ALARM_ACTION =
          "com.weather.widget.ClockWeatherForecastWidget.receiver.action.widget.PERIODIC_ALARM";
  /**
   * 1000 * 1000 ms is 1,000,000 ms, about 16.7 minutes.
   */
  public static final long DEFAULT_DELAY = 1000 * 1000L;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Exit, if there is no network or refreshing is not enabled
    if (!NetworkUtils.isNetworkAvailable() || !WidgetSettings.isRefreshEnabled(context)) {
      return;
    }

    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        switch (action) {
          case PERIODIC_ALARM_ACTION:
            // Any other action is ignored.
            WeatherClientService.startWithAction(context, "com.weather.widget.ClockWeatherForecastWidgetservice.REQUEST_WEATHER_DAT");
            break;
        }
      }
    }
  }

  public static final int MILLIS_PER_SECOND = 1000;
  public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
  /**
   * 60 * 60,000 = 3,600,000 ms.
   */
  public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
  /**
   * Without network this neither fetches nor arms the alarm, so a call made offline leaves any
   * earlier alarm in place.
   */
  public static void scheduleRefresh(Context context) {
    // Exit, if there is no network
    if (!NetworkUtils.isNetworkAvailable()) {
      return;
    }

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The fetch happens now, so the widget does not wait a full interval for its first data.
    WeatherClientService.startWithAction(context, "com.weather.widget.ClockWeatherForecastWidgetservice.REQUEST_WEATHER_DAT");
    PendingIntent pendingIntent = PendingIntent
            .getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction(PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
    // The request code, component and action all match the previous call's, so cancel drops the
    // old alarm and each call restarts the countdown from now.
    am.cancel(pendingIntent);

    // Used for both the first delay and the interval.
    long delay =  MILLIS_PER_MINUTE * 30;//小部件半小时刷新一次
    // The delay is 30 * 60,000 = 1,800,000 ms. Elapsed realtime keeps counting through sleep, and
    // WAKEUP wakes the device. Being inexact lets the system batch the alarm with others.
    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delay,
            delay, pendingIntent);
  }

  public static void cancelRefresh(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // It must match scheduleRefresh's intent exactly (code 0, same service, same action) for
    // cancel to find the alarm.
    PendingIntent pi = PendingIntent.getService(context, 0
            , new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION)
            , PendingIntent.FLAG_CANCEL_CURRENT);
    am.cancel(pi);
  }
}
