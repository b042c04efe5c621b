/*
 * Plays through placing the widget and refreshing it, printing what it shows at each step.
 * Location permission is granted and requests run inline against a local StationServer. After
 * placement, locate runs the service with a Seoul fix and print writes out the widget. A refresh
 * broadcast starts the service again, and a Daegu fix follows. The server is stopped in a finally
 * block, even if a step throws.
 */
package com.evtara.airwith;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stationdata.StationServer;

/**
 * The start: the home screen's part under Robolectric, against the station-data stand-in. Run it
 * by name (see README); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the locator service that the widget started, with one fix, until it stops itself. */
    private void locate(double latitude, double longitude) {
        // Each call takes the next started service intent, so a call needs one fresh start by the
        // widget beforehand: one from placement, one from the refresh.
        ServiceController<GPSWidgetService> locator =
                Robolectric.buildService(GPSWidgetService.class, shadowOf(app).getNextStartedService());
        locator.create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(app.getMainLooper()).idle();
        // Only a self-stopped service is destroyed, matching what Android does with it.
        if (shadowOf(locator.get()).isStoppedBySelf()) {
            locator.destroy();
        }
    }

    private static void print(String when, View widget) {
        StringBuilder shown = new StringBuilder(when + ":");
        // The views in display order: place, time, data log, number, status.
        for (int id : new int[] {R.id.appwidget_place, R.id.appwidget_time, R.id.appwidget_datalog,
                R.id.appwidget_number, R.id.appwidget_status}) {
            shown.append("\n  ").append(((TextView) widget.findViewById(id)).getText());
        }
        int colour = ((ColorDrawable) widget.findViewById(R.id.appwidget_wrap).getBackground()).getColor();
        // The mask drops the alpha byte, so an opaque colour such as 0xff1890ff prints as 1890ff.
        System.out.println(shown.append(String.format("\n  background #%06x", colour & 0xffffff)));
    }

    @Test
    public void run() throws Exception {
        StationServer server = new StationServer();
        System.setProperty("airwith.stations.url", server.url());
        // The request runs where it is made, so that it has finished when the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // The view is fetched once and printed twice, so the second print shows the same view
            // after the refresh.
            View widget = widgets.getViewFor(widgets.createWidget(Widget.class, R.layout.widget));
            locate(37.5665, 126.978);
            print("Placed, near Seoul City Hall", widget);

            // The same intent a tap on the refresh button would send.
            app.sendBroadcast(shadowOf(Widget.getPendingSelfIntent(app,
                    "com.evtara.airwith.Widget.RefreshButtonTag")).getSavedIntent());
            // Idling runs the broadcast, which starts the service that the next locate picks up.
            shadowOf(app.getMainLooper()).idle();
            locate(35.87, 128.6);
            print("Refreshed, in Daegu", widget);
        } finally {
            server.stop();
        }
    }
}
