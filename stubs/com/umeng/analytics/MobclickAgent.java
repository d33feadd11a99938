package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (a service that is not rebuilt): it only logs the events
 * and error reports that the app hands it, and sends nothing.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + ": " + label);
    }

    public static void reportError(Context context, String error) {
        Log.i(TAG, "error report: " + error);
    }
}
