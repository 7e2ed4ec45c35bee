/*
 * Model of the weather server's JSON document, filled and written by one shared Gson.
 * WeatherManager keeps toJson() in the preferences and reads it back with fromJson(). Across a
 * Parcel the model travels as that same JSON string, so any field Gson maps survives the crossing
 * and no per-field parcel code is needed.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.StringReader;

/** The weather server's document; it crosses a Parcel as that same JSON. */
public class WeatherSetModel implements Parcelable {

    /**
     * Shared by every parse and write.
     */
    private static final Gson GSON = new Gson();

    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    /**
     * Gson returns null for an empty reader and throws on text it can't parse; WeatherManager's
     * catch covers the throw.
     */
    public static WeatherSetModel fromJson(Reader json) {
        return GSON.fromJson(json, WeatherSetModel.class);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole model as one string; createFromParcel must read exactly one string back.
        dest.writeString(toJson());
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // Runs the same Gson parse that the stored copy goes through.
            return fromJson(new StringReader(in.readString()));
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
