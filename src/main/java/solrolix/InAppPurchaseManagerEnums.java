package solrolix;

/**
 * This is an enum class used to identify each request or event
 * that is of relevance to the InAppPurchaseManager.
 **/
public enum InAppPurchaseManagerEnums {
    // ~~~~~~~~~~~~~~~ REQUESTS (CUSTOM) ~~~~~~~~~~~~~~~

    // purchase a product
    REQUEST_IAP_PURCHASE,

    // update the store products' prices
    REQUEST_IAP_UPDATE_PRICES,

    // requesting a specific product's price
    REQUEST_IAP_GET_PRODUCT_PRICE,

    // restoring IAPs
    REQUEST_IAP_RESTORE_PURCHASES,

    // requesting the user's purchased products
    REQUEST_GET_PURCHASED_PRODUCTS,

    // product prices sent from the native side
    RESPONSE_PRODUCT_PRICES,



    // ~~~~~~~~~~~~~~~ EVENTS (CUSTOM) ~~~~~~~~~~~~~~~

    // purchase succeeded
    EVENT_PURCHASE_SUCCESS,

    // purchase failed
    EVENT_PURCHASE_FAILURE,

    // user cancelled the purchase
    EVENT_PURCHASE_CANCELLED,

    // purchases are disabled
    EVENT_PURCHASES_DISABLED,

    // purchases are not allowed
    EVENT_PURCHASES_NOT_ALLOWED,

    // send product price
    EVENT_PRODUCT_PRICE,

    // retrieving the user's purchased products has failed
    EVENT_GET_PURCHASED_PRODUCTS_FAILURE,

    // successfully retrieved the user's purchased products
    EVENT_GET_PURCHASED_PRODUCTS_SUCCESS,

    /**
     * Ordinals follow declaration order, so inserting a constant above this one shifts the ordinal
     * of every later constant. Adding new requests or events after the last constant keeps
     * existing ordinals unchanged for any code that stores or compares them.
     */
    EVENT_GET_PURCHASED_PRODUCTS_CANCEL,

}
