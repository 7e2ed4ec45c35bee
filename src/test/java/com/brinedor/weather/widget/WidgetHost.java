/*
 * Plays the launcher's part under Robolectric. addWidget places the widget, and runPhone
 * repeatedly runs the started services and delivers queued broadcasts until a condition holds.
 * WeatherWidgetTest uses both helpers. host() fetches through the app's default URL, waits until
 * the error view is gone, and prints the visible views as text.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's part on the phone that Robolectric plays: puts the widget on the home screen,
 * runs what the app starts and prints what the widget shows. The phone's locale is en-GB (°C).
 * Start stubs/weather-server first, then: mvn -q test -Dtest=WidgetHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class WidgetHost {

    @Test
    public void host() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // No URL override is stored, so the fetch goes to the app's configured server.
        int id = addWidget(app);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // Done when the loading error is hidden, meaning weather is shown; after five seconds it
        // prints what is there anyway.
        runPhone(app, () -> widget.findViewById(R.id.loading_error).getVisibility() == View.GONE);
        print(widget);
    }

    /** Puts the widget on the home screen as a launcher does; returns its id. */
    static int addWidget(Application app) {
        // Creates the widget with the given layout and returns the id its views are kept under.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Addressed to the provider, as the system sends it when the first widget is placed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        // Runs the provider's handling before the id is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Runs started services and delivers broadcasts until done() holds, five seconds at most. */
    static void runPhone(Application app, BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms sleep give about 5000 ms. When time runs out, the method returns
        // without error and the caller's checks decide.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // Drains every pending start; one start can trigger another through the broadcasts it
            // sends.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
            }
            // Gives the fetch thread time to finish its network call before its broadcast is
            // delivered.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints with an empty name.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            int resource = ReflectionHelpers.getField(view, "mResource");
            // An image from a resource prints its entry name; a non-bitmap drawable prints as its
            // own text.
            if (resource != 0 || !(image instanceof BitmapDrawable)) {
                System.out.println(name + ": " + (resource != 0 ? view.getResources().getResourceEntryName(resource) : image));
                return;
            }
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            System.out.println(name + ": bitmap " + bitmap.getWidth() + " x " + bitmap.getHeight());
            // Every second row is printed, with '#' where the alpha is over 128, which draws the
            // bitmap's shape in text; blank rows are left out.
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    row.append(Color.alpha(bitmap.getPixel(x, y)) > 128 ? '#' : ' ');
                }
                if (!row.toString().isBlank()) {
                    System.out.println(row);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
