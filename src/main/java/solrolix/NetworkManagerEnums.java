/*
 * Ids for proxy, reachability, local IP and cookie requests, plus the app's replies and its
 * connectivity event. Each constant is sent as its ordinal, so adding one renumbers those that
 * follow.
 */
package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the NetworkManager.
 **/
public enum NetworkManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    REQUEST_DEVICE_PROXY_SETTINGS,
    REQUEST_PROXY_PASSWORD,
    REQUEST_STORE_PROXY_USER_AND_PASSWORD,
    REQUEST_REACHABILITY_STATUS,
    REQUEST_LOCAL_IP,
    REQUEST_CLEAR_COOKIES,

    // ~~~~~~~~~~~~~~~ REPLIES AND EVENTS ~~~~~~~~~~~~~~~

    SET_DEVICE_PROXY_SETTINGS,
    SET_REACHABILITY_STATUS,
    SET_LOCAL_IP,

    // sent on every connectivity change
    NETWORK_REACHABILITY_CHANGE,
}
