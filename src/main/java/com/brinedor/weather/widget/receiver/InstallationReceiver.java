/*
 * Listens for the main weather app being installed or removed and passes that change on to the
 * widget. On the first install only, it sets a stored flag, broadcasts INSTALLED_MAINAPP so the
 * widget shows its settings icon, opens the main app and starts the periodic refresh. On removal
 * it broadcasts REMOVE_MAINAPP so the widget goes back to its default logo. Both cases act only
 * when the package in the intent's data URI is the main app's.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.WidgetSettings;
import com.brinedor.weather.widget.util.PrefsHelper;

/**
 * 安装监听Receiver，获取安装信息
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name comes from the data URI, so an intent without data carries nothing to
        // act on.
        if (intent == null || intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        // For a package URI of the form "package:<name>", the scheme-specific part is the bare
        // package name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        final String mainAppPackageName = "com.brinedor.temperature.weather";
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if (mainAppPackageName.equals(pkgName)) {
                    // The flag is never cleared on removal in this class, so the launch and
                    // scheduling below happen only once per install of the widget's own data.
                    boolean firstInstalled = PrefsHelper.getBoolean(context, "first_installed", false);
                    if (!firstInstalled) {
                        // The flag is written before the broadcast and the launch, so a failure
                        // further down does not make the next install repeat them.
                        PrefsHelper.putBoolean(context, "first_installed", true);
                        EventLogger.logEvent("激活天气主app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.ClockWeatherForecastWidget.INSTALLED_MAINAPP");

                        // The launch and the refresh need the main app to be reported as
                        // installed, which the install event alone does not check.
                        if (WidgetSettings.isMainAppInstalled(context)) {
                            //启动app
                            PackageManager packageManager = context.getPackageManager();
                            // Any failure here, including a null launch intent, is caught and
                            // ignored, so the refresh schedule below still runs.
                            try {
                                Intent mainIntent = packageManager.getLaunchIntentForPackage(mainAppPackageName);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(mainIntent);
                            } catch (Exception e) {
                            }

                            // This triggers an immediate fetch and arms the 30-minute alarm.
                            PeriodicRefreshReceiver.scheduleRefresh(context);
                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if (mainAppPackageName.equals(pkgName)) {
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.ClockWeatherForecastWidget.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
