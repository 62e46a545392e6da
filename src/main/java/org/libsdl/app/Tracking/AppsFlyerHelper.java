/*
 * Sends app analytics events to AppsFlyer: the constructor initializes and starts the AppsFlyer
 * SDK with the given dev key, and trackEvent turns a JSON event of the form {"type": name, "data":
 * {...}} into an event name and a map of string parameters before reporting it. Both reach the SDK
 * through SlateMathV2Activity.getActivity(), which must exist when they run.
 */
package org.libsdl.app.Tracking;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SlateMathV2Activity;

public class AppsFlyerHelper {
    /**
     * The SDK is initialized before startTracking, with no conversion listener, and debug logging
     * is switched on afterwards.
     */
    public AppsFlyerHelper(String appsFlyerDevKey) {
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, SlateMathV2Activity.getActivity().getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(SlateMathV2Activity.getActivity().getApplication(), appsFlyerDevKey);
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /**
     * Returns false when the text is not valid JSON or has no "type"; otherwise returns true once
     * the event is handed to the SDK.
     */
    public boolean trackEvent(String jsonString) {
        try {
            JSONObject eventJson = new JSONObject(jsonString);
            String eventName = eventJson.getString("type");
            JSONObject dataJson = eventJson.optJSONObject("data");
            // An event without a "data" object is sent without parameters.
            if (dataJson == null)
                dataJson = new JSONObject();

            // Convert JSONObject to Map<String, Object>
            Map<String, Object> data = new HashMap<>();
            Iterator<String> iter = dataJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // getString coerces each value to text, so {"level": 3} is sent as "level" -> "3".
                data.put(key, dataJson.getString(key));
            }

            AppsFlyerLib.getInstance().trackEvent(SlateMathV2Activity.getActivity().getApplicationContext(), eventName, data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

}
