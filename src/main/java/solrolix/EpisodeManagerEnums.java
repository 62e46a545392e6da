package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the EpisodeManager.
 **/
public enum EpisodeManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    // the engine started loading, so the splash image can go
    LOADING_STARTED,
}
