package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the ToolboxRunnerManager.
 **/
public enum ToolboxRunnerManagerEnums {
    // ~~~~~~~~~~~~~~~ COMMANDS ~~~~~~~~~~~~~~~

    // start an episode: "appname.apk PARAM1 PARAM2 ..."
    CMD_START_EPISODE,
}
