package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the NativeOverlayManager.
 **/
public enum  NativeOverlayManagerEnums {
    /////////// ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    // UI element creation
    REQUEST_ADD_TEXT_FIELD,
    /**
     * Ordinals follow declaration order across all sections, so adding a constant anywhere but the
     * end renumbers everything after it.
     */
    REQUEST_ADD_SWITCH,
    REQUEST_ADD_STEPPER,
    REQUEST_ADD_PICKER,
    REQUEST_ADD_RADIO_BTN,
    REQUEST_ADD_WEBVIEW,
    REQUEST_ADD_BUTTON,
    REQUEST_ADD_LABEL,
    REQUEST_ADD_VIDEO,

    // removing and editing UI elements
    REQUEST_REMOVE_TEXT_FIELD,
    REQUEST_REMOVE_WEBVIEW,
    REQUEST_SET_WEBVIEW_SIZE,
    REQUEST_SET_UI_CTRL_VISIBILITY,
    REQUEST_LOAD_IN_WEBVIEW,
    REQUEST_STOP_WEBVIEW_SPINNER,
    REQUEST_REMOVE_UI_CTRL,

    // remove all elements at once
    REQUEST_REMOVE_ALL,
    REQUEST_REMOVE_ALL_TEXT_FIELDS,

    // editing text fields
    REQUEST_SET_FOCUS,
    REQUEST_SET_TEXT,
    REQUEST_APPEND_TEXT,

    REQUEST_SET_TEXT_FIELD_ENABLED,
    REQUEST_SET_BOUNDS,
    REQUEST_SET_PROPERTIES,
    REQUEST_SET_SECURED,

    REQUEST_CLEAR_FOCUS,
    REQUEST_CLEAR_TEXT,

    // manually sending application's activity to background
    REQUEST_SEND_APP_TO_BACKGROUND,

    // getting external storage path
    REQUEST_EXTERNAL_STORAGE_PATH,
    /**
     * Unlike its neighbours, this constant carries no REQUEST_ prefix, so a check on the name
     * prefix would not count it as a request.
     */
    EXTERNAL_STORAGE_PATH,

    ///////////~~~~~~~~~~~~~~~ EVENTS ~~~~~~~~~~~~~~~

    FOCUS_GAINED,
    FOCUS_LOST,
    TEXT_FIELD_DID_RETURN,
    TEXT_FIELD_DID_EDIT,
    BACK_BUTTON_PRESSED,
    WEBVIEW_LINK_CLICKED,
    WEBVIEW_PAGE_LOADED,
    SWITCH_CLICKED,
    RADIO_BTN_CLICKED,
    STEPPER_BTN_CLICKED,
    BUTTON_CLICKED,
    VIDEO_HIDDEN,
    VIDEO_FINISHED_PLAYING,

    ///////////~~~~~~~~~~~~~~~ MISC  ~~~~~~~~~~~~~~~

    // text input return types
    RETURN_TYPE_DONE,
    /**
     * The return, input and keyboard type values share this enum with requests and events.
     */
    RETURN_TYPE_SEARCH,
    RETURN_TYPE_NEXT,
    RETURN_TYPE_GO,
    RETURN_TYPE_SEND,

    // secured text input
    INPUT_TYPE_NORMAL,
    INPUT_TYPE_PASSWORD,

    // input types
    KEYBOARD_TYPE_DEFAULT,
    KEYBOARD_TYPE_EMAIL,
    KEYBOARD_TYPE_URI,

    // additional requests
    REQUEST_SEND_EMAIL,
    /**
     * These requests sit after the misc values, so moving either group changes the ordinals of
     * both.
     */
    REQUEST_OPEN_APP_STORE,
    REQUEST_OPEN_DEVELOPER_PAGE,
    RESPONSE_APP_STORE_CLOSED,
    REQUEST_IS_APP_IN_STORE,
    RESPONSE_IS_APP_IN_STORE,
    REQUEST_SHARE_LINK_ON_FACEBOOK,
    REQUEST_SAVE_CACHED_IMAGE_TO_DEVICE,
    REQUEST_CHECK_GALLERY_ACCESS_PERMISSION,
    RESPONSE_GALLERY_ACCESS,
    REQUEST_OPEN_DEVICE_SETTINGS,


}
