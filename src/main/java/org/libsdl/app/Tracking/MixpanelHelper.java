/*
 * Tracks app events in Mixpanel from JSON of the form {"type": name, "data": {...}}, adding
 * "appPlatform": "Android" to the data before sending; flush pushes out events Mixpanel still
 * holds in its queue.
 */
package org.libsdl.app.Tracking;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SlateMathV2Activity;

public class MixpanelHelper {
    private MixpanelAPI mMixpanel;

    public MixpanelHelper(String mixpanelToken) {
        mMixpanel = MixpanelAPI.getInstance(SlateMathV2Activity.getActivity(), mixpanelToken);
    }

    /**
     * Unlike the other helpers, an event with no "data" object is not sent and yields false, as
     * does invalid JSON or a missing "type".
     */
    public boolean trackEvent(String jsonString) {
        try {
            JSONObject eventJson = new JSONObject(jsonString);
            String eventName = eventJson.getString("type");
            JSONObject properties = eventJson.optJSONObject("data");

            if (properties != null) {
                properties.put("appPlatform", "Android");
                // Calls into the shared Mixpanel instance are serialized by locking on it.
                synchronized (mMixpanel) {
                    mMixpanel.track(eventName, properties);
                    return true;
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    public void flush() {
        mMixpanel.flush();
    }
}
