/*
 * Started service that dispatches on the intent's action. A weather request runs the blocking
 * fetch on a new thread and broadcasts ACTION_UPDATE_WEATHER with the model when the fetch
 * succeeds. Refresh, alarm and skin actions are forwarded to WidgetProvider as broadcasts; the
 * skin action first stores the next background in the preferences. Settings and widget taps launch
 * the main app. It never binds and is not sticky.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.brinedor.weather.WeatherManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs what the widget's buttons and alarm ask for, and fetches the weather off the main thread.
 */
public class WeatherClientService extends Service {

    /** The bundled backgrounds CLICK_SKIN cycles through; the layout starts on the first. */
    private static final int[] SKINS = {R.mipmap.skin_0, R.mipmap.skin_1, R.mipmap.skin_2};

    /**
     * Each call delivers the action to onStartCommand of the single running instance, creating it
     * if needed.
     */
    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    /**
     * WeatherWidgetTest expects this stop when the widget is disabled.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted or bare start carries no intent or no action; both cases return without
        // doing anything.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case "com.weather.widget.ClockWeatherForecastWidgetservice.REQUEST_WEATHER_DAT":
                // The application context is kept rather than the service, because the thread can
                // outlive the service.
                final Context context = getApplicationContext();
                // Android forbids network calls on the main thread, and requestWeatherSetModel
                // blocks for up to 10 s to connect plus 10 s to read.
                new Thread(() -> requestWeather(context)).start();
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.weather.widget.ClockWeatherForecastWidget.CLICK_REFRESH":
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            case "com.weather.widget.ClockWeatherForecastWidget.CLICK_SKIN":
                // The skin is stored before the broadcast so that the redraw it triggers reads the
                // new background.
                storeNextSkin();
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            case "com.weather.widget.ClockWeatherForecastWidget.CLICK_SETTING":
            case "com.weather.widget.ClockWeatherForecastWidget.CLICK_WIDGET":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        // Not sticky: after the process is killed the system does not restart the service, and no
        // intent is redelivered.
        return START_NOT_STICKY;
    }

    private static void requestWeather(Context context) {
        // A failure is logged by WeatherManager and leaves the widget as it is.
        WeatherSetModel model = WeatherManager.getInstance(context).requestWeatherSetModel();
        if (model != null) {
            Intent intent = new Intent("com.weather.widget.ClockWeatherForecastWidget.ACTION_UPDATE_WEATHER");
            // The model is sent as a Parcelable, so on the other side it is rebuilt from its JSON.
            intent.putExtra("INTENT_KEY_DATA", model);
            context.sendBroadcast(intent);
        }
    }

    private void storeNextSkin() {
        // The index steps through SKINS and wraps: with nothing stored, 0 + 1 gives 1; a stored 2
        // gives 3 % 3 = 0, the first skin.
        int next = (int) ((PrefsHelper.getLong(this, "skin_index", 0) + 1) % SKINS.length);
        // Reads the raw PNG bytes of the chosen mipmap so they can be kept as text in the
        // preferences.
        try (InputStream in = getResources().openRawResource(SKINS[next])) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                png.write(buffer, 0, n);
            }
            // NO_WRAP keeps the Base64 on one line. The index is saved only after the read
            // succeeds, so an IOException leaves the previous skin and index in place.
            PrefsHelper.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            PrefsHelper.putLong(this, "skin_index", next);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
