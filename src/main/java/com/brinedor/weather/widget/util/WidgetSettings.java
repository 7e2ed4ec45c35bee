/*
 * Two settings checks: whether the main app's package is installed, found by looking it up, and
 * whether periodic refresh is on.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class WidgetSettings {

    private static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isMainAppInstalled(Context context) {
        try {
            // Throws NameNotFoundException when the package is absent, which is how absence is
            // detected.
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isRefreshEnabled(Context context) {
        // With nothing stored, refresh counts as enabled.
        return PrefsHelper.getBoolean(context, "refresh_enabled", true);
    }
}
