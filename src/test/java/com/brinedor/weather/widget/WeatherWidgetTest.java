/*
 * Robolectric tests that drive the widget end to end. setUp serves stubs/weather.json from a local
 * HTTP server, fetches it once so kept weather exists, then places the widget through WidgetHost.
 * The tests read the views the shadow AppWidgetManager keeps for the widget's id, tap them and run
 * the service their PendingIntent starts, and send broadcasts while idling the main looper. The
 * queues of started services and activities are popped by the helpers, so a test clears them
 * before it checks what starts next. The en-GB locale gives Celsius and English weekday names.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class WeatherWidgetTest {

    /**
     * The action on which WeatherClientService fetches; tests compare the actions of started
     * services with it.
     */
    private static final String REQUEST = "com.weather.widget.ClockWeatherForecastWidgetservice.REQUEST_WEATHER_DAT";
    /**
     * The same package that WidgetSettings looks up.
     */
    private static final String MAIN_APP = "com.brinedor.temperature.weather";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the queues of services, activities and broadcasts the app started or sent.
     */
    private final ShadowApplication phone = shadowOf(app);
    /**
     * Lets tests inspect and fire the scheduled refresh alarm.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private HttpServer server;
    /**
     * The response body, read again by the handler on each request, so a change applies to the
     * next fetch.
     */
    private String document;
    /**
     * The widget's id, from WidgetHost.addWidget.
     */
    private int id;

    /** Serves stubs/weather.json, keeps it as the last weather, then puts the widget on the home screen. */
    @Before
    public void setUp() throws IOException {
        // WeatherManager keeps the first Context it gets in a static field, while each test gets a
        // new Application. Clearing the field binds the manager to this test's Application.
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);
        document = Files.readString(Path.of("stubs/weather.json"));
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the server use chunked encoding, so a body of any length can be
            // written.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(document.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        // This key overrides the weather_url resource, so every fetch goes to the local server.
        PrefsHelper.putString(app, WeatherManager.KEY_WEATHER_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Fills the kept weather set before the widget exists, so the first drawing shows "Bergen"
        // without running the service.
        assertNotNull(WeatherManager.getInstance(app).requestWeatherSetModel());
        // The home screen builds the widget anew from the views the phone keeps, as after a turn.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        id = WidgetHost.addWidget(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Looked up again on each call, because the views are rebuilt on every update and an earlier
     * reference would be stale.
     */
    private View view(int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(viewId);
    }

    private static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    private static int image(View parent, int viewId) {
        // ImageView's private mResource holds the resource id an image was set from; it is 0 when
        // the image came from a bitmap.
        return ReflectionHelpers.getField(parent.findViewById(viewId), "mResource");
    }

    private int background() {
        // The top-left pixel of the background bitmap is enough to tell the three skins apart.
        return ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private String nextService() {
        // Pops the next started service, so each start is seen once; returns null when none is
        // left.
        Intent intent = phone.getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private void runNextService() {
        // Robolectric does not run started services by itself, so a new instance is built with the
        // next pending intent and receives one onStartCommand.
        Robolectric.buildService(WeatherClientService.class, phone.getNextStartedService()).create().startCommand(0, 1);
    }

    /** Taps a view of the widget and runs the service its PendingIntent starts. */
    private void tap(int viewId) {
        // Drops earlier starts, such as setUp's fetch request, so the service run next is the one
        // this tap started.
        phone.clearStartedServices();
        // Fires the PendingIntent attached to the view.
        view(viewId).performClick();
        runNextService();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivers the broadcast to its receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update(WeatherSetModel model) {
        // Sends the same action and extra that WeatherClientService.requestWeather broadcasts, so
        // a model can be shown without the network.
        broadcast(new Intent("com.weather.widget.ClockWeatherForecastWidget.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", model));
    }

    /** Addressed to the receiver: Robolectric drops the data part of manifest filters. */
    private void packageBroadcast(String action, String packageName) {
        // The "package:" data is how a package broadcast names the package that was added or
        // removed.
        broadcast(new Intent(action, Uri.parse("package:" + packageName)).setComponent(new ComponentName(app, InstallationReceiver.class)));
    }

    private void installMainApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        // Makes a package lookup for the main app succeed, as WidgetSettings.isMainAppInstalled
        // needs.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(MAIN_APP, MAIN_APP + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        // A MAIN and LAUNCHER filter lets the package manager resolve a launchable activity for
        // the package.
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private String launchedPackage() {
        // Pops the next started activity, or returns null when none was started.
        Intent intent = phone.getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    @Test
    public void addingTheWidgetFetchesArmsTheAlarmAndShowsTheKeptWeather() {
        // Enabling the widget must start one fetch request.
        assertEquals(REQUEST, nextService());
        // The refresh alarm repeats every 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarms.peekNextScheduledAlarm().interval);
        assertEquals("Bergen", text(view(R.id.relativeLayout), R.id.city));
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
    }

    @Test
    public void fetchedWeatherIsShownWithFourForecastRows() throws InterruptedException {
        // Only the next fetch returns the new city; the kept set still says Bergen until that
        // fetch completes.
        document = document.replace("Bergen", "Oslo");
        WeatherClientService.startWithAction(app, REQUEST);
        // Runs the request, waits for its thread, and delivers the broadcast until the city
        // changes or five seconds pass.
        WidgetHost.runPhone(app, () -> "Oslo".equals(text(view(R.id.relativeLayout), R.id.city)));
        View top = view(R.id.relativeLayout).getRootView();
        assertEquals("Oslo", text(top, R.id.city));
        assertEquals("Light rain", text(top, R.id.weather_des));
        assertEquals(R.mipmap.rain, image(top, R.id.icon_weather));
        // Today's maximum and minimum head the widget.
        assertEquals("9°/4°", text(top, R.id.max_min));
        ViewGroup rows = (ViewGroup) view(R.id.linearLayout);
        // Six days: today heads the widget, four are rows, the sixth is cut.
        assertEquals(4, rows.getChildCount());
        assertEquals("Fri", text(rows.getChildAt(0), R.id.item_week));
        assertEquals("8°/3°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals("2°/-3°", text(rows.getChildAt(2), R.id.item_temp)); // 2.3 / -3.6, toward zero
        assertEquals(R.mipmap.snow, image(rows.getChildAt(2), R.id.item_weather));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void theUnitedStatesSeeFahrenheit() {
        // The same stub as the Celsius test, now through c * 9 / 5 + 32; for example, 9 °C gives
        // 48.2.
        assertEquals("48°/39°", text(view(R.id.relativeLayout), R.id.max_min));
        assertEquals("47°/37°", text(((ViewGroup) view(R.id.linearLayout)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void refreshShowsTheSpinnerAndFetches() {
        // The tap runs CLICK_REFRESH through the service, which forwards it to the widget.
        tap(R.id.iv_refresh);
        // The spinner takes the refresh icon's place while the fetch is pending.
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(REQUEST, nextService());
        // The fetch request is queued but not run, so the old weather still shows.
        assertEquals("Bergen", text(view(R.id.relativeLayout), R.id.city));
    }

    @Test
    public void skinTapsCycleTheBackground() {
        int before = background();
        // With nothing stored, the first tap selects skin (0 + 1) % 3 = 1, and the second selects
        // 2; all three backgrounds must differ.
        tap(R.id.iv_skin);
        int first = background();
        tap(R.id.iv_skin);
        assertNotEquals(before, first);
        assertNotEquals(first, background());
        assertNotEquals(before, background());
        assertEquals("Bergen", text(view(R.id.relativeLayout), R.id.city));
        int chosen = background();
        // A weather update redraws the whole widget and must keep the chosen skin.
        update(WeatherManager.getInstance(app).getWeatherSetModel());
        assertEquals(chosen, background());
    }

    @Test
    public void settingsIconAndWidgetTapLaunchTheMainApp() {
        installMainApp();
        // Switches the widget to the main-app state; the test below shows that this also launches
        // the app once.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        // Discards that launch so the checks that follow see only the taps.
        phone.getNextStartedActivity();
        // Redraws the widget before the taps.
        update(WeatherManager.getInstance(app).getWeatherSetModel());
        tap(R.id.iv_setting);
        assertEquals(MAIN_APP, launchedPackage());
        tap(R.id.relativeLayout);
        assertEquals(MAIN_APP, launchedPackage());
    }

    @Test
    public void mainAppInstallIsHandledOnceAndOnlyForTheMainApp() {
        installMainApp();
        // Drops setup's fetch, so a start seen below comes from the broadcast.
        phone.clearStartedServices();
        // The package of another app must leave the widget alone.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertNull(launchedPackage());
        assertNull(nextService());

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        // Once the main app is present, the settings icon replaces the logo.
        assertEquals(R.mipmap.icon_settings, image(view(R.id.iv_setting), R.id.iv_setting));
        assertEquals(MAIN_APP, launchedPackage());
        assertEquals(REQUEST, nextService());

        // A repeated ADDED for the main app must neither launch it nor fetch again.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertNull(launchedPackage());
        assertNull(nextService());
    }

    @Test
    public void mainAppRemovalBringsBackTheLogo() {
        installMainApp();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        // The package is deleted first, so an installed check in the handler finds it gone.
        shadowOf(app.getPackageManager()).deletePackage(MAIN_APP);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        assertEquals(R.mipmap.weather_logo, image(view(R.id.iv_setting), R.id.iv_setting));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        phone.clearStartedServices();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(REQUEST, nextService());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextService());
        // Back-dates the last screen-on refresh by ten minutes; at the next event at least that
        // much time has passed.
        PrefsHelper.putLong(app, "screen_on", System.currentTimeMillis() - 10 * 60 * 1000);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST, nextService());
    }

    @Test
    public void periodicAlarmFetchesOnlyWhenRefreshIsEnabled() {
        // Runs both settings, enabled and then disabled, in turn.
        for (boolean enabled : new boolean[] {true, false}) {
            PrefsHelper.putBoolean(app, "refresh_enabled", enabled);
            phone.clearStartedServices();
            // The alarm starts the service with the periodic action, which is run next.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            runNextService();
            // A fetch may start only when refresh is on.
            assertEquals(enabled ? REQUEST : null, nextService());
        }
    }

    @Test
    public void removingTheWidgetCancelsTheAlarmAndStopsTheService() {
        // Addressed to the provider, as the system sends it when the last widget is removed.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, WidgetProvider.class)));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(WeatherClientService.class.getName(), phone.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void weatherIconTable() {
        int[] icons = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds, R.mipmap.brokenclouds,
                R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain,
                R.mipmap.snow, R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain};
        WidgetProvider provider = new WidgetProvider();
        // Starts at -1 and ends one past the table, so both out-of-range ids are checked: each
        // must map to the clear icon.
        for (int i = -1; i <= icons.length; i++) {
            assertEquals(i < 0 || i == icons.length ? R.mipmap.clear : icons[i], provider.getWeatherIcon(i));
        }
    }

    @Test
    public void aFailedFetchBroadcastsNothingAndKeepsTheLastWeather() throws InterruptedException {
        // Three ways to fail: text Gson can't parse, a set without current weather, and no server
        // at all.
        for (String answer : new String[] {"garbage", "{\"dailyModel\":{}}", null}) {
            document = answer;
            if (answer == null) {
                // With the server stopped the connection fails, and the null body is never
                // written.
                server.stop(0);
            }
            phone.clearBroadcastIntents();
            phone.clearStartedServices();
            ShadowLog.clear();
            WeatherClientService.startWithAction(app, REQUEST);
            // Waits until WeatherManager logs, which marks the end of the failed request.
            WidgetHost.runPhone(app, () -> !ShadowLog.getLogsForTag("WeatherManager").isEmpty());
            // One warning for each failed fetch.
            assertEquals(1, ShadowLog.getLogsForTag("WeatherManager").size());
            assertEquals(0, phone.getBroadcastIntents().size());
            // A failed fetch must not overwrite the kept set.
            assertEquals("Bergen", WeatherManager.getInstance(app).getWeatherSetModel().getWeatherModel().getCity());
        }
    }

    @Test
    public void anUpdateWithoutCurrentWeatherLeavesTheWidget() {
        // A set with an empty forecast and no current weather.
        WeatherSetModel noCurrent = WeatherSetModel.fromJson(new StringReader("{\"dailyModel\":{\"weathers\":[]}}"));
        for (WeatherSetModel model : new WeatherSetModel[] {null, noCurrent}) {
            update(model);
            assertEquals("Bergen", text(view(R.id.relativeLayout), R.id.city));
            // The four forecast rows from setUp remain as well.
            assertEquals(4, ((ViewGroup) view(R.id.linearLayout)).getChildCount());
        }
    }
}
