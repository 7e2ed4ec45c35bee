/*
 * Refreshes the widget when the screen turns on, at most once per ten minutes, by keeping the time
 * of the last refresh under the "screen_on" key. If the main app is installed it reschedules the
 * periodic refresh, which also fetches at once. Otherwise it broadcasts the widget's CLICK_REFRESH
 * action. Screen-off and any other action are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.WidgetSettings;
import com.brinedor.weather.widget.util.PrefsHelper;

public class ScreenListenerReceiver extends BroadcastReceiver
{

	private static final String TAG = "ScreenListenerReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || intent.getAction() == null)
			return;

		switch (intent.getAction())
		{
			case Intent.ACTION_SCREEN_ON:
				refreshOnScreenOn(context);
				break;
			case Intent.ACTION_SCREEN_OFF:
				break;
			default:
				break;
		}
	}

	/**
	 * Ten minutes between screen-on refreshes.
	 */
	private static final long REFRESH_INTERVAL_MS = 10 * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

	//锁屏刷新
	private void refreshOnScreenOn(Context context)
	{
		// The default of 0 makes the first screen-on always refresh, since the gap is then the
		// whole epoch time.
		long lasttime = PrefsHelper.getLong(context, "screen_on", 0L);
		long currenttime = System.currentTimeMillis();
		// Example: last = 1,000,000 and now = 1,500,000 gives 500,000 < 600,000, so nothing
		// happens. If the clock moves backward, the gap is negative and refreshes pause until it
		// passes the stored time.
		if ((currenttime - lasttime) >= REFRESH_INTERVAL_MS)
		{
			// The time is stored before refreshing, so a failed refresh still waits out the ten
			// minutes.
			PrefsHelper.putLong(context, "screen_on", currenttime);

			if (WidgetSettings.isMainAppInstalled(context))
			{
				PeriodicRefreshReceiver.scheduleRefresh(context);
			} else
			{
				WidgetProvider.sendBroadcastAction(context, "com.weather.widget.ClockWeatherForecastWidget.CLICK_REFRESH");
			}
		}
	}
}
