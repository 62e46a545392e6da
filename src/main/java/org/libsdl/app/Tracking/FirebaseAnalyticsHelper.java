/*
 * Logs app analytics events to Firebase Analytics, reading the same {"type", "data"} JSON shape as
 * the other tracking helpers and sending the data as a Bundle of strings. The FirebaseAnalytics
 * instance is fetched once in the constructor from SlateMathV2Activity's activity and reused for
 * every event.
 */
package org.libsdl.app.Tracking;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SlateMathV2Activity;

public class FirebaseAnalyticsHelper {
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsHelper() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SlateMathV2Activity.getActivity());
    }

    /**
     * Returns false on unparseable JSON or a missing "type", and true once the event is logged.
     */
    public boolean trackEvent(String jsonString) {
        try {
            JSONObject eventJson = new JSONObject(jsonString);
            String eventName = eventJson.getString("type");
            JSONObject dataJson = eventJson.optJSONObject("data");
            // An event without a "data" object is logged without parameters.
            if (dataJson == null)
                dataJson = new JSONObject();

            // Convert JSONObject to Bundle
            Bundle data = jsonObjectToBundle(dataJson);
            mFirebaseAnalytics.logEvent(eventName, data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Each value is stored as a string via getString, so {"score": 10} becomes the Bundle entry
     * "score" = "10" and a nested object becomes its JSON text.
     */
    private Bundle jsonObjectToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keysIter = jsonObject.keys();

        while (keysIter.hasNext()) {
            String key = keysIter.next();
            String value = jsonObject.getString(key);
            bundle.putString(key, value);
        }
        return bundle;
    }

}
