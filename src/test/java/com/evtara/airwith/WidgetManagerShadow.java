package com.evtara.airwith;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** As a launcher does: a full update lays the widget out afresh, a partial one keeps what it shows. */
@Implements(AppWidgetManager.class)
public class WidgetManagerShadow extends ShadowAppWidgetManager {
    public WidgetManagerShadow() {
        setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }
}
