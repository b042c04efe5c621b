/*
 * Checks what the widget shows once its data request reaches a local StationServer. Each display
 * test stores a location fix, places a widget and reads its text views and background colour after
 * the main looper goes idle. Setup points the request base at the server, runs background tasks
 * inline and fixes the time zone, and teardown undoes all three. The last test calls OkHttpHandler
 * directly to see which responses reach onSuccess and which reach onFailure.
 */
package com.evtara.airwith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stationdata.StationServer;

/** The air data from the station-data stand-in, as the widget shows it. */
@RunWith(RobolectricTestRunner.class)
public class AirDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Saved before startServer replaces the default zone, so stopServer can put it back and later
     * tests see the machine's own zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StationServer server;

    @Before
    public void startServer() throws IOException {
        server = new StationServer();
        // The base URL now names the loopback port, so the widget's request is answered by this
        // server and never leaves the machine.
        System.setProperty("airwith.stations.url", server.url());
        // Background tasks run on the calling thread, so the HTTP request has finished before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The displayed time is formatted in this zone, so the expected time text holds on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("airwith.stations.url");
        TimeZone.setDefault(zone);
    }

    /** Places the widget with a stored fix and returns what it shows once the answer is in. */
    private View widgetAt(String latitude, String longitude) {
        // commit() writes synchronously, so the fix is stored before the widget placed next reads
        // it.
        app.getSharedPreferences("GPS", Context.MODE_PRIVATE).edit()
                .putString("latitude", latitude).putString("longitude", longitude).commit();
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        // Runs the callbacks posted to the main thread, including the one that fills in the widget
        // from the answer.
        shadowOf(app.getMainLooper()).idle();
        return widgets.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int background(View widget) {
        return ((ColorDrawable) widget.findViewById(R.id.appwidget_wrap).getBackground()).getColor();
    }

    @Test
    public void aFixNearAStationShowsItsPlaceTimeReadingGradeAndColour() {
        // On the server, PM2.5 is the default reading. The test expects a value of 12 to fall in
        // the first band (12 ≤ 15, GOOD, blue), shown as the good status on a blue background.
        View widget = widgetAt("37.57", "126.98");
        assertEquals("Jung-gu, Seoul", text(widget, R.id.appwidget_place));
        assertEquals("2026-12-17 14:00:00", text(widget, R.id.appwidget_time));
        assertEquals("PM2.5", text(widget, R.id.appwidget_datalog));
        assertEquals("12 \u338d/\u33a5", text(widget, R.id.appwidget_number));
        assertEquals("좋음", text(widget, R.id.appwidget_status));
        assertEquals(Color.parseColor("#1890ff"), background(widget));
        // The answer leaves the widget tappable and a short widget's small text in place.
        assertTrue(widget.findViewById(R.id.appwidget_wrap).hasOnClickListeners());
        assertEquals(15f, ((TextView) widget.findViewById(R.id.appwidget_status)).getTextSize(), 0.01f);
    }

    @Test
    public void theDataLogChosenInTheAppIsShownAndAMissingReadingShowsNoData() {
        // The stored app data holds the data log as a JSON string nested inside JSON, hence the
        // double escaping. It selects pm10 in place of the default pm25.
        app.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit().putString("appData",
                "{\"datalog\":\"{\\\"text\\\":\\\"PM10\\\",\\\"value\\\":\\\"pm10\\\"}\"}").commit();
        View busan = widgetAt("35.16", "129.16");
        assertEquals("Haeundae-gu, Busan", text(busan, R.id.appwidget_place));
        assertEquals("PM10", text(busan, R.id.appwidget_datalog));
        // For PM10, 160 exceeds every bound (30, 80, 150), so the band index reaches 3:
        // VERY_UNHEALTHY and red.
        assertEquals("160 \u338d/\u33a5", text(busan, R.id.appwidget_number));
        assertEquals("매우나쁨", text(busan, R.id.appwidget_status));
        assertEquals(Color.parseColor("#f5222d"), background(busan));

        View incheon = widgetAt("37.41", "126.68");
        // The test expects a missing reading to show as 0, with the no-data status and a grey
        // background.
        assertEquals("0 \u338d/\u33a5", text(incheon, R.id.appwidget_number));
        assertEquals("데이터 없음", text(incheon, R.id.appwidget_status));
        assertEquals(Color.parseColor("#c4c4c4"), background(incheon));
    }

    private Object fetch(String url) {
        // A one-cell array, because the anonymous callback can only capture effectively final
        // locals but still has to hand back a result.
        Object[] outcome = new Object[1];
        new OkHttpHandler(url, new AsyncTaskDataCallback() {
            @Override
            public void onSuccess(String result) {
                outcome[0] = result;
            }

            @Override
            public void onFailure(Exception e) {
                outcome[0] = e;
            }
        }).execute();
        // The task has already run inline; idling delivers its result to the callback on the main
        // thread.
        shadowOf(app.getMainLooper()).idle();
        return outcome[0];
    }

    @Test
    public void onlyAJsonObjectBodyReachesOnSuccess() {
        // The server splits the path on "/@" or ",", so this gives [device, "126.98", "37.57"]:
        // longitude before latitude.
        String json = (String) fetch(server.url() + "fbce9c6f-010f-4109-82b8-cc38ed49aa84/@126.98,37.57");
        assertTrue(json, json.contains("\"name\":\"Jung-gu, Seoul\""));
        // The server's own 404 page for a path outside the API is HTML, not JSON.
        assertTrue(fetch(server.url().replace("api/v2/stations/", "")) instanceof JSONException);
        // With the server stopped, the connection fails before any body arrives, and the handler
        // reports an IOException.
        server.stop();
        assertTrue(fetch(server.url()) instanceof IOException);
    }
}
