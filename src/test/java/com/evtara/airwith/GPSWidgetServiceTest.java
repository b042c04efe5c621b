/*
 * Checks the location service that placing the widget starts. Placing happens in setup, with
 * background requests queued in a list instead of run, so a test can count them. One test grants
 * fine-location permission and simulates a fix. The other withholds permission. Both then check
 * what is stored in the GPS preferences, the widget's layouts and colours, the number of queued
 * requests, and that the service stopped itself.
 */
package com.evtara.airwith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GPSWidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Requests the widget started, held without running, so each test can check how many were
     * made.
     */
    private final List<Runnable> requests = new ArrayList<>();
    private int id;
    private ServiceController<GPSWidgetService> locator;

    /** Places the widget and runs the locator service that placing it starts. */
    @Before
    public void placeTheWidgetAndStartTheLocator() {
        // Set before the widget is placed, so the request made on placement is caught in the list
        // too.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        id = widgets.createWidget(Widget.class, R.layout.widget);
        // Builds the service from the intent the widget sent on placement, so it gets the same
        // extras a real start would.
        locator = Robolectric.buildService(GPSWidgetService.class, shadowOf(app).getNextStartedService());
    }

    /** Robolectric leaves a service that stopped itself running: destroy it as Android would. */
    private void destroyIfStopped() {
        if (shadowOf(locator.get()).isStoppedBySelf()) {
            locator.destroy();
        }
    }

    private View widget() {
        return widgets.getViewFor(id);
    }

    private SharedPreferences gps() {
        return app.getSharedPreferences("GPS", Context.MODE_PRIVATE);
    }

    @Test
    public void theFirstFixIsStoredAsOnHidesThePromptAsksForDataAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Start flags 0 and start id 1, as for a first ordinary start.
        locator.create().startCommand(0, 1);
        // The service must go to the foreground while it waits for a fix; the expected id is the
        // one it uses.
        assertEquals(923835, shadowOf(locator.get()).getLastForegroundNotificationId());
        // While locating, the update layout is shown.
        assertEquals(View.VISIBLE, widget().findViewById(R.id.appwidget_update_layout).getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix to the listener, which stores it, asks for data and
        // stops the service.
        shadowOf(app.getMainLooper()).idle();
        destroyIfStopped();

        assertEquals("ON", gps().getString("gpsStatus", null));
        assertEquals("37.5665", gps().getString("latitude", null));
        assertEquals("126.978", gps().getString("longitude", null));
        assertEquals(View.GONE, widget().findViewById(R.id.appwidget_gps_layout).getVisibility());
        // Exactly one request is queued with the new fix. It is held, not run, so nothing is shown
        // from it.
        assertEquals(1, requests.size());
        assertTrue(shadowOf(locator.get()).isStoppedBySelf());
        assertEquals(View.GONE, widget().findViewById(R.id.appwidget_update_layout).getVisibility());
        assertTrue(widget().findViewById(R.id.appwidget_wrap).hasOnClickListeners());
    }

    @Test
    public void withoutLocationPermissionItStoresOffShowsThePromptAndGreysTheWidget() {
        locator.create().startCommand(0, 1);
        // Without permission, the service stops during startCommand, with no fix to wait for.
        destroyIfStopped();

        assertEquals("OFF", gps().getString("gpsStatus", null));
        // Even without a fix, the latitude is written, as "0.0".
        assertEquals("0.0", gps().getString("latitude", null));
        assertEquals(View.VISIBLE, widget().findViewById(R.id.appwidget_gps_layout).getVisibility());
        assertEquals("", ((TextView) widget().findViewById(R.id.appwidget_place)).getText().toString());
        assertEquals(Color.GRAY, ((ColorDrawable) widget().findViewById(R.id.appwidget_wrap).getBackground()).getColor());
        // No request is made, consistent with WidgetTest's rule that a zero coordinate asks for
        // nothing.
        assertEquals(0, requests.size());
        assertTrue(shadowOf(locator.get()).isStoppedBySelf());
    }
}
