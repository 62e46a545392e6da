/*
 * Message ids for sign-in and sign-out requests and their results; each constant is sent as its
 * ordinal, so the order of the constants is part of the protocol.
 */
package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the GoogleSignInManager.
 **/
public enum GoogleSignInManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS ~~~~~~~~~~~~~~~

    REQUEST_GOOGLE_SIGN_IN,
    REQUEST_GOOGLE_SIGN_OUT,

    // ~~~~~~~~~~~~~~~ RETURNS ~~~~~~~~~~~~~~~

    // the account's token and email
    RETURN_GOOGLE_SIGN_IN_SUCCESS,
    RETURN_GOOGLE_SIGN_IN_FAILURE,
    RETURN_GOOGLE_SIGN_OUT_SUCCESS,
    RETURN_GOOGLE_SIGN_OUT_FAILURE,
}
