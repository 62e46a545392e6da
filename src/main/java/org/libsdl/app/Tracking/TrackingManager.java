/*
 * Routes tracking requests from the app to the Mixpanel, AppsFlyer and Firebase helpers and to the
 * Crashlytics log, picking the target by comparing the message id with TrackingManagerEnums
 * ordinals. initialize must run before messages arrive: until then, and for any helper whose key
 * is empty, the matching requests are dropped yet still reported as handled. onDestroy flushes
 * pending Mixpanel events.
 */
package org.libsdl.app.Tracking;

import com.crashlytics.android.Crashlytics;

import org.libsdl.app.CommunicationResponder;

import solrolix.TrackingManagerEnums;

public class TrackingManager extends CommunicationResponder {

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String APPS_FLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private MixpanelHelper mMixpanel;
    private FirebaseAnalyticsHelper mFirebaseAnalytics;
    private AppsFlyerHelper mAppsFlyer;

    @Override
    public boolean handleMessageFromApp(int messageId, String payload) {
        // Ids are matched by enum position, so the order of TrackingManagerEnums must agree with
        // the ids the app sends; unknown ids return true.
        if (messageId == TrackingManagerEnums.REQUEST_TRACK_MIXPANEL_EVENT.ordinal()) {
            return handleTrackMixpanelEvent(payload);
        } else if (messageId == TrackingManagerEnums.REQUEST_TRACK_APPS_FLYER_EVENT.ordinal()) {
            return handleTrackAppsFlyerEvent(payload);
        } else if (messageId == TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT.ordinal()) {
            return handleTrackFirebaseAnalyticsEvent(payload);
        } else if (messageId == TrackingManagerEnums.REQUEST_LOG_CRASHLYTICS_EVENT.ordinal()) {
            return handleLogCrashlyticsEvent(payload);
        }

        return true;
    }

    /**
     * The Mixpanel and AppsFlyer helpers are created only for non-empty keys; the Firebase helper
     * is created on every call.
     */
    public void initialize() {
        if (!TrackingManager.MIXPANEL_TOKEN.isEmpty()) {
            mMixpanel = new MixpanelHelper(MIXPANEL_TOKEN);
        }

        if (!TrackingManager.APPS_FLYER_DEV_KEY.isEmpty()) {
            mAppsFlyer = new AppsFlyerHelper(APPS_FLYER_DEV_KEY);
        }

        mFirebaseAnalytics = new FirebaseAnalyticsHelper();
    }

    private boolean handleTrackMixpanelEvent(String payload) {
        if (mMixpanel != null) {
            return mMixpanel.trackEvent(payload);
        }
        return true;
    }

    private boolean handleTrackAppsFlyerEvent(String payload) {
        if (mAppsFlyer != null) {
            return mAppsFlyer.trackEvent(payload);
        }
        return true;
    }

    private boolean handleTrackFirebaseAnalyticsEvent(String payload) {
        if (mFirebaseAnalytics != null) {
            return mFirebaseAnalytics.trackEvent(payload);
        }
        return true;
    }

    private boolean handleLogCrashlyticsEvent(String payload) {
        // The raw payload text is written to the Crashlytics custom log.
        Crashlytics.log(payload);
        return true;
    }

    public void onDestroy() {
        if (mMixpanel != null) {
            mMixpanel.flush();
        }
    }

}
