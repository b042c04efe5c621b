/*
 * Fetches a URL off the main thread and hands the body, checked as a JSON object, to an
 * AsyncTaskDataCallback. doInBackground makes the blocking call and stores any IOException in
 * mException. onPostExecute then sends a null body or a parse failure to onFailure, and anything
 * else to onSuccess.
 */
package com.evtara.airwith;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpHandler extends AsyncTask<String, Void, String> {

    OkHttpClient client = new OkHttpClient();
    private AsyncTaskDataCallback mCallBack;
    private String url;
    private Exception mException;

    public OkHttpHandler (String url, AsyncTaskDataCallback callback) {
        this.url=url;
        this.mCallBack = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();
            Log.w("Widget", "HTTP = "+response);
            // Any HTTP status returns its body here; only an IOException gives null.
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        super.onPostExecute(body);
        if (body == null) {
            if (mCallBack != null) mCallBack.onFailure(mException);
            return;
        }
        try {
            // A body that is not a JSON object, such as an array, throws and is reported as a
            // failure; success passes the re-serialized object, not the raw text.
            JSONObject json = new JSONObject(body);
            String result = json.toString();
            if (mCallBack!=null && mException==null) {
                mCallBack.onSuccess(result);
            } else if (mCallBack != null) {
                mCallBack.onFailure(mException);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mException = e;
            if (mCallBack != null) mCallBack.onFailure(mException);
        }
    }
}
