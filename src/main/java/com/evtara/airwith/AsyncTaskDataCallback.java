/*
 * Callback pair receiving either a result string or the exception that stopped it.
 */
package com.evtara.airwith;

interface AsyncTaskDataCallback {
    void onSuccess(String result);
    void onFailure(Exception e);
}
