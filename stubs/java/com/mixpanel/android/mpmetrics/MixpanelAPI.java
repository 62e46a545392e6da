/*
 * Stand-in for the Mixpanel analytics SDK, whose service can't be reached from here. It sends
 * nothing: each call is written to the device log. One instance a token, as getInstance promises.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<>();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            sInstances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
        Log.i("Mixpanel", "track " + eventName + " " + properties);
    }

    public void flush() {
        Log.i("Mixpanel", "flush");
    }
}
