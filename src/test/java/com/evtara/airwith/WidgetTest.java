/*
 * Checks the widget provider's own behaviour with the network held back. Every request is queued
 * rather than run. The tests check which tap targets placement sets up, when a request is or isn't
 * made, what each tap broadcast starts, how the status text size follows the widget's height, and
 * how the stored app data picks the device and data log. Taps are sent as the saved intents of the
 * widget's pending intents and then run by idling the main looper.
 */
package com.evtara.airwith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import host.exp.exponent.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /** The HTTP requests that the widget started, held back from the network. */
    private final List<Runnable> requests = new ArrayList<>();

    @Before
    public void holdRequests() {
        // Queues every request instead of running it, so these tests count requests and never hit
        // a server.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
    }

    private void storeFix(String latitude, String longitude) {
        app.getSharedPreferences("GPS", Context.MODE_PRIVATE).edit()
                .putString("latitude", latitude).putString("longitude", longitude).commit();
    }

    private void tap(String action) {
        // Sends the intent the tap target would fire, then idles the looper so the provider
        // handles it.
        app.sendBroadcast(shadowOf(Widget.getPendingSelfIntent(app, action)).getSavedIntent());
        shadowOf(app.getMainLooper()).idle();
    }

    private float statusTextSize(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_status)).getTextSize();
    }

    @Test
    public void placingLaysOutTapTargetsAsksForDataAtTheStoredFixAndStartsTheLocator() {
        storeFix("37.5", "127.0");
        int id = widgets.createWidget(Widget.class, R.layout.widget);

        for (int target : new int[] {R.id.appwidget_wrap, R.id.appwidget_gps_layout,
                R.id.appwidget_button_refresh, R.id.appwidget_button_gps_refresh}) {
            assertTrue(widgets.getViewFor(id).findViewById(target).hasOnClickListeners());
        }
        assertEquals(1, requests.size());
        // With no base-URL property set, the logged URL uses the default host. The default device
        // follows the path, then "@" with longitude first: "@127.0,37.5" for the stored fix.
        assertTrue(ShadowLog.getLogsForTag(Widget.TAG).stream().anyMatch(log -> log.msg.equals(
                "HTTP URL = https://v2.station-data.example/api/v2/stations/fbce9c6f-010f-4109-82b8-cc38ed49aa84/@127.0,37.5")));
        assertEquals(GPSWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aZeroCoordinateMakesNoRequest() {
        // A zero longitude alone is enough to block the request.
        storeFix("37.5", "0.0");
        widgets.createWidget(Widget.class, R.layout.widget);
        assertEquals(0, requests.size());
    }

    @Test
    public void aShortWidgetGetsSmallTextAndAnOptionsChangeLaysItOutAgainWithoutARequest() {
        storeFix("37.5", "127.0");
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        // Without height options, the status text gets the small 15-pixel size.
        assertEquals(15f, statusTextSize(id), 0.01f);

        Bundle tall = new Bundle();
        // A maximum height of 120 is tall enough for the 20-pixel size checked after the options
        // broadcast.
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, tall);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(app, Widget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(20f, statusTextSize(id), 0.01f);
        // Still one request: the options change redraws the widget without asking for data.
        assertEquals(1, requests.size());

        // The skip is spent: the next update asks for data again.
        new Widget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        assertEquals(2, requests.size());
    }

    @Test
    public void appDataChoosesDeviceAndDataLogWithDefaults() {
        // With nothing stored under appData, the defaults are used.
        Map<String, String> defaults = Widget.getAppData(app);
        assertEquals("fbce9c6f-010f-4109-82b8-cc38ed49aa84", defaults.get("deviceValue"));
        assertEquals("PM2.5", defaults.get("dataLogText"));
        assertEquals("pm25", defaults.get("dataLogValue"));

        app.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit().putString("appData",
                "{\"device\":\"{\\\"value\\\":\\\"dev-1\\\"}\",\"datalog\":\"{\\\"text\\\":\\\"PM10\\\",\\\"value\\\":\\\"pm10\\\"}\"}")
                .commit();
        Map<String, String> chosen = Widget.getAppData(app);
        assertEquals("dev-1", chosen.get("deviceValue"));
        assertEquals("PM10", chosen.get("dataLogText"));
        assertEquals("pm10", chosen.get("dataLogValue"));

        // Explicit JSON nulls for both keys fall back to the same defaults as no stored data.
        app.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit()
                .putString("appData", "{\"device\":null,\"datalog\":null}").commit();
        assertEquals(defaults, Widget.getAppData(app));
    }

    @Test
    public void storedAppDataWithoutADeviceMakesNoRequest() {
        storeFix("37.5", "127.0");
        // Two cases: an empty string, and a device object with text but no value. Neither yields a
        // device to ask about.
        for (String appData : new String[] {"", "{\"device\":\"{\\\"text\\\":\\\"Seoul\\\"}\"}"}) {
            app.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit().putString("appData", appData).commit();
            widgets.createWidget(Widget.class, R.layout.widget);
        }
        assertEquals(0, requests.size());
    }

    @Test
    public void eitherRefreshButtonStartsTheLocator() {
        // Both tags are expected to start the same locator service.
        for (String button : new String[] {"com.evtara.airwith.Widget.RefreshButtonTag",
                "com.evtara.airwith.Widget.RefreshGPSButtonTag"}) {
            tap(button);
            assertEquals(GPSWidgetService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void aTapOnTheWidgetOpensTheApp() {
        tap("com.evtara.airwith.Widget.WrapLayoutTag");
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLocationPromptOpensSettingsOnlyWithoutLocationPermission() {
        // Permission is not granted yet, so the prompt opens this app's details page in system
        // settings.
        tap("com.evtara.airwith.Widget.GPSLayoutTag");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evtara.airwith", settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap("com.evtara.airwith.Widget.GPSLayoutTag");
        // Once permission is granted, the same tap starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void displaySizeIsTheDefaultDisplayWidthInPixels() {
        // 411 dp at xhdpi (2 pixels per dp) is 822 pixels.
        assertEquals(822, Widget.getDisplaySize(app));
    }
}
