/*
 * Runs a home-screen widget that shows an air-quality reading for the last stored location. A
 * widget draw (onUpdate, or an options-changed broadcast) rebuilds the layout and routes its taps
 * back to onReceive as custom broadcasts. requestHTTPWithGPS reads coordinates from the "GPS"
 * preferences and a device id from "APP_DATA", then fetches station data through OkHttpHandler,
 * and updateAPIData applies the parsed result to every widget instance by partial update.
 * updateLocationData stores new coordinates and toggles the location notice. The "HANDLE_WIDGET"
 * flag lets a redraw caused by an options change skip exactly one network request.
 */
package com.evtara.airwith;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import host.exp.exponent.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends AppWidgetProvider {

    /**
     * Rebuilds the whole layout for one widget id from the layout resource, so text and colour set
     * earlier by partial updates are reset until the next response arrives. The click intents must
     * be set here because each full update replaces them.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        Log.w(TAG, "updateAppWidget = " + appWidgetId);
        Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        views.setOnClickPendingIntent(R.id.appwidget_wrap, getPendingSelfIntent(context, WrapLayoutTag));
        views.setOnClickPendingIntent(R.id.appwidget_gps_layout, getPendingSelfIntent(context, GPSLayoutTag));
        views.setOnClickPendingIntent(R.id.appwidget_button_refresh, getPendingSelfIntent(context, RefreshButtonTag));
        views.setOnClickPendingIntent(R.id.appwidget_button_gps_refresh, getPendingSelfIntent(context, RefreshGPSButtonTag));

        // OPTION_APPWIDGET_MAX_HEIGHT is in dp, and getInt returns 0 when the option is absent, so
        // a widget with no reported size also gets the smaller text.
        if (maxHeight < 88) {
            views.setFloat(R.id.appwidget_datalog, "setTextSize", 10.0f);
            views.setFloat(R.id.appwidget_number, "setTextSize", 10.0f);
            views.setFloat(R.id.appwidget_status, "setTextSize", 15.0f);
            views.setFloat(R.id.appwidget_update, "setTextSize", 8.0f);
            views.setFloat(R.id.appwidget_gps, "setTextSize", 8.0f);
            views.setFloat(R.id.appwidget_place, "setTextSize", 8.0f);
            views.setFloat(R.id.appwidget_time, "setTextSize", 8.0f);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Skip the network request once after a launcher restart
        SharedPreferences preferences = context.getSharedPreferences("HANDLE_WIDGET", Context.MODE_PRIVATE);
        // A value of "1" is written only by handleLauncherRestart. Resetting it to "0" before
        // skipping means only the one redraw after an options change goes without a request; the
        // next call fetches again.
        String restartFlag = preferences.getString("value", "0");
        if (restartFlag != null && restartFlag.equals("1")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("HANDLE_WIDGET", Context.MODE_PRIVATE).edit();
            editor.putString("value", "0");
            editor.commit();
        } else {
            requestHTTPWithGPS(context);
        }
    }

    /**
     * Each widget id is redrawn separately, so with several instances requestHTTPWithGPS may run
     * once per id in a single update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.w(TAG, "onUpdate");
        for (int appWidgetId : appWidgetIds) {
            Log.w(TAG, "onUpdate = " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        // The GPS service is started once per update batch, not once per widget.
        startGPSWidgetService(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.w(TAG, "onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.w(TAG, "onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "onReceive = " + intent.getAction());

        // -1 means "no handled action". Unknown actions match no case in the second switch, so
        // only super.onReceive runs for them.
        int actionIndex = -1;
        switch (intent.getAction()) {
            case RefreshButtonTag:
                actionIndex = 0;
                break;
            case RefreshGPSButtonTag:
                actionIndex = 1;
                break;
            case WrapLayoutTag:
                actionIndex = 2;
                break;
            case GPSLayoutTag:
                actionIndex = 3;
                break;
            case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
                actionIndex = 4;
                break;
        }

        // Both refresh buttons do the same thing: they restart the GPS service, which presumably
        // reports back through updateLocationData.
        switch (actionIndex) {
            case 0:
            case 1:
                Log.w("Widget", "RefreshButtonTag Action");
                startGPSWidgetService(context);
                break;
            case 2:
                Log.w("Widget", "WrapLayoutTag Action");
                startMainActivity(context);
                break;
            case 3:
                Log.w("Widget", "GPSLayoutTag Action");
                startApplicationSettingsActivity(context);
                break;
            case 4:
                handleLauncherRestart(context, intent);
                break;
        }

        // Called for every action so the base class can still dispatch the standard widget
        // broadcasts, such as update requests to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Returns the default display's width in pixels. On API 12 and below, getSize is not called
     * and the result is 0.
     */
    public static int getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        Log.w(TAG, "updateAppWidget display width = " + width);
        return width;
    }

    /**
     * Builds a map with the keys deviceValue, dataLogText and dataLogValue. With no stored
     * preference, all three get fixed defaults. An empty stored string gives an empty map. If a
     * JSONException is thrown partway through, the map keeps whatever was put before the failure,
     * so callers must expect null from get.
     */
    public static Map<String, String> getAppData(Context context) {
        Map<String, String> values = new HashMap<>();
        try {
            SharedPreferences preferences = context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
            String appData = preferences.getString("appData", null);
            if (appData == null) {
                values.put("deviceValue", "fbce9c6f-010f-4109-82b8-cc38ed49aa84");
                values.put("dataLogText", "PM2.5");
                values.put("dataLogValue", "pm25");
            } else {
                if (!appData.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(appData);
                    // isNull is true both for a missing key and for a JSON null, and either case
                    // falls back to the default device id.
                    if (jsonObject.isNull("device")) {
                        values.put("deviceValue", "fbce9c6f-010f-4109-82b8-cc38ed49aa84");
                    } else {
                        // The field is read with getString and parsed again, so this works whether
                        // device is stored as a nested object or as a JSON-encoded string.
                        JSONObject deviceJSONObject = new JSONObject(jsonObject.getString("device"));
                        String deviceValue = deviceJSONObject.getString("value");
                        values.put("deviceValue", deviceValue);
                    }
                    if (jsonObject.isNull("datalog")) {
                        values.put("dataLogText", "PM2.5");
                        values.put("dataLogValue", "pm25");
                    } else {
                        JSONObject datalogJSONObject = new JSONObject(jsonObject.getString("datalog"));
                        String dataLogText = datalogJSONObject.getString("text");
                        String dataLogValue = datalogJSONObject.getString("value");
                        values.put("dataLogText", dataLogText);
                        values.put("dataLogValue", dataLogValue);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Applies a partial update to all widget instances at once. An empty message leaves the
     * previously shown update text as it is.
     */
    public static void showUpdateLayout(Context context, Boolean isShow, String message) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        remoteViews.setViewVisibility(R.id.appwidget_update_layout, isShow ? View.VISIBLE : View.GONE);

        if (!message.equals("")) {
            remoteViews.setTextViewText(R.id.appwidget_update, message);
        }

        ComponentName widgetComponent = new ComponentName(context, Widget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), remoteViews);
    }

    /**
     * When isShow is true, location is available: the notice layout is hidden and fresh data is
     * requested. When false, the notice is shown, the reading texts are cleared and the background
     * is set to gray.
     */
    public static void showGPSLayout(Context context, Boolean isShow) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        if (isShow) {
            remoteViews.setViewVisibility(R.id.appwidget_gps_layout, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.appwidget_gps_layout, View.VISIBLE);
            remoteViews.setTextViewText(R.id.appwidget_place, "");
            remoteViews.setTextViewText(R.id.appwidget_time, "");
            remoteViews.setTextViewText(R.id.appwidget_datalog, "");
            remoteViews.setTextViewText(R.id.appwidget_status, "");

            remoteViews.setInt(R.id.appwidget_wrap, "setBackgroundColor", Color.GRAY);
        }

        ComponentName widgetComponent = new ComponentName(context, Widget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), remoteViews);

        // Need Update
        if (isShow) {
            // This runs after the partial update, so the notice is already hidden before the
            // response arrives and updateAPIData repaints the texts.
            requestHTTPWithGPS(context);
        }
    }

    /**
     * Sets the skip flag and then redraws straight away. updateAppWidget reads "1", writes it back
     * to "0" and skips the request, so a resize redraws the widget without starting a fetch.
     */
    private void handleLauncherRestart(Context context, Intent intent) {
        Log.w(TAG, "handleLauncherRestart ");
        SharedPreferences.Editor editor = context.getSharedPreferences("HANDLE_WIDGET", Context.MODE_PRIVATE).edit();
        editor.putString("value", "1");
        editor.commit();

        // Without the extra, the id defaults to 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * On API 26 and above, a service started with startForegroundService must call startForeground
     * soon after it starts, or the platform stops it.
     */
    private void startGPSWidgetService(Context context) {
        Intent intent = new Intent(context, GPSWidgetService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // The receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * On API 23 and above, the app settings page opens only while fine location permission is not
     * granted. Otherwise the tap does nothing.
     */
    private void startApplicationSettingsActivity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Coordinates are stored as Double.toString text by updateLocationData. The default "0.0"
     * marks "no fix yet", and a stored coordinate of exactly 0.0 is treated the same way, so no
     * request is made.
     */
    private static void requestHTTPWithGPS(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("GPS", Context.MODE_PRIVATE);
        String latitude = preferences.getString("latitude", "0.0");
        String longitude = preferences.getString("longitude", "0.0");

        if (latitude != null && longitude != null
                && !latitude.isEmpty() && !longitude.isEmpty()
                && !latitude.equals("0.0") && !longitude.equals("0.0")) {

            Map<String, String> appData = getAppData(context);
            String deviceValue = appData.get("deviceValue");

            // deviceValue is null when getAppData returned an empty or partial map, and then no
            // request is made.
            if (deviceValue != null && !deviceValue.equals("")) {
                // Longitude comes before latitude. For example, device "abc", latitude 37.5 and
                // longitude 127.0 give URL + "abc/@127.0,37.5". The system property
                // airwith.stations.url, where set, stands in for URL.
                String urlStr = System.getProperty("airwith.stations.url", URL) + deviceValue + "/@" + longitude + "," + latitude;
                Log.w(TAG, "HTTP URL = " + urlStr);

                requestHTTP(context, urlStr, latitude, longitude);
            }
        }
    }

    /**
     * The response body goes straight to updateAPIData. A failure is only printed, and the widget
     * keeps its current contents.
     */
    private static void requestHTTP(Context context, String url, String latitude, String longitude) {
        new OkHttpHandler(url, new AsyncTaskDataCallback() {
            @Override
            public void onSuccess(String result) {
                updateAPIData(context, result);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        }).execute();
    }

    private static String updateCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("hh:mm a");
        return sdfNow.format(date);
    }

    /**
     * Parses a UTC timestamp with milliseconds and a literal Z, then formats it in the device's
     * default time zone. For example, a time of 09:00:00.000Z shows as 18:00:00 on a UTC+9 device.
     * Returns an empty string if parsing fails.
     */
    private static String updateDate(String dateStr) {
        String formattedDate = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = formatter.parse(dateStr);

            SimpleDateFormat converted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formattedDate = converted.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Expects a JSON object with a "name" string and a "datalog" object. The datalog keys come
     * from the chosen measurement: with dataLogValue "pm25", it reads "pm25Grade",
     * "pm25GradeColor", "pm25" and "date". If any key is missing, a JSONException is thrown and
     * the whole update is skipped.
     */
    public static void updateAPIData(Context context, String apiData) {
        Log.w(TAG, "updateAPIData HTTP Done");
        try {
            JSONObject jsonObject = new JSONObject(apiData);
            // datalog is read with getString and parsed again, the same way as in getAppData.
            JSONObject datalogJSONObject = new JSONObject(jsonObject.getString("datalog"));

            String placeText = jsonObject.getString("name");
            // An empty station name is shown as N/A.
            if (placeText == null || placeText.equals("")) {
                placeText = "N/A";
            }
            Map<String, String> appData = getAppData(context);
            String dataLogText = appData.get("dataLogText");
            String dataLogValue = appData.get("dataLogValue");
            String dataLogStatus = datalogJSONObject.getString(dataLogValue + "Grade");
            String dataLogColor = datalogJSONObject.getString(dataLogValue + "GradeColor");

            String dateStr = datalogJSONObject.getString("date");
            String dataLogData = datalogJSONObject.getString(dataLogValue);
            // An empty reading is shown as 0.
            if (dataLogData == null || dataLogData.equals("")) {
                dataLogData = "0";
            }

            // Each known grade is replaced by a fixed Korean label. Any other grade string is
            // shown exactly as received.
            switch (dataLogStatus) {
                case "GOOD":
                    dataLogStatus = "좋음";
                    break;
                case "MODERATE":
                    dataLogStatus = "보통";
                    break;
                case "UNHEALTHY":
                    dataLogStatus = "나쁨";
                    break;
                case "VERY_UNHEALTHY":
                    dataLogStatus = "매우나쁨";
                    break;
                case "NOT_AVAILABLE":
                    dataLogStatus = "데이터 없음";
                    break;
                case "INVALID":
                    dataLogStatus = "잘못된 데이터";
                    break;
            }

            // This colour is the fallback for any colour name other than the four handled below.
            int dataLogColorResult = Color.parseColor("#c4c4c4");
            switch (dataLogColor) {
                case "blue":
                    dataLogColorResult = Color.parseColor("#1890ff");
                    break;
                case "green":
                    dataLogColorResult = Color.parseColor("#52c41a");
                    break;
                case "orange":
                    dataLogColorResult = Color.parseColor("#fa8c16");
                    break;
                case "red":
                    dataLogColorResult = Color.parseColor("#f5222d");
                    break;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            remoteViews.setTextViewText(R.id.appwidget_place, placeText);
            // The reading is followed by a space and a fixed unit suffix.
            remoteViews.setTextViewText(R.id.appwidget_number, dataLogData + " \u338d/\u33a5");
            remoteViews.setTextViewText(R.id.appwidget_time, updateDate(dateStr));
            remoteViews.setTextViewText(R.id.appwidget_datalog, dataLogText);
            remoteViews.setTextViewText(R.id.appwidget_status, dataLogStatus);
            remoteViews.setInt(R.id.appwidget_wrap, "setBackgroundColor", dataLogColorResult);

            ComponentName widgetComponent = new ComponentName(context, Widget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A partial update merges into each instance's current views, so the click intents set
            // in updateAppWidget are kept.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), remoteViews);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every gpsStatus except "OFF" counts as on. The values are committed before showGPSLayout
     * runs because, when the status is on, it calls requestHTTPWithGPS, which reads these same
     * preferences.
     */
    public static void updateLocationData(Context context, String gpsStatus, double tLat, double tLng) {
        Log.w(TAG, "updateLocationData");
        SharedPreferences.Editor editor = context.getSharedPreferences("GPS", Context.MODE_PRIVATE).edit();
        editor.putString("latitude", Double.toString(tLat));
        editor.putString("longitude", Double.toString(tLng));
        editor.putString("gpsStatus", gpsStatus);
        editor.commit();

        boolean isOn = !gpsStatus.equals("OFF");
        Log.w(TAG, "updateLocationData = " + isOn);
        showGPSLayout(context, isOn);
    }

    /**
     * All these broadcasts use request code 0. Their intents differ only in the action, and the
     * platform counts that difference, so each button gets its own PendingIntent instead of
     * reusing another's.
     */
    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, Widget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * These action strings are what onReceive matches to pick the tap handler.
     */
    private static final String WrapLayoutTag = "com.evtara.airwith.Widget.WrapLayoutTag";
    private static final String GPSLayoutTag = "com.evtara.airwith.Widget.GPSLayoutTag";
    private static final String RefreshButtonTag = "com.evtara.airwith.Widget.RefreshButtonTag";
    private static final String RefreshGPSButtonTag = "com.evtara.airwith.Widget.RefreshGPSButtonTag";
    /**
     * The device id, then "/@" and the longitude and latitude, are appended to this base URL.
     */
    private static final String URL = "https://v2.station-data.example/api/v2/stations/";

    public static final String TAG = "AirWithWidget";
}
