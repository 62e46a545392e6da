package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the FileManager.
 **/
public enum FileManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    // store a {"key", "value"} pair in the backed-up preferences
    REQUEST_WRITE_TO_CLOUD,

    // read the value stored under a key
    REQUEST_READ_FROM_CLOUD,

    // ~~~~~~~~~~~~~~~ RESPONSES ~~~~~~~~~~~~~~~

    // the key and the data read
    RESPONSE_READ_FROM_CLOUD,
}
