package com.brinedor.weather;

import android.content.Context;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.PrefsHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the weather from the weather server and keeps the last set in the preferences.
 */
public class WeatherManager {

    /** Overrides the string resource weather_url. */
    public static final String KEY_WEATHER_URL = "weather_url";
    private static final String KEY_WEATHER_SET = "weather_set";

    private static WeatherManager instance;
    private final Context context;

    private WeatherManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WeatherManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherManager(context);
        }
        return instance;
    }

    /**
     * Blocks on the network; null, with the kept set unchanged, when the server can't be reached
     * or its answer is no weather set.
     */
    public WeatherSetModel requestWeatherSetModel() {
        String url = PrefsHelper.getString(context, KEY_WEATHER_URL, context.getString(R.string.weather_url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                WeatherSetModel model = WeatherSetModel.fromJson(in);
                if (model == null || model.getWeatherModel() == null) {
                    throw new IOException("no current weather in the answer");
                }
                PrefsHelper.putString(context, KEY_WEATHER_SET, model.toJson());
                return model;
            }
        } catch (Exception e) {
            Log.w("WeatherManager", "weather request to " + url + " failed", e);
            return null;
        }
    }

    /** The last fetched set, or null before the first fetch. */
    public WeatherSetModel getWeatherSetModel() {
        String json = PrefsHelper.getString(context, KEY_WEATHER_SET, null);
        return json == null ? null : WeatherSetModel.fromJson(new StringReader(json));
    }
}
