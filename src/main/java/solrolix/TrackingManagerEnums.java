package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the TrackingManager.
 **/
public enum TrackingManagerEnums {
    /**
     * Ordinals follow this order; append new kinds after the last constant.
     */
    REQUEST_TRACK_MIXPANEL_EVENT,
    REQUEST_TRACK_APPS_FLYER_EVENT,
    REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT,
    REQUEST_LOG_CRASHLYTICS_EVENT
}
