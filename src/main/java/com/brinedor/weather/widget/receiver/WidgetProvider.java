/*
 * The home-screen weather widget. The system calls its lifecycle methods, and broadcasts from the
 * receivers in this package and from WeatherClientService call its onReceive. onEnabled, onUpdate
 * and refreshWidget start the periodic refresh. onDisabled stops the service and cancels the
 * alarm. updateWidget fills in the city, description, current temperature and up to five days of
 * forecast from a WeatherSetModel, using Celsius or Fahrenheit as WeatherConfig sets. The settings
 * icon and the main tap target change with whether the main app is installed. Each click
 * PendingIntent targets WeatherClientService with its own action, and all use request code 0.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.WidgetSettings;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider
{
	private String currentBackground;
	/**
	 * Set by updateWidget once a model with weather data arrives. onUpdate checks it to skip
	 * reloading the cached model, and it is kept per instance only.
	 */
	private boolean weatherLoaded = false;

	/**
	 * The intent has only an action, so every receiver whose filter matches it gets it. Failures
	 * are printed and not thrown.
	 */
	public static void sendBroadcastAction(Context context, String action)
	{
		try
		{
			context.sendBroadcast(new Intent(action));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// super handles the standard widget broadcasts, such as update, enable and disable, before
		// the custom actions below.
		super.onReceive(context, intent);
		String action = intent.getAction();
		switch (action)
		{
			case "com.weather.widget.ClockWeatherForecastWidget.ACTION_UPDATE_WEATHER":
				// The id -1 has no effect, because updateWidget updates every instance of this
				// provider.
				updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
				break;
			case "com.weather.widget.ClockWeatherForecastWidget.CLICK_REFRESH":
				EventLogger.logEvent("点击刷新按钮");
				refreshWidget(context);
				break;
			case "com.weather.widget.ClockWeatherForecastWidget.CLICK_SKIN":
				// This re-applies only the stored background; choosing the background happens
				// outside this class.
				applyBackground(context);
				break;
			case "com.weather.widget.ClockWeatherForecastWidget.INSTALLED_MAINAPP":
				showSettingsIcon(context);
				bindWidgetClick(context);
				break;
			case "com.weather.widget.ClockWeatherForecastWidget.REMOVE_MAINAPP":
				EventLogger.logEvent("移除主天气app");
				showDefaultLogo(context);
				bindWidgetClickSafely(context);
				break;
		}
	}

	private void applyBackground(Context context)
	{
		currentBackground = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
		// A null or empty stored value leaves the current background in place.
		if (currentBackground != null && !currentBackground.equals(""))
		{
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
			updateViews.setImageViewBitmap(R.id.widget_background, BitmapUtils.adjust(BitmapUtils.decode(currentBackground), 2));
			ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// A partial update changes only the background and keeps the views set elsewhere.
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	                     int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Each system update also restarts the 30-minute alarm and fetches at once, when the
		// network is up.
		PeriodicRefreshReceiver.scheduleRefresh(context); 

		if (!weatherLoaded)
		{
			// The cached model lets a new or restored widget show data before any fetch completes.
			WeatherSetModel model = WeatherManager.getInstance(context).getWeatherSetModel();
			if (model != null)
			{
				updateWidget(context, 0, model);
			}
		}
	}


	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		EventLogger.logEvent("添加桌面小部件");
		// Called when the first instance is added.
		PeriodicRefreshReceiver.scheduleRefresh(context); 
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context)
	{
		EventLogger.logEvent("移除桌面小部件");
		// Called when the last instance is removed, so fetching and the alarm both stop.
		WeatherClientService.stop(context);
		PeriodicRefreshReceiver.cancelRefresh(context);

		super.onDisabled(context);
	}

	private void refreshWidget(final Context context)
	{
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		// The refresh icon is swapped for a progress indicator as feedback, and the Timer below
		// swaps it back.
		updateViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
		updateViews.setViewVisibility(R.id.progress, View.VISIBLE);

		PeriodicRefreshReceiver.scheduleRefresh(context); 

		// Restore the refresh button after 5 seconds
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
				ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
				updateViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
				updateViews.setViewVisibility(R.id.progress, View.GONE);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
				// Cancelling after the single run ends the Timer's thread.
				timer.cancel();
			}
		};
		// Restores after 5,000 ms whether or not the fetch has finished; each click starts a new
		// Timer, which ends after the restore.
		timer.schedule(task, 5000);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The progress state is pushed here, after the fetch and the restore task have both been
		// started.
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
	}

	public void updateWidget(final Context context, final int appWidgetId,
	                         WeatherSetModel model)
	{
		// A null model, a model without current weather or a missing config leaves the widget as
		// it is.
		if (model == null)
		{
			return;
		}
		WeatherModel weatherModel = model.getWeatherModel();
		if (weatherModel == null)
		{
			return;
		}
		// This is set before the config check, so a missing config still stops onUpdate from
		// reloading the cached model.
		weatherLoaded = true;
		WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
		if (weatherConfig == null)
			return;
		// Construct the RemoteViews object
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

		// These views are sent twice: in full with the visibility and text, then in part with
		// everything set after that.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

		//显示
		updateViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
		updateViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
		updateViews.setViewVisibility(R.id.loading_error, View.GONE);

		//城市+天气状况
		updateViews.setTextViewText(R.id.city, weatherModel.getCity());
		updateViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

		// A full update first; the background and the buttons pushed below are merged into it.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
		// This must follow the full update, which would otherwise replace the background bitmap.
		applyBackground(context);

		// The temperature is drawn as a bitmap so the custom typeface can be used; this size in
		// pixels is passed to the renderer.
		int sp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
		updateViews.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));
		// Unit 0 shows the plain temperature and any other value shows Fahrenheit. The int cast
		// cuts toward zero, so 21.7 gives "21°" and -3.6 gives "-3°".
		if (weatherConfig.getTemperatureUnit() == 0)
		{
			updateViews.setImageViewBitmap(R.id.temp, BitmapUtils.renderText(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), FontUtils.getTypeface(), sp, Color.WHITE));
		} else
		{
			updateViews.setImageViewBitmap(R.id.temp, BitmapUtils.renderText(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), FontUtils.getTypeface(), sp, Color.WHITE));
		}

		// bindButtons pushes its own updates for the settings icon and the main tap target, then
		// adds the skin and refresh clicks to these views.
		bindButtons(context, updateViews);

		WeatherDailyModel dailyModel = model.getDailyModel();
		if (dailyModel != null && dailyModel.getWeathers() != null)
		{
			List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfos;
			// With 7 days only the first 5 are used: day 0 fills the max/min header and days 1 to
			// 4 become rows, so there are at most four rows.
			if (dailyModel.getWeathers().size() > 5)
			{
				weatherDailyInfos = dailyModel.getWeathers().subList(0, 5);
			} else
			{
				weatherDailyInfos = dailyModel.getWeathers();
			}

			// The old rows are cleared first, or every update would add more rows.
			updateViews.removeAllViews(R.id.linearLayout);
			for (int i = 0; i < weatherDailyInfos.size(); i++)
			{
				WeatherDailyModel.WeatherDailyInfo dailyInfo = weatherDailyInfos.get(i);
				// The first day's high and low go into the header instead of a row.
				if (i == 0)
				{
					if (weatherConfig.getTemperatureUnit() == 0)
					{
						updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
					} else
					{
						updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
					}
				} else
				{
					RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.item);
					if (weatherConfig.getTemperatureUnit() == 0)
					{
						itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
					} else
					{
						itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
					}
					itemViews.setTextViewText(R.id.item_week, DateUtils.getWeekday(dailyInfo.getDt()));
					itemViews.setImageViewResource(R.id.item_weather, getWeatherIcon(dailyInfo.getWeatherIconID()));
					updateViews.addView(R.id.linearLayout, itemViews);
				}
			}
		}

		// Instruct the widget manager to update the widget
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
	}

	/**
	 * Ids 0 to 19 have icons, some sharing one. Any other value, including a negative one, falls
	 * back to the clear icon.
	 */
	public int getWeatherIcon(int iconId)
	{
		int drawableId = R.mipmap.clear;
		switch (iconId)
		{
			case 0:
				drawableId = R.mipmap.clear;
				break;
			case 1:
				drawableId = R.mipmap.nt_clear;
				break;
			case 2:
				drawableId = R.mipmap.fewclouds;
				break;
			case 3:
				drawableId = R.mipmap.nt_fewclouds;
				break;
			case 4:
				drawableId = R.mipmap.scatteredclouds;
				break;
			case 5:
				drawableId = R.mipmap.nt_scatteredclouds;
				break;
			case 6:
				drawableId = R.mipmap.brokenclouds;
				break;
			case 7:
				drawableId = R.mipmap.brokenclouds;
				break;
			case 8:
				drawableId = R.mipmap.fog;
				break;
			case 9:
				drawableId = R.mipmap.fog;
				break;
			case 10:
				drawableId = R.mipmap.hazy;
				break;
			case 11:
				drawableId = R.mipmap.rain;
				break;
			case 12:
				drawableId = R.mipmap.rain;
				break;
			case 13:
				drawableId = R.mipmap.rain;
				break;
			case 14:
				drawableId = R.mipmap.rain;
				break;
			case 15:
				drawableId = R.mipmap.snow;
				break;
			case 16:
				drawableId = R.mipmap.tstorms;
				break;
			case 17:
				drawableId = R.mipmap.snow;
				break;
			case 18:
				drawableId = R.mipmap.snow;
				break;
			case 19:
				drawableId = R.mipmap.rain;
				break;
		}
		return drawableId;
	}

	public void launchMainApp(Context context)
	{
		final String mainAppPackageName = "com.brinedor.temperature.weather";
		try
		{
			Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(mainAppPackageName);
			// The flags start the app in a new task when called from outside an Activity and bring
			// any existing instance to the top. Failures, including a null launch intent, are only
			// printed.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(mainIntent);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This is used when the main app is absent: the logo takes the settings icon's place, and
	 * tapping it sends CLICK_WIDGET to the service.
	 */
	public void showDefaultLogo(Context context)
	{
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
		try
		{
			// All PendingIntents here use request code 0 for the same service. Different actions
			// make the intents differ, so each click keeps its own PendingIntent.
			updateViews.setOnClickPendingIntent(R.id.iv_setting,
					PendingIntent.getService(context, 0
							, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.ClockWeatherForecastWidget.CLICK_WIDGET")
							, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Instruct the widget manager to update the widget
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
	}

	public void showSettingsIcon(Context context)
	{
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		// With the main app present, the same view shows a settings icon that sends CLICK_SETTING.
		updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
		updateViews.setOnClickPendingIntent(R.id.iv_setting,
				PendingIntent.getService(context, 0
						, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.ClockWeatherForecastWidget.CLICK_SETTING")
						, PendingIntent.FLAG_UPDATE_CURRENT));
		// Instruct the widget manager to update the widget
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
	}

	/**
	 * Binds the same CLICK_WIDGET tap as bindWidgetClick, but any exception is caught and printed.
	 * It is used on the paths where the main app is absent.
	 */
	public void bindWidgetClickSafely(Context context)
	{
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		try
		{
			updateViews.setOnClickPendingIntent(R.id.relativeLayout,
					PendingIntent.getService(context, 0
							, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.ClockWeatherForecastWidget.CLICK_WIDGET")
							, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Instruct the widget manager to update the widget
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
	}

	public void bindWidgetClick(Context context)
	{
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		updateViews.setOnClickPendingIntent(R.id.relativeLayout,
				PendingIntent.getService(context, 0
						, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.ClockWeatherForecastWidget.CLICK_WIDGET")
						, PendingIntent.FLAG_UPDATE_CURRENT));
		// Instruct the widget manager to update the widget
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
	}




	/**
	 * The install state is read twice, once for the icon and once for the tap target. Each of
	 * those four helpers pushes its own partial update right away.
	 */
	private void bindButtons(Context context, RemoteViews updateViews)
	{
		//应用按钮
		// set onclick event.
		if (!WidgetSettings.isMainAppInstalled(context))
		{
			showDefaultLogo(context);
		} else
		{
			showSettingsIcon(context);
		}

		if (!WidgetSettings.isMainAppInstalled(context))
		{
			bindWidgetClickSafely(context);
		} else
		{
			bindWidgetClick(context);
		}


		Intent skinIntent = new Intent(context, WeatherClientService.class);
		skinIntent.setAction("com.weather.widget.ClockWeatherForecastWidget.CLICK_SKIN");
		// Skin and refresh are set on the caller's views and reach the widget only with the
		// caller's final partial update.
		PendingIntent skinPending = PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.iv_skin, skinPending);

		Intent refreshIntent = new Intent(context, WeatherClientService.class);
		refreshIntent.setAction("com.weather.widget.ClockWeatherForecastWidget.CLICK_REFRESH");
		PendingIntent refreshPending = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.iv_refresh, refreshPending);
	}

}
