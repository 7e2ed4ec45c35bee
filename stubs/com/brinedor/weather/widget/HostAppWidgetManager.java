package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the phone's widget service: applies an update sent for a provider to each of its
 * widgets, which Robolectric's own shadow leaves out, and keeps each widget's views as the service
 * does: a full update replaces them, a partial one is merged into them.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, new RemoteViews(views));
        super.updateAppWidget(appWidgetId, kept.get(appWidgetId));
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widget = kept.get(appWidgetId);
            if (widget == null) {
                updateAppWidget(appWidgetId, views);
            } else {
                widget.mergeRemoteViews(views);
                super.updateAppWidget(appWidgetId, widget);
            }
        }
    }
}
