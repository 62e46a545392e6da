/*
 * Ids for language, version and app-id requests, each paired with a return constant; the ordinals
 * are the ids sent.
 */
package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the NativeInfoManager.
 **/
public enum NativeInfoManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    REQUEST_DEVICE_LANGUAGE,
    REQUEST_APP_VERSION,
    REQUEST_APP_ID,

    // ~~~~~~~~~~~~~~~ RETURNS ~~~~~~~~~~~~~~~

    RETURN_DEVICE_LANGUAGE,
    RETURN_APP_VERSION,
    RETURN_APP_ID,
}
