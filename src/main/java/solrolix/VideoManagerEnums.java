package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the VideoManager.
 **/
public enum VideoManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    // play a bundled video full screen
    REQUEST_PLAY_VIDEO,

    // ~~~~~~~~~~~~~~~ RESPONSES ~~~~~~~~~~~~~~~

    // the user pressed the skip button
    RESPONSE_VIDEO_SKIP_CLICKED,

    // playback passed the stopAfter time, or a video without skip button ended, in whole seconds
    RESPONSE_VIDEO_TIME_UPDATE,
}
